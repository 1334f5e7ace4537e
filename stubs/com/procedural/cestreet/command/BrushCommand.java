// Stand-in for the host application's street brush command: the attributes new streets get.
package com.procedural.cestreet.command;

import com.procedural.cemodel.CEModel;

import java.util.HashMap;
import java.util.Map;

public class BrushCommand {
	public static Map<String, Object> getAttributes(CEModel model) {
		Map<String, Object> m = new HashMap<>();
		m.put("streetWidth", 8.0);
		return m;
	}
}
