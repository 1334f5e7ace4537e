// Stand-in for the host application's operation manager: records steps in the workbench history.
package org.corebounce.operations;

import com.procedural.cemodel.CEModel;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class OperationManager {
	/** COMMIT runs a step and records it, DO and UNDO only run it. */
	public enum OP {
		COMMIT, DO, UNDO
	}

	private static Composite open;

	public static void beginCompositeOperation(String label, CEModel model) {
		open = new Composite(label, new ArrayList<>());
	}

	public static void closeCompositeOperation() {
		Composite c = open;
		open = null;
		if (!c.ops.isEmpty()) {
			record(c);
		}
	}

	/** Puts one entry holding the given ones in their place in the history. */
	public static IUndoableOperation convertToCompositeOperation(List<IUndoableOperation> ops, String label, CEModel model) {
		for (IUndoableOperation op : ops) {
			WorkbenchUtilities.getOperationHistory().replaceOperation(op, new IUndoableOperation[0]);
		}
		return record(new Composite(label, new ArrayList<>(ops)));
	}

	/** Adds the operation to the open composite, or else to the history. */
	public static IUndoableOperation record(IUndoableOperation op) {
		if (open != null) {
			open.ops.add(op);
		} else {
			op.addContext(IOperationHistory.GLOBAL_UNDO_CONTEXT);
			WorkbenchUtilities.getOperationHistory().add(op);
		}
		return op;
	}

	private static final class Composite extends AbstractOperation {
		final List<IUndoableOperation> ops;

		Composite(String label, List<IUndoableOperation> ops) {
			super(label);
			this.ops = ops;
		}

		@Override
		public IStatus execute(IProgressMonitor m, IAdaptable info) {
			return Status.OK_STATUS;
		}

		@Override
		public IStatus undo(IProgressMonitor m, IAdaptable info) throws ExecutionException {
			for (int i = ops.size() - 1; i >= 0; i--) {
				ops.get(i).undo(m, info);
			}
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor m, IAdaptable info) throws ExecutionException {
			for (IUndoableOperation op : ops) {
				op.redo(m, info);
			}
			return Status.OK_STATUS;
		}
	}
}
