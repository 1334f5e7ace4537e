// Stand-in for the host application's object that belongs to a layer.
package com.procedural.cemodel;

public interface ICELayerObject {
	CELayer getLayer();
}
