// Stand-in for the host application's snap result list (nearest first, points before edges).
package org.corebounce.lib3d2.snapper;

import java.util.List;

import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.math.Vector3Df;

public class SnapResults {
	public static class SnapResult {
		final IC3DIntersectableObject object;
		final Vector3Df position;
		final boolean vertex;
		final float distance;

		SnapResult(IC3DIntersectableObject object, Vector3Df position, boolean vertex, float distance) {
			this.object = object;
			this.position = position;
			this.vertex = vertex;
			this.distance = distance;
		}

		public IC3DIntersectableObject getSnapObject() {
			return object;
		}

		public Vector3Df getSnapPosition() {
			return new Vector3Df(position);
		}
	}

	private final List<SnapResult> results;
	private final SnapTargets targets;

	SnapResults(List<SnapResult> results, SnapTargets targets) {
		this.results = results;
		this.targets = targets;
	}

	public SnapResult getFirstSnapResult() {
		return results.isEmpty() ? null : results.get(0);
	}

	public Vector3Df getSnapPosition() {
		return results.isEmpty() ? null : new Vector3Df(results.get(0).position);
	}

	public IC3DIntersectableObject getValidSnapVertex() {
		return getValid(true);
	}

	public IC3DIntersectableObject getValidSnapEdge() {
		return getValid(false);
	}

	/** The first object the targets accept, if it is of the asked kind. */
	private IC3DIntersectableObject getValid(boolean vertex) {
		for (SnapResult r : results)
			if (r.object != null && (targets == null || targets.isValidSnap(r.object, r.position)))
				return r.vertex == vertex ? r.object : null;
		return null;
	}
}
