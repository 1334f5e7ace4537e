// Stand-in for the host application's street editing tool (only its tool bar row is used).
package com.procedural.cestreet.mouse;

import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;

public class GraphEditTool {
	public static IToolOptionRow getSubToolBar() {
		return new ToolOptionRow("Graph Edit Tools", "graphEditTools", null) {
			@Override
			public Type getType() {
				return Type.TOOLBAR;
			}
		};
	}
}
