// Stand-in for the host application's i18n helper: marks a key that has no text.
package org.corebounce.caf;

public class I18Ncaf {
	public static String flagText(String key) {
		return "!" + key + "!";
	}
}
