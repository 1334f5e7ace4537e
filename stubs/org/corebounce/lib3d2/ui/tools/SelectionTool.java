// Stand-in for the host application's selection tool (only its type is used).
package org.corebounce.lib3d2.ui.tools;

public class SelectionTool<T> extends AbstractTool<T> {
}
