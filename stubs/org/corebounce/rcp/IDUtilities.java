// Stand-in for the host application's bundle-id helper: the id is the class's package name.
package org.corebounce.rcp;

public class IDUtilities {
	public static String id(Class<?> type) {
		return type.getPackageName();
	}
}
