// Stand-in for the host application's GLSL shader program (plain: never compiled).
package org.corebounce.lib3d2.misc;

public class C3DGLSLProgram {
}
