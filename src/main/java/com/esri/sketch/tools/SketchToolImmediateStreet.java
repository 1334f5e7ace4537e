/*
 * Turns a finished freehand stroke into street graph segments. The world-space samples gathered by
 * the base tool are resampled, split at corners and refined until each span fits a spline. Each
 * corner becomes a handle position, and each span gets curve handles derived from its neighbouring
 * handles. The new segments join whatever start or end node or segment the stroke snapped to, are
 * added to isolation where needed, and are committed as one graph operation.
 */
package com.esri.sketch.tools;

import com.esri.sketch.StrokeUtilities;
import com.procedural.cemodel.AlgorithmOperations;
import com.procedural.cemodel.CEModel;
import com.procedural.cestreet.CEStreetLayer;
import com.procedural.cestreet.CEStreetNode;
import com.procedural.cestreet.CEStreetSegment;
import com.procedural.cestreet.GraphOperations;
import com.procedural.cestreet.command.BrushCommand;
import com.procedural.cestreet.mouse.GraphEditTool;
import com.procedural.cestreet.mouse.StreetCreationSettingsToolRows;
import com.procedural.ceui.tools.AbstractEditTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntSet;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.IToolOptionRow;

public class SketchToolImmediateStreet extends SketchToolImmediate {

	public SketchToolImmediateStreet() {
		super();
		cursor_tool = ToolCursor.STREET_FREEHAND_TOOL;
	}

	@Override
	protected void InternalProcessingEnd(CEStreetSegment endSegment,
			CEStreetNode endNode) {
		ArrayList<Vector3Df> dp = StrokeUtilities.resampleSimple(positionsWorldspace, false, false, 0.5f);
		IntList cornerIndices = StrokeUtilities.shortStrawFindCorners(dp, false);
		SortedIntSet startFixed = new SortedIntSet();
		SortedIntSet endFixed = new SortedIntSet();
		internalCornerProcessingS(dp, cornerIndices, startFixed, endFixed);

		// internalCornerProcessingS strips the padding indices it adds at both ends, so the first
		// and last samples are added back here and handlePositions always starts and ends at the
		// stroke's endpoints.
		cornerIndices.add(0, 0);	//Add first sample as corner.
		cornerIndices.add(dp.size() - 1);	//Add last sample as corner.

		// transform indices -> positions
		ArrayList<Vector3Df> handlePositions = new ArrayList<Vector3Df>();
		// Maps each handle position back to its sample index, because startFixed and endFixed hold
		// sample indices, not positions.
		HashMap<Vector3Df, Integer> mapping = new HashMap<Vector3Df, Integer>();
		for (int j : cornerIndices.toSimpleArray()) {
			handlePositions.add(dp.get(j));
			mapping.put(dp.get(j), j);
		}

		CEModel ce = td.getModel();			
		GraphOperations.AddGraphSegmentHelper helper = new GraphOperations.AddGraphSegmentHelper(ce, layer instanceof CEStreetLayer ? (CEStreetLayer )layer : null, startSegment, startNode,
				handlePositions.get(0), endSegment, endNode, handlePositions.get(handlePositions.size() - 1),
				handlePositions.subList(1, handlePositions.size() - 1), AlgorithmOperations.AlgorithmState.SelectionMode.REPLACE);

		// Span j runs from handle j-1 to handle j. A start marked fixed repeats the span's own
		// start as the outer control point, giving the clamped handle chosen in
		// internalCornerProcessingS; otherwise the handle before it is used.
		Vector3Df prev = handlePositions.get(0);
		for (int j = 1; j < handlePositions.size(); j++) {
			Vector3Df curr = handlePositions.get(j);
			Vector3Df p0 = prev;
			if (startFixed.contains(mapping.get(prev))) {
				p0 = prev;
			} else {
				// For j = 1, max(0, -1) = 0, so the first span always uses its own start as the
				// outer point.
				p0 = handlePositions.get(Math.max(0, j - 2));	// make sure we dont go too far back
			}
			Vector3Df p1 = curr;
			if (endFixed.contains(mapping.get(curr))) {
				p1 = curr;
			} else {
				// For the last span, j + 1 is clamped to the last index, so curr itself serves as
				// the outer point.
				p1 = handlePositions.get(Math.min(handlePositions.size() - 1, j + 1));	// make sure we dont go too far forward
			}

			StrokeUtilities.SplineParameters sp = StrokeUtilities.calculateSplineParameters(p0, prev, curr, p1);
			helper.segments[j - 1].setCurveHandleFree(sp.t0, true);
			helper.segments[j - 1].setCurveHandleFree(sp.t1, false);
			prev = curr;
		}

		GraphOperations.AddGraphSegmentState state = new GraphOperations.AddGraphSegmentState(ce, BrushCommand.getAttributes(ce), helper);
		Set addedIC3DObjects = state.getAddedIC3DObjects();
		if (c3dctx.isolationEnabled) {
			// If isolation is enabled, we need to add new graph to the isolation.
			c3dctx.addToIsolation(addedIC3DObjects);
		}
		// The snapped start and end segments are passed as parents to the isolation update across
		// all contexts, together with the newly added objects.
		Set parents = new HashSet<>();
		if (startSegment != null) {
			parents.add(startSegment);
		}
		if (endSegment != null) {
			parents.add(endSegment);
		}
		AbstractEditTool.addToIsolationAllContexts(ce, new HashSet<>(addedIC3DObjects), parents);
		GraphOperations.addGraphSegment(OperationManager.OP.COMMIT, ce, state);			

	}
	
	public List<IToolOptionRow> getToolOptions() {
		List<IToolOptionRow> rows = new ArrayList<IToolOptionRow>();
		rows.add( GraphEditTool.getSubToolBar());
		rows.add(getSeparatorToolOption());						
		rows.addAll(new StreetCreationSettingsToolRows(this, td).getRows()); 				
		return rows;
	}
}
