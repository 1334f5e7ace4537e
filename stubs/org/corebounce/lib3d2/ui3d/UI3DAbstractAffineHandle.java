// Stand-in for the host application's affine 3D handle base (only its colour helper is used; nothing is drawn).
package org.corebounce.lib3d2.ui3d;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;

import org.corebounce.lib3d2.C3DColor;

public abstract class UI3DAbstractAffineHandle extends UI3DAbstractHandle {
	public static IImmutableState calcColor(IRenderer renderer, C3DColor color, float alpha, boolean lit,
			boolean selected, boolean planar, IImmutableState state) {
		return state;
	}
}
