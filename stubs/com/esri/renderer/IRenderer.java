// Stand-in for the host application's renderer: nothing is drawn, each state setter returns the state it was given.
package com.esri.renderer;

import org.corebounce.lib3d2.misc.C3DGLSLProgram;

public interface IRenderer {
	enum BlendFunc {
		SRC_ALPHA, ONE_MINUS_SRC_ALPHA
	}

	enum DepthFunc {
		ALWAYS, LEQUAL
	}

	enum PolygonMode {
		FILL
	}

	enum PrimitiveTypeOverride {
		DEFAULT
	}

	enum UnitOff {
		DEPTH_TEST
	}

	enum UnitOn {
		CULL_FACE, DEPTH_TEST
	}

	interface IImmutableState {
	}

	default IImmutableState setPolygonOffsetOn(IImmutableState state, float factor, float units) {
		return state;
	}

	default IImmutableState setProgram(IImmutableState state, C3DGLSLProgram program) {
		return state;
	}

	default IImmutableState setPrimitiveTypeOverride(IImmutableState state, PrimitiveTypeOverride type) {
		return state;
	}

	default IImmutableState setDepthFunc(IImmutableState state, DepthFunc func) {
		return state;
	}

	default IImmutableState setDepthMask(IImmutableState state, boolean write) {
		return state;
	}

	default IImmutableState setBlendOn(IImmutableState state, BlendFunc src, BlendFunc dst) {
		return state;
	}

	default IImmutableState setUnitOn(IImmutableState state, UnitOn unit) {
		return state;
	}

	default IImmutableState setUnitOff(IImmutableState state, UnitOff unit) {
		return state;
	}

	default IImmutableState setUniforms(IImmutableState state, RendererHelper.ParameterHelper parameters) {
		return state;
	}
}
