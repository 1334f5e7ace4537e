// Stand-in for the host application's editable scene object type.
package org.corebounce.lib3d2;

public interface IC3DMutableObject extends IC3DObject {
}
