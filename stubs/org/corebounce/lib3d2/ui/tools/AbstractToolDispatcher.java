// Stand-in for the host application's tool dispatcher: attaches a tool and holds model, viewport, snapper, UI root and cursor.
package org.corebounce.lib3d2.ui.tools;

import java.util.HashSet;
import java.util.Set;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.snapper.Snapper;
import org.corebounce.lib3d2.units.C3DLaserLinesEffectUnit;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.operations.OperationHistoryEvent;

public class AbstractToolDispatcher<T> {
	/** Mouse options of the current event. */
	public static class Options {
		public boolean doubleClick;

		public boolean isDoubleClick() {
			return doubleClick;
		}
	}

	private final T model;
	private final C3DContext c3dctx;
	protected Snapper snapper = new Snapper();
	private final UIRoot uiRoot = new UIRoot();
	private final C3DLaserLinesEffectUnit renderUnit = new C3DLaserLinesEffectUnit();
	private final Options options = new Options();
	private ToolCursor cursor = ToolCursor.NONE;
	private AbstractTool<T> tool;

	public AbstractToolDispatcher(T model, C3DContext c3dctx) {
		this.model = model;
		this.c3dctx = c3dctx;
		// Undo and redo reach the attached tool; recording a step does not.
		WorkbenchUtilities.getOperationHistory().addOperationHistoryListener(e -> {
			OP op = e.getEventType() == OperationHistoryEvent.UNDONE ? OP.UNDO
					: e.getEventType() == OperationHistoryEvent.REDONE ? OP.DO : null;
			if (op != null && tool != null)
				tool.notifyHistory(op, e.getOperation());
		});
	}

	public void attach(AbstractTool<T> tool) {
		snapper.unsnap(this);
		this.tool = tool;
		tool.td = this;
		tool.c3dctx = c3dctx;
		tool.activate();
	}

	public void detach() {
		tool.deactivate();
		tool = null;
	}

	public T getModel() {
		return model;
	}

	/** The selected scene objects. */
	public Set<IC3DMutableObject> getSelection() {
		return new HashSet<>();
	}

	public Snapper getSnapper() {
		return snapper;
	}

	public UIRoot getUIRoot() {
		return uiRoot;
	}

	public C3DLaserLinesEffectUnit getRenderUnit() {
		return renderUnit;
	}

	public Options getOptions() {
		return options;
	}

	public void setToolCursor(ToolCursor cursor) {
		this.cursor = cursor;
	}

	public ToolCursor getToolCursor() {
		return cursor;
	}

	public void fireToolOptionsChanged(AbstractTool<?> tool) {
	}
}
