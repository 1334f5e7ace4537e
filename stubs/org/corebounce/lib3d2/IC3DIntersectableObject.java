// Stand-in for the host application's pickable scene object type.
package org.corebounce.lib3d2;

public interface IC3DIntersectableObject extends IC3DObject {
}
