// Stand-in for the host application's measurement-unit setting (metres by default).
package org.corebounce.adapters;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.ISetCallback;

public class MeasurementUnitAdapter extends AbstractAdapter<ICoordsFormatter> {
	private static final List<ISetCallback> CALLBACKS = new ArrayList<>();

	public MeasurementUnitAdapter() {
		super(ICoordsFormatter.METRES);
	}

	public static void addSetCallback(ISetCallback callback, boolean callNow) {
		CALLBACKS.add(callback);
	}

	public static void removeSetCallback(ISetCallback callback) {
		CALLBACKS.remove(callback);
	}

	@Override
	protected List<ISetCallback> getSetCallbacks() {
		return CALLBACKS;
	}
}
