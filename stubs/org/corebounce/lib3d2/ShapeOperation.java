// Stand-in for the host application's undoable model step.
package org.corebounce.lib3d2;

import com.procedural.cemodel.CEModel;

import org.corebounce.math.Vector3D;
import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class ShapeOperation {
	private final String name;
	private Vector3D origin;
	private CEModel model;

	public ShapeOperation(Vector3D origin, String name) {
		this.origin = origin;
		this.name = name;
	}

	public abstract void dodo();

	public abstract void undo();

	public void redo() {
		dodo();
	}

	/** Called with the origin's move since the step was recorded; stored positions move back by it. */
	protected void relocateInner(OP op, double deltaX, double deltaY, double deltaZ) {
	}

	private void relocate(OP op) {
		Vector3D o = model.getOrigin();
		if (origin != null && !o.equals(origin)) {
			relocateInner(op, o.c[0] - origin.c[0], o.c[1] - origin.c[1], o.c[2] - origin.c[2]);
		}
		origin = o;
	}

	/** Runs the step (UNDO: undoes it); COMMIT also records it and returns the recorded operation. */
	public IUndoableOperation perform(OP op, CEModel model) {
		this.model = model;
		relocate(op);
		if (op == OP.UNDO) {
			undo();
			return null;
		}
		dodo();
		return op != OP.COMMIT ? null : OperationManager.record(new AbstractOperation(name) {
			@Override
			public IStatus execute(IProgressMonitor m, IAdaptable info) {
				return Status.OK_STATUS;
			}

			@Override
			public IStatus undo(IProgressMonitor m, IAdaptable info) {
				relocate(OP.UNDO);
				ShapeOperation.this.undo();
				return Status.OK_STATUS;
			}

			@Override
			public IStatus redo(IProgressMonitor m, IAdaptable info) {
				relocate(OP.DO);
				ShapeOperation.this.redo();
				return Status.OK_STATUS;
			}
		});
	}
}
