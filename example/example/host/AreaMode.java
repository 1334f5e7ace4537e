/*
 * Turns ground points into an area measurement. Each point, and then the first point again,
 * reaches the area tool as a hover, press and release at its screen position. An optional vertex
 * edit is then replayed as a press, one drag and a release. The result is printed three times:
 * after the clicks, after a global undo and after a redo.
 */
package example.host;

import com.esri.sketch.tools.AreaPathMeasureTool;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;

/**
 * Example mode 'area A B C ... [--edit I X,Z]': clicks the points, then A again, which closes the
 * path; with --edit drags the marker of vertex I (1 = A) to X,Z. Prints rows and labels, then undoes
 * and redoes once through the workbench history.
 */
class AreaMode {

	static void run(String[] args) throws ExecutionException {
		List<float[]> points = new ArrayList<>();
		int edit = -1;
		float[] editTo = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--edit")) {
				// --edit consumes the next two arguments. For "A B C --edit 2" (length 5, i = 3),
				// 5 >= 5 rejects the missing point.
				if (i + 2 >= args.length) {
					throw new IllegalArgumentException("--edit needs a vertex number I and a point X,Z");
				}
				try {
					// Vertices are numbered from 1 on the command line, so "--edit 1" stores 0,
					// the index of A.
					edit = Integer.parseInt(args[++i]) - 1;
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("--edit: not a vertex number: " + args[i]);
				}
				editTo = Host.parseXZ(args[++i]);
			} else {
				points.add(Host.parseXZ(args[i]));
			}
		}
		if (points.size() < 3) {
			throw new IllegalArgumentException("area needs at least three points A B C");
		}
		// This is checked before A is appended, so only the typed vertices can be edited.
		if (editTo != null && (edit < 0 || edit >= points.size())) {
			throw new IllegalArgumentException("--edit: no vertex " + (edit + 1) + " (1.." + points.size() + ")");
		}
		Stage stage = new Stage();
		AreaPathMeasureTool tool = new AreaPathMeasureTool();
		stage.td.attach(tool);
		// Repeating A as the last click is what closes the path.
		points.add(points.get(0));
		for (float[] xz : points) {
			UIVector p = stage.screen(xz);
			tool.move(p);
			tool.begin(p);
			tool.end(p);
		}
		if (editTo != null) {
			// points.get(edit) is still the original vertex, because only the closing copy was
			// added, at the end.
			UIVector from = stage.screen(points.get(edit)), to = stage.screen(editTo);
			tool.move(from);
			tool.begin(from);
			tool.drag(to);
			tool.end(to);
		}
		print(stage, tool, true);
		IOperationHistory history = WorkbenchUtilities.getOperationHistory();
		System.out.println("-- undo");
		history.undo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
		print(stage, tool, false);
		System.out.println("-- redo");
		history.redo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
		print(stage, tool, false);
	}

	/**
	 * Labels are printed only the first time; after undo and redo the operation history is printed
	 * instead.
	 */
	private static void print(Stage stage, AreaPathMeasureTool tool, boolean labels) {
		stage.renderFrame();
		stage.printRows(tool);
		if (labels) {
			stage.printLabels();
		} else {
			stage.printHistory();
		}
	}
}
