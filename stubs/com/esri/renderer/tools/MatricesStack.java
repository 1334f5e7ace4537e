// Stand-in for the host application's model-view/projection matrix stack (plain: nothing is drawn).
package com.esri.renderer.tools;

public class MatricesStack {
	private final Stack mv = new Stack();

	public Stack getMv() {
		return mv;
	}

	public float[] getMvCurrent(float[] out) {
		return out;
	}

	public float[] getProjCurrent(float[] out) {
		return out;
	}

	public static class Stack {
		public void pushMatrix() {
		}

		public void popMatrix() {
		}

		public void translate(float x, float y, float z) {
		}

		public void rotate(float angle, float x, float y, float z) {
		}
	}
}
