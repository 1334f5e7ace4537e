// Stand-in for the host application's callback on a changed adapter value.
package org.corebounce.caf;

public interface ISetCallback {
	void set(AbstractAdapter<?> field, Object oldVal, Object newVal);
}
