// Stand-in for the host application's snapper: snaps to vertex features (and, in subclasses, model objects) within a few pixels.
package org.corebounce.lib3d2.snapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.snapper.SnapResults.SnapResult;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class Snapper {
	/** Snap radius in pixels. */
	private static final float RADIUS = 10;

	private final List<SnapFeature> features = new ArrayList<>();

	public SnapResults snap(C3DContext c3dctx, AbstractToolDispatcher<?> td, UIVector screenPos, Vector3Df anchor,
			SnapTargets targets) {
		List<SnapResult> hits = new ArrayList<>();
		for (SnapFeature f : features)
			if (f.type == SnapFeature.Type.VERTEX)
				addIfNear(c3dctx, screenPos, hits, null, f.points[0], true);
		collect(c3dctx, td, screenPos, hits);
		hits.sort(Comparator.comparing((SnapResult r) -> !r.vertex).thenComparing(r -> r.distance));
		return new SnapResults(hits, targets);
	}

	/** Adds the model's snap candidates near the cursor. */
	protected void collect(C3DContext c3dctx, AbstractToolDispatcher<?> td, UIVector screenPos, List<SnapResult> hits) {
	}

	protected static void addIfNear(C3DContext c3dctx, UIVector screenPos, List<SnapResult> hits,
			IC3DIntersectableObject object, Vector3Df p, boolean vertex) {
		float d = c3dctx.mapToViewport(p).getScreenPos().distanceSWT(screenPos);
		if (d < RADIUS)
			hits.add(new SnapResult(object, new Vector3Df(p), vertex, d));
	}

	/** Plain: guide lines from the anchor are not modelled. */
	public void createFeaturesOfAdHocGuides(Collection<SnapFeature> features, Vector3Df anchor, C3DContext c3dctx) {
	}

	public void setSnapFeatures(Collection<SnapFeature> features) {
		this.features.clear();
		this.features.addAll(features);
	}

	/** Drops the snap features. */
	public void unsnap(AbstractToolDispatcher<?> td) {
		features.clear();
	}
}
