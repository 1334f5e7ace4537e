// Stand-in for the host application's model snapper: street nodes and segments, plus helpers that build snap features.
package com.procedural.ceui.tools;

import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.ICELayerObject;
import com.procedural.cestreet.CEStreetLayer;
import com.procedural.cestreet.CEStreetNode;
import com.procedural.cestreet.CEStreetSegment;

import java.util.Collection;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.snapper.SnapFeature;
import org.corebounce.lib3d2.snapper.SnapResults.SnapResult;
import org.corebounce.lib3d2.snapper.Snapper;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class CESnapper extends Snapper {
	@Override
	protected void collect(C3DContext c3dctx, AbstractToolDispatcher<?> td, UIVector screenPos, List<SnapResult> hits) {
		for (CELayer l : ((CEModel) td.getModel()).getLayers()) {
			if (!(l instanceof CEStreetLayer))
				continue;
			for (ICELayerObject o : l.getObjects()) {
				if (o instanceof CEStreetNode n)
					addIfNear(c3dctx, screenPos, hits, (IC3DIntersectableObject) o, n.getPosition(), true);
				else if (o instanceof CEStreetSegment s)
					addIfNear(c3dctx, screenPos, hits, (IC3DIntersectableObject) o, nearestOnSegment(c3dctx, screenPos,
							s.getNode(true).getPosition(), s.getNode(false).getPosition()), false);
			}
		}
	}

	/** The point of segment ab nearest to the view ray through the cursor. */
	private static Vector3Df nearestOnSegment(C3DContext c3dctx, UIVector screenPos, Vector3Df a, Vector3Df b) {
		Vector3Df o = new Vector3Df(), d = new Vector3Df();
		c3dctx.getViewRay(screenPos, o, d);
		Vector3Df u = b.sub(a), w = a.sub(o);
		float uu = u.dot(u), ud = u.dot(d), dd = d.dot(d), den = uu * dd - ud * ud;
		float t = den > 1e-12f ? (ud * d.dot(w) - dd * u.dot(w)) / den : 0;
		return a.add(u.mul(Math.max(0, Math.min(1, t))));
	}

	public static void addVertex(Collection<SnapFeature> features, Vector3Df p, C3DContext c3dctx,
			IC3DIntersectableObject source) {
		features.add(new SnapFeature(SnapFeature.Type.VERTEX, new Vector3Df(p)));
	}

	public static void addExtensionLine(Collection<SnapFeature> features, Vector3Df a, Vector3Df b, C3DContext c3dctx,
			IC3DIntersectableObject source) {
		features.add(new SnapFeature(SnapFeature.Type.EXTENSION_LINE, new Vector3Df(a), new Vector3Df(b)));
	}

	public static void addProjectionOnLineFeature(Collection<SnapFeature> features, Vector3Df p) {
		features.add(new SnapFeature(SnapFeature.Type.PROJECTION_ON_LINE, new Vector3Df(p)));
	}

	public static void addStartLinePerpendicular(Collection<SnapFeature> features, SnapResult start) {
		if (start != null)
			features.add(new SnapFeature(SnapFeature.Type.PERPENDICULAR, start.getSnapPosition()));
	}
}
