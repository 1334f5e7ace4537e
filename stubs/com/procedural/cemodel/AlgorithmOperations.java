// Stand-in for the host application's algorithm operations (only the selection mode is used).
package com.procedural.cemodel;

public class AlgorithmOperations {
	public static class AlgorithmState {
		public enum SelectionMode {
			REPLACE
		}
	}
}
