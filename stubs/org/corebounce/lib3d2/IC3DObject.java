// Stand-in for the host application's scene object type.
package org.corebounce.lib3d2;

public interface IC3DObject {
}
