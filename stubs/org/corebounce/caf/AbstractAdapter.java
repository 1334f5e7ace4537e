// Stand-in for the host application's settings adapter: holds a value, a new value notifies the set-callbacks.
package org.corebounce.caf;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAdapter<T> {
	private T value;

	protected AbstractAdapter(T value) {
		this.value = value;
	}

	protected abstract List<ISetCallback> getSetCallbacks();

	public T get() {
		return value;
	}

	public void set(T newValue) {
		T oldValue = value;
		value = newValue;
		for (ISetCallback callback : new ArrayList<>(getSetCallbacks())) {
			callback.set(this, oldValue, newValue);
		}
	}
}
