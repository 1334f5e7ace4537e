// Stand-in for the host application's snapping tool base: snap targets, snapper and laser line.
package com.procedural.ceui.tools;

import com.procedural.cemodel.CEModel;

import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.snapper.Snapper;
import org.corebounce.lib3d2.ui.tools.AbstractTool;
import org.corebounce.lib3d2.units.C3DLaserLinesEffectUnit;
import org.corebounce.math.Vector3Df;

public abstract class AbstractSnappingTool extends AbstractTool<CEModel> {
	protected SnapTargets snapTargets;

	protected void initSnapTargets() {
		snapTargets = new SnapTargets();
	}

	/** Sets the snapper's features for the tool's state. */
	protected void setupSnapper() {
	}

	@Override
	public void activate() {
		super.activate();
		setupSnapper();
	}

	protected Snapper getSnapper() {
		return td.getSnapper();
	}

	protected boolean attachedToValidView() {
		return c3dctx != null;
	}

	protected C3DLaserLinesEffectUnit getLaserLineUnit() {
		return td.getRenderUnit();
	}

	/** Laser lines through the given position along x and z; null clears them. */
	protected void updateLaserLine(Vector3Df pos) {
		if (pos == null)
			getLaserLineUnit().setLaserLine(c3dctx, null, 0, null, 0, null, -1);
		else
			getLaserLineUnit().setLaserLine(c3dctx, Vector3Df.X, pos.x(), Vector3Df.Z, pos.z(), pos, 0);
	}
}
