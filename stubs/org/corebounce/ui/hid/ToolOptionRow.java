// Stand-in for the host application's base "Tool Options" row; setters hand on to the ...Impl methods.
package org.corebounce.ui.hid;

/**
 * Setters hand on to empty ...Impl hooks; unless overridden, the value is null and its string
 * empty.
 */
public class ToolOptionRow implements IToolOptionRow {
	private final String label;

	public ToolOptionRow() {
		this(null, null, null);
	}

	public ToolOptionRow(String label, String id, String toolTip) {
		this.label = label;
	}

	public ToolOptionRow(String label, String unit, String id, Object listener) {
		this(label, id, null);
	}

	public Type getType() {
		return Type.VALUE;
	}

	public String getLabel() {
		return label;
	}

	public Object getDefaultValue() {
		return null;
	}

	public Object getValue() {
		return getDefaultValue();
	}

	public String getStringValue() {
		Object v = getValue();
		return v == null ? "" : v.toString();
	}

	public boolean isTextEditable() {
		return true;
	}

	public void setStringValue(String value) {
		setStringValueImpl(value);
	}

	protected void setStringValueImpl(String value) {
	}

	public boolean getToggleValue() {
		return false;
	}

	public void setToggleValue(boolean value) {
		setToggleValueImpl(value);
	}

	protected void setToggleValueImpl(boolean value) {
	}
}
