// Stand-in for the host application's renderer helpers: shader parameters are not kept (nothing is drawn).
package com.esri.renderer;

public class RendererHelper {
	public static class ParameterHelper {
		public void uniform1i(String name, int x) {
		}

		public void uniform1f(String name, float x) {
		}

		public void uniform3f(String name, float x, float y, float z) {
		}

		public void uniform4f(String name, float x, float y, float z, float w) {
		}
	}
}
