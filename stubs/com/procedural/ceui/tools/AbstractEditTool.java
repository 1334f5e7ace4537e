// Stand-in for the host application's edit tool helpers (isolation is not modelled).
package com.procedural.ceui.tools;

import com.procedural.cemodel.CEModel;

import java.util.Set;

public class AbstractEditTool {
	public static void addToIsolationAllContexts(CEModel model, Set<?> objects, Set<?> parents) {
	}
}
