// Stand-in for the host application's workbench helpers: the workbench's undo history.
package org.corebounce.ui;

import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistory;

public class WorkbenchUtilities {
	private static final DefaultOperationHistory HISTORY = new DefaultOperationHistory();

	static {
		HISTORY.setLimit(IOperationHistory.GLOBAL_UNDO_CONTEXT, 1000);
	}

	public static IOperationHistory getOperationHistory() {
		return HISTORY;
	}
}
