// Stand-in for the host application's selection with a lead element (the first one).
package org.corebounce.ui;

import org.eclipse.jface.viewers.StructuredSelection;

public class LeadStructuredSelection extends StructuredSelection {
	public LeadStructuredSelection(Object... elements) {
		super(elements);
	}

	public Object getLeadElement() {
		return getFirstElement();
	}
}
