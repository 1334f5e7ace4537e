// Stand-in for the host application's "Tool Options" row.
package org.corebounce.ui.hid;

public interface IToolOptionRow {
	enum Type {
		TOOLBAR, SEPARATOR, TOGGLE, VALUE
	}

	Type getType();

	String getLabel();

	String getStringValue();

	void setStringValue(String value);

	boolean getToggleValue();

	void setToggleValue(boolean value);
}
