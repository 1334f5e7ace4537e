// Stand-in for the host application's viewport tool base: mouse events, option rows, history events.
package org.corebounce.lib3d2.ui.tools;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoableOperation;

public abstract class AbstractTool<T> implements ITool {
	/** Set by {@link AbstractToolDispatcher#attach} before activate. */
	protected AbstractToolDispatcher<T> td;
	protected C3DContext c3dctx;

	public void activate() {
	}

	public void deactivate() {
	}

	public void exit() {
	}

	public boolean move(UIVector screenPos) {
		return false;
	}

	public boolean begin(UIVector screenPos) {
		return false;
	}

	public void drag(UIVector screenPos) {
	}

	public void end(UIVector screenPos) {
	}

	public void accept() {
	}

	public void cancel() {
	}

	public void notifyHistory(OP op, IUndoableOperation operation) {
	}

	public boolean allowPersistent(ITool other) {
		return false;
	}

	public List<IToolOptionRow> getToolOptions() {
		return new ArrayList<>();
	}

	public IToolOptionRow getSeparatorToolOption() {
		return new ToolOptionRow() {
			@Override
			public Type getType() {
				return Type.SEPARATOR;
			}
		};
	}

	protected void fireToolOptionsChanged() {
		td.fireToolOptionsChanged(this);
	}

	protected void redrawScene(AbstractToolDispatcher<?> td) {
	}
}
