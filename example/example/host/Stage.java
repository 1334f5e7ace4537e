package example.host;

import com.esri.renderer.tools.MatricesStack;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.tools.ToolDispatcher;

import java.util.function.DoubleBinaryOperator;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.leaf.C3DLabel;
import org.corebounce.lib3d2.ui.tools.AbstractTool;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * The stand-in host's viewport, model and tool dispatcher, as the example sets them up.
 */
class Stage {

	/** The example's terrain: a slope, height = 0.1 X + 0.2 Z metres. */
	static final DoubleBinaryOperator TERRAIN = (x, z) -> 0.1 * x + 0.2 * z;

	final C3DContext ctx = new C3DContext();
	final CEModel model = new CEModel();
	final ToolDispatcher td;

	Stage() {
		ctx.terrain = TERRAIN;
		td = new ToolDispatcher(model, ctx);
	}

	/** The terrain point at the ground position X,Z. */
	static Vector3Df ground(float[] xz) {
		return new Vector3Df(xz[0], (float) TERRAIN.applyAsDouble(xz[0], xz[1]), xz[1]);
	}

	/** The screen position of the terrain point at X,Z. */
	UIVector screen(float[] xz) {
		return ctx.mapToViewport(ground(xz)).getScreenPos();
	}

	/** Renders one frame of the tools' viewport nodes. */
	void renderFrame() {
		ctx.labels.clear();
		td.getUIRoot().renderNode(null, ctx, new MatricesStack(), null);
	}

	void printRows(AbstractTool<?> tool) {
		System.out.println("Tool Options:");
		for (IToolOptionRow row : tool.getToolOptions()) {
			switch (row.getType()) {
			case TOGGLE -> System.out.println("  " + row.getLabel() + ": " + (row.getToggleValue() ? "on" : "off"));
			case VALUE -> System.out.println("  " + row.getLabel() + ": " + row.getStringValue());
			default -> {
			}
			}
		}
	}

	/** Prints the labels the last frame drew. */
	void printLabels() {
		System.out.println("Viewport labels:");
		for (C3DLabel label : ctx.labels) {
			System.out.println("  " + label.getText());
		}
	}

	void printHistory() {
		System.out.println("History:");
		IUndoableOperation[] ops = WorkbenchUtilities.getOperationHistory().getUndoHistory(IOperationHistory.GLOBAL_UNDO_CONTEXT);
		for (IUndoableOperation op : ops) {
			System.out.println("  " + op.getLabel());
		}
		if (ops.length == 0) {
			System.out.println("  (empty)");
		}
	}
}
