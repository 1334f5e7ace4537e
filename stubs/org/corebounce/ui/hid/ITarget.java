// Stand-in for the host application's selection target interface.
package org.corebounce.ui.hid;

public interface ITarget {
	enum SelectionMode {
		REPLACE
	}
}
