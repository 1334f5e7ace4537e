// Stand-in for the host application's viewport tool cursors.
package org.corebounce.lib3d2.ui.tools;

public enum ToolCursor {
	NONE, EDIT, HANDLE, MEASURE_DIST, MEASURE_AREA, STREET_FREEHAND_TOOL
}
