// Stand-in for the host application's tool interface.
package org.corebounce.ui.hid;

public interface ITool {
	boolean allowPersistent(ITool other);
}
