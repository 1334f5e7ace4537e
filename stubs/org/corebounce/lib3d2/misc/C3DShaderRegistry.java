// Stand-in for the host application's shader registry (plain: hands out empty programs).
package org.corebounce.lib3d2.misc;

import org.corebounce.lib3d2.C3DContext;

public class C3DShaderRegistry {
	public static C3DGLSLProgram getGLSLProgram(C3DContext.RenderHost host, String name) {
		return new C3DGLSLProgram();
	}
}
