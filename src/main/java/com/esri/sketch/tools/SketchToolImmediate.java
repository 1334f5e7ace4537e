package com.esri.sketch.tools;

import com.esri.sketch.StrokeUtilities;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.ICELayerObject;
import com.procedural.cestreet.CEStreetNode;
import com.procedural.cestreet.CEStreetSegment;
import com.procedural.cestreet.GraphOperations;
import com.procedural.ceui.tools.ToolDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntSet;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IntersectionInfo;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.snapper.Snapper;
import org.corebounce.lib3d2.ui.tools.AbstractTool;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.math.Cubic;
import org.corebounce.math.Cubic3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.ITarget;
import org.corebounce.ui.hid.UIVector;

/**
 * Freehand sketch tool. It records a stroke in world space, snaps its start and end to the street
 * graph, and hands the stroke to InternalProcessingEnd. A plain click on a segment inserts a node
 * there, and any other click selects what was clicked.
 */
public class SketchToolImmediate extends AbstractTool<CEModel> {
	
	protected CELayer layer = null;
	protected CEStreetNode startNode;
	protected CEStreetSegment startSegment;
	protected boolean snappingEnabled = true;
	protected ToolCursor cursor_tool = ToolCursor.EDIT;
	private Vector3Df previousWorldspacePos;
	private StrokeUtilities.KernelFunction kernelFunction = StrokeUtilities.KernelFunction.GAUSSIAN;
	private int onlineFilterAmount = 3;
	protected ArrayList<Vector3Df> positionsWorldspace = new ArrayList<Vector3Df>(); 	//Sample points in world space.
	protected LinkedList<UIVector> positionsBufferScreenspace = new LinkedList<UIVector>(); 	//Buffer for storing screen space samples for filtering.
	protected ArrayList<C3DLine> sketchLines = new ArrayList<C3DLine>();
	protected SnapTargets snapTargets = null;
	
	public SketchToolImmediate() {
		super();
		// Only objects in the active layer are valid snaps, or any layer object while no layer is
		// chosen. The segment the stroke started on is never a valid snap.
		snapTargets = new SnapTargets(){
			@Override
			public boolean isValidSnap(IC3DIntersectableObject snapObject, Vector3Df snappedCoordinate) {
				// if startSegment is not null, we dont want to snap to ourself
				if (snapObject instanceof CEStreetSegment && startSegment != null) {
					CEStreetSegment segmentSnap = (CEStreetSegment )snapObject;
					if( segmentSnap == startSegment )
						return false;
				}
				if( snapObject instanceof ICELayerObject ) {
					ICELayerObject obj = (ICELayerObject) snapObject;
					if( layer == null )
						return true; // no layer chosen yet -> everything is valid
					if( layer == obj.getLayer() )
						return true;
				}
				return false;
			}};
		snapTargets.snapTo(new SnapTargets.SnapTarget[]{SnapTargets.SnapTarget.GRAPH}).allowDisable();
	}

	@Override
	public boolean begin(UIVector screenPos) {
		// Double clicks never start a stroke.
		if( !td.getOptions().isDoubleClick() ) {
			
			// drop a layer that is no longer part of the model
			if (layer != null && ! td.getModel().getLayers().contains(layer)) {
				layer = null;
			}
			
			c3dctx.enableViewFlagIfNotChecked("GRAPH");
			reset(td);
			Vector3Df snapPos = null;
			if (snappingEnabled){
				SnapResults res = td.getSnapper().snap(c3dctx,td, screenPos, null, snapTargets);
				// A snapped node takes precedence over a snapped segment when picking the layer.
				startNode = (CEStreetNode) res.getValidSnapVertex();
				startSegment = (CEStreetSegment) res.getValidSnapEdge();
				if( startNode != null ) {
					layer = startNode.getLayer();
				} else if( startSegment != null ) {
					layer = startSegment.getLayer();
				}
				snapPos = res.getSnapPosition();
			}
			
			if(snapPos != null) {
				previousWorldspacePos = snapPos.vec();
			} else {
				previousWorldspacePos = mapToWorldspace(c3dctx, screenPos);
			}

			// No snap and no terrain hit: the stroke is not started.
			if (previousWorldspacePos == null) {
				return false;
			}
			positionsWorldspace.add(previousWorldspacePos);
			// Seeds the screen-space filter buffer with the start position.
			addSample(c3dctx, screenPos);
			return true;
		} else {
			return false;
		}	
	}

	@Override
	public boolean move(UIVector screenPos) {
		Snapper snapper = td.getSnapper();
		snapper.snap(c3dctx,td, screenPos, null, snapTargets);
		if( !super.move(screenPos) ) {
			td.setToolCursor(cursor_tool);
			if( snappingEnabled )
				snapper.snap(c3dctx,td, screenPos, null, snapTargets);
		}
		return true;
	}
	
	
	@Override
	public void drag(UIVector to) {
		Snapper snapper = td.getSnapper();
		// While the cursor snaps to the graph, no samples are recorded. The end point is snapped
		// separately in end().
		if( snappingEnabled && 
			snapper.snap(c3dctx, td, to, null, snapTargets).getSnapPosition() != null )	{
			return ;
		}
		if( isDegenerateDrag(to) )
			return;
		
		addSample(c3dctx,to);
		// The buffer holds the newest samples first, at most onlineFilterAmount of them.
		UIVector onlineFiltered = StrokeUtilities.filterFirstPoint(positionsBufferScreenspace, positionsBufferScreenspace.size(), kernelFunction);

		Vector3Df filteredToWorldspace = mapToWorldspace(c3dctx, onlineFiltered);

		if (filteredToWorldspace == null)
			return;	// no terrain intersection
		positionsWorldspace.add(filteredToWorldspace);

		// Preview line from the last accepted point to the new one. reset() removes and disposes
		// it.
		C3DLine line = new C3DLine(c3dctx.wireframeSelColor);
		line.add(previousWorldspacePos);
		line.add(filteredToWorldspace);
		sketchLines.add(line);
		td.getUIRoot().addLineRenderNode(line);
		redrawScene(td);

		previousWorldspacePos = filteredToWorldspace;
		super.drag(to);
	}

	private static IntersectionInfo iResult = new IntersectionInfo();
	/**
	 * Calculate worldspace position of a screen position by intersecting with the terrain.
	 * NOTE: uses the shared static intersection result of this class, hence synchronized.
	 * @param c3dctx
	 * @param screenPos
	 * @return Vector3Df containing intersection with terrain or null.
	 */
	public static synchronized Vector3Df mapToWorldspace(C3DContext c3dctx, UIVector screenPos) {
		iResult.reset();
		c3dctx.calculateTerrainIntersection(screenPos, true, false, iResult);
		return iResult.pos;
	}

	@Override
	public void end(UIVector screenPos){
		CEStreetSegment endSegment = null;
		CEStreetNode endNode = null;
		Snapper snapper = td.getSnapper();
		// The snap runs even with snapping disabled, but its result is used only when snapping is
		// enabled.
		SnapResults snapResult = snapper.snap(c3dctx,td, screenPos, null, snapTargets);

		if (snappingEnabled){
			endNode = (CEStreetNode) snapResult.getValidSnapVertex();
			endSegment = (CEStreetSegment) snapResult.getValidSnapEdge();
			// The layer is only taken from the end if the start did not fix one.
			if( layer == null ) {
				if( endNode != null )
					layer = endNode.getLayer();
				else if( endSegment != null )
					layer = endSegment.getLayer();
			}

			// ending on the start segment does not count as end segment
			if( startSegment == endSegment )
			endSegment = null;
		}

		if (snappingEnabled && snapResult.getSnapPosition() != null){
			previousWorldspacePos = snapResult.getSnapPosition().vec();
		} else {
			previousWorldspacePos = mapToWorldspace(c3dctx, screenPos);
		}
		if (previousWorldspacePos != null){
			positionsWorldspace.add(previousWorldspacePos);
		}

		// begin() and end() add one point each, so exactly 2 points means no drag sample was
		// recorded.
		if( insertNode(snapResult)) {
			float[] snapPos = snapResult.getSnapPosition().vec().c;
			GraphOperations.insertGraphNodes((CEStreetSegment) snapResult.getFirstSnapResult().getSnapObject(), Collections.singletonList(snapPos), true);
		} else if (positionsWorldspace.size() > 2){
			InternalProcessingEnd(endSegment, endNode);
		} else {
			// just a single click - select where we started
			Object selObj = null;
			if( startSegment != null )
				selObj = startSegment;
			// Assigned after the segment, so a start node wins over a start segment.
			if( startNode != null )
				selObj = startNode;
			// td is cast through Object because its declared generic type does not allow a direct
			// instanceof check.
			if( selObj != null && (Object) td instanceof ToolDispatcher )
				((ToolDispatcher) (Object) td).setModelSelection(Collections.singleton(selObj), ITarget.SelectionMode.REPLACE);			
		}
		reset(td);
		redrawScene(td);
		super.end(screenPos);
	}

	private boolean insertNode(SnapResults snapResult) {
		if (snapResult.getSnapPosition() != null){
			if( snapResult.getFirstSnapResult().getSnapObject() instanceof CEStreetSegment) {
				// A click that ends on a segment with no samples in between.
				if( positionsWorldspace.size() == 2 ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Perform additional processing in subclass
	 * @param endSegment the segment we ended up on, or null
	 * @param endNode the node we ended up on, or null
	 */
	protected void InternalProcessingEnd(CEStreetSegment endSegment,
			CEStreetNode endNode) {
	}

	@Override
	public void accept() {
		reset(td);
		super.accept();
	}

	@Override
	public void cancel() {
		reset(td);
		super.cancel();
	}


	private boolean isDegenerateDrag(UIVector to){
		if (positionsBufferScreenspace.isEmpty())
			return false;
		// Compares against the newest sample, the buffer head, with a squared distance below 1e-5.
		if (positionsBufferScreenspace.peek().distanceSquaredSWT(to) < 1.0e-5f)
			return true;
		else
			return false;
	}


	private void addSample( C3DContext ctx, UIVector to) {
		// Add latest sample to buffer.
		positionsBufferScreenspace.push(to);
		// Remove old samples from buffer.
		while (positionsBufferScreenspace.size() > onlineFilterAmount) {
			positionsBufferScreenspace.remove(positionsBufferScreenspace.size() - 1);
		}
	}


	/**
	 * Called at begin, end, accept and cancel, so no preview lines or stroke state outlive a
	 * stroke.
	 */
	protected void reset(AbstractToolDispatcher<?> td){
		for(C3DLine l : sketchLines) {
			td.getUIRoot().removeLineRenderNode(l);
			l.dispose();
		}
		sketchLines.clear();
		positionsBufferScreenspace.clear();
		positionsWorldspace.clear();
		layer = null;
		startNode = null;
		startSegment = null;
	}

	/**
	 * Refine the corners of a freehand line: segments whose spline fit error is too large
	 * are split at their midpoint until all segments fit. Records which segment ends use clamped handles.
	 * @param samplePositions
	 * @param cornerIndices
	 * @param startFixed
	 * @param endFixed
	 */
	public static void internalCornerProcessingS(ArrayList<Vector3Df> samplePositions, IntList cornerIndices, SortedIntSet startFixed, SortedIntSet endFixed) {
		if (samplePositions.size() < 2) return;
		Cubic3D cubic = new Cubic3D();
		// Index 0 is padded twice at the front and the last index twice at the back. This gives
		// every segment i1..i2 neighbours i0 and i3. The padding is removed after the loop.
		cornerIndices.add(0, 0);
		cornerIndices.add(0, 0);
		cornerIndices.add(samplePositions.size() - 1);
		cornerIndices.add(samplePositions.size() - 1);
		SortedIntSet spikes = new SortedIntSet();	//Split points of segments with too large error.
		boolean again = true;

		float diagonal = StrokeUtilities.calcBBDiagonal(samplePositions);
		// A bounding box diagonal of 50 gives a threshold of 5.
		float errorThreshold = 0.1f * diagonal;

		while (again){
			if (startFixed != null && endFixed != null) {
				// Cleared every pass, so the flags describe only the final segmentation.
				startFixed.clear();
				endFixed.clear();
			}
			again = false;

			//Iterate over segments.
			for (int i = 1; i < cornerIndices.size() - 2; i++){
				int i0 = cornerIndices.get(i - 1);
				int i1 = cornerIndices.get(i);
				int i2 = cornerIndices.get(i + 1);
				int i3 = cornerIndices.get(i + 2);

				// With at least 2 samples between the ends, the midpoint lies strictly inside. So
				// every split adds a new index and the loop terminates.
				if (i2 - i1 < 2)
					continue;	//Small segment, no proper line.

				Vector3Df p0 = samplePositions.get(i0);
				Vector3Df p1 = samplePositions.get(i1);
				Vector3Df p2 = samplePositions.get(i2);
				Vector3Df p3 = samplePositions.get(i3);

				float[] errors = new float[4];

				//Try all 4 handle permutations for the segment. 0 is unclamped. 
				cubic.set(p0, p1, p2, p3, Cubic.CATMULL_ROM);
				errors[0] = calcSplineSquaredDistance(cubic, samplePositions, i1, i2);

				cubic.set(p1, p1, p2, p3, Cubic.CATMULL_ROM);
				errors[1] = calcSplineSquaredDistance(cubic, samplePositions, i1, i2);

				cubic.set(p0, p1, p2, p2, Cubic.CATMULL_ROM);
				errors[2] = calcSplineSquaredDistance(cubic, samplePositions, i1, i2);

				cubic.set(p1, p1, p2, p2, Cubic.CATMULL_ROM);
				errors[3] = calcSplineSquaredDistance(cubic, samplePositions, i1, i2);

				//Get minimum error.
				int minIndex = 0;
				float minError = Float.MAX_VALUE;
				for (int j = 0; j < errors.length; j++){
					if (errors[j] < minError){
						minIndex = j;
						minError = errors[j];
					}
				}

				//Mark which segment ends use clamped handles.
				if (startFixed != null && endFixed != null) {
					switch (minIndex) {
					case 1:
						startFixed.add(i1);
						break;
					case 2:
						endFixed.add(i2);
						break;
					case 3:
						startFixed.add(i1);
						endFixed.add(i2);
						break;
					default:
						break;
					}
				}

				//Add midpoint to split set.

				if (minError > errorThreshold) {
					// i1 = 10 and i2 = 17 give 13.
					int midPoint = i1 + (i2-i1)/2;
					spikes.add(midPoint);
				} 
			}

			//Add new split points as corners.
			for (int index : spikes.toArray()) {
				// again is set only when a genuinely new corner appears.
				if (!cornerIndices.contains(index)) {
					again = true;
					cornerIndices.add(index);
				}
			}
			cornerIndices.sort();

		}

		//Remove helper indices from list
		cornerIndices.remove(0);
		cornerIndices.remove(0);
		cornerIndices.remove(cornerIndices.size() - 1);
		cornerIndices.remove(cornerIndices.size() - 1);
		cornerIndices.sort();
	}

	/**
	 * Sums the squared minimum curve distances of points startIndex..endIndex-1, scaled by 1/20.
	 * An empty range returns 0.
	 */
	public static float calcSplineSquaredDistance(Cubic3D cubic, ArrayList<Vector3Df> points, int startIndex, int endIndex) {
		int pLen = endIndex - startIndex;
		float[] pErrors = new float[pLen];
		for (int i = 0; i < pLen; i++)
			pErrors[i] = Float.MAX_VALUE;

		int cSteps = 20;
		Vector3Df pcPos = new Vector3Df();

		//Given a function C(t) for the interpolating curve and a set P = {P0, P1, P2, … Pn} of n+1 points,
		//Find for each Pi the min distance Ti = min_t |Pi − C(t)|
		for (int i = 0; i < cSteps; i++) {
			// Evaluates t = 0, 0.05, …, 0.95. t = 1 is not sampled.
			cubic.eval((float) i / (float) cSteps, pcPos);

			for (int j = 0; j < pLen; j++) {
				float pcDistance = pcPos.distance(points.get(startIndex + j));
				if(pcDistance < pErrors[j]) {
					pErrors[j] = pcDistance;
				}
			}
		}

		//Approximate the metric by summing all Ti²
		float E = 0;
		float dt = 1.0f / (float)cSteps;
		for (int i = 0; i < pLen; i++)
			E += pErrors[i] * pErrors[i];
		return E * dt;
	}

	@Override
	public void activate() {
		td.setToolCursor(cursor_tool);
		redrawScene(td);
		super.activate();
	}
}
