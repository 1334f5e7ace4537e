// Stand-in for the host application's laser-line effect: keeps its switch, factor and the last lines set.
package org.corebounce.lib3d2.units;

import java.util.Arrays;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class C3DLaserLinesEffectUnit {
	private boolean enabled;
	private float factor;
	private List<Object> line = List.of(), line2 = List.of();

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public float getLaserLineFactor() {
		return factor;
	}

	public void setLaserLineFactor(float factor) {
		this.factor = factor;
	}

	/** The arguments of the last setLaserLine (after the context). */
	public List<Object> getLaserLine() {
		return line;
	}

	/** The arguments of the last setLaserLine2 (after the context). */
	public List<Object> getLaserLine2() {
		return line2;
	}

	public void setLaserLine(C3DContext ctx, Vector3Df pos1, float value1, Vector3Df pos2, float value2,
			Vector3Df pos3, float value3) {
		line = Arrays.asList(pos1, value1, pos2, value2, pos3, value3);
	}

	public void setLaserLine2(C3DContext ctx, Vector3Df normal, float value, Vector3Df center, float dimension) {
		line2 = Arrays.asList(normal, value, center, dimension);
	}

	/** Plain: the stand-in draws no terrain highlight. */
	public void deactivateTerrainHighlight() {
	}
}
