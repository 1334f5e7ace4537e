/*
 * Offsets the selected shapes by a distance, set either by dragging one handle or by typing a
 * value. From the selection it builds a map from each shape to its selected edges and places a
 * handle at the midpoint of a lead edge. Each drag step undoes the previous preview. It then runs
 * an offset rule on clones of the shapes and applies the resulting geometry with DO, using dynamic
 * buffers. On release or value entry, the previewed border shapes are undone and everything is
 * committed as one composite operation, then all state is reset. Cancel, accept and any history
 * notification undo the preview.
 */
package com.esri.sketch.tools;

import static org.corebounce.operations.OperationManager.OP.COMMIT;
import static org.corebounce.operations.OperationManager.OP.DO;
import static org.corebounce.operations.OperationManager.OP.UNDO;

import com.esri.prt.clients.ce.MeshWrapper;
import com.esri.sketch.I18N;
import com.procedural.cemodel.AttributeOperations;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEGeometry.Material;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelUtilities;
import com.procedural.cemodel.CEObjectAttributeMap;
import com.procedural.ceshape.ShapeOperations;
import com.procedural.ceshape.ShapeOperations.CreateShapeState;
import com.procedural.ceshape.ShapeOperations.ReplaceShapeGeometryState;
import com.procedural.cga.CESingleDerivableSource;
import com.procedural.cga.CGAUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Edge;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Face;
import org.corebounce.lib3d2.ui.tools.MultiHandleTool;
import org.corebounce.lib3d2.ui.tools.SelectionTool;
import org.corebounce.lib3d2.ui3d.IHandleCreator;
import org.corebounce.lib3d2.ui3d.IUI3DHandle;
import org.corebounce.lib3d2.ui3d.MoveSnapComponent;
import org.corebounce.lib3d2.ui3d.MoveSnapHandle;
import org.corebounce.lib3d2.ui3d.UI3DMoveAxis;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoableOperation;

public final class OffsetTool extends MultiHandleTool<CEModel> {

	/**
	 * Ignores the selection arguments and rebuilds handles from the model through the owning tool,
	 * so its back-reference must be set before create runs.
	 */
	private static final class OffsetHandleCreator implements IHandleCreator<CEModel> {

		private OffsetTool offsetTool;
		
		@Override
		public void create(CEModel model,Set<IC3DMutableObject> selection, List<IUI3DHandle> result, boolean selectionChanged) {
			offsetTool.createHandles(model,result);
		}
	}
	
	/**
	 * The single movable component that holds the one offset handle; its root transform yields the
	 * drag distance.
	 */
	private MoveSnapComponent comp = null;

	/**
	 * Null until createHandles runs and again after clearState; begin and typed values do nothing
	 * while it is null.
	 */
	private HashMap<CESingleDerivableSource, ArrayList<Edge>> sToEdge = null;
	/**
	 * Maps each border shape back to the shape it came from, so commit can copy that shape's
	 * attributes. Entries build up over drag steps and are removed only in clearState.
	 */
	private HashMap<CEGeometry,CEGeometry> offsetShapeToSourceShape = new HashMap<CEGeometry, CEGeometry>();
	private Edge leadEdge = null;

	/**
	 * Preview state: replacement geometry for the source shapes and for the new border shapes.
	 */
	private ReplaceShapeGeometryState state = null;
	/**
	 * Border shapes created with DO for the preview; each is undone before the next step or before
	 * commit.
	 */
	private ArrayList<CreateShapeState> stateRemainder = null;

	private boolean dragStarted = false;

	private float currentOffset = 0f;
	
	public OffsetTool() {
		// The creator exists before this tool does, so its back-reference is filled in on the next
		// statement.
		super(new OffsetHandleCreator());
		((OffsetHandleCreator)ui.getHandleCreator()).offsetTool = this;
		comp = new MoveSnapComponent(null, false);
	}
	
	private final static class OffsetHandle extends MoveSnapHandle {

		public OffsetHandle(MoveSnapComponent root, UI3DMoveAxis axis) {
			super(root, axis);
		}
		
	}
	
	/**
	 * With no lead edge the component ends up with no handles and nothing is added to result.
	 * sToEdge is still a map, possibly empty.
	 */
	private final void createHandles(CEModel model,List<IUI3DHandle> result) {
		sToEdge = new HashMap<>();
		leadEdge = getShapesToEdges(model, sToEdge);
		
		if (leadEdge!=null) {
			final Vector3Df a=leadEdge.getVertex(0).getPosition(null);
			final Vector3Df b=leadEdge.getVertex(1).getPosition(null);
			// Places the handle at the lead edge's midpoint, oriented by a basis whose up axis is
			// the face normal.
			comp.setPosition(a.add(b).mulEq(0.5f), false);
			comp.setBasis(leadEdge.getBasisTransformationFaceNormalUp(), true);
		
			OffsetHandle offsetHandle = new OffsetHandle(comp, UI3DMoveAxis.OFFSET);
			// Earlier handles are dropped so the component always carries exactly one handle.
			comp.getHandles().clear();
			comp.addHandle(offsetHandle);
			result.add(offsetHandle);
		} else {
			comp.getHandles().clear();
		}
	}

	@Override
	public boolean begin(UIVector v) {
		if (sToEdge==null) {
			return false;
		}
		
		// The preview state is reset only when the superclass accepts the start.
		boolean started = super.begin(v);
		if (started) {
			state = null;
			stateRemainder = null;
			dragStarted = true;
			td.getModel().getSelectionProvider()
					.setSelection(new LeadStructuredSelection());
		}
		return started;
	}

	@Override
	public void drag(UIVector v) {
		if (!dragStarted) {
			return;
		}		
		
		super.drag(v);
		// The offset is the negated z translation of the component root, clamped at zero; for
		// example z = -1.5 gives 1.5 and z = 0.8 gives 0.
		float offset = clampOffset(-comp.getRoot().getTransform().t().c[2]);
		applyOffset(offset);
		// Lets the value row show the offset reached so far.
		td.fireToolOptionsChanged(this);
		
	}

	private void applyOffset(float offset) {
		CEModel model = td.getModel();
		
		// Each step starts from the original geometry, so offsets never pile up across drag
		// events.
		undoStates(model);
		
		calcGeometryStates(model, offset);

		// move the remainder shapes to the dynamic buffers
		for (CreateShapeState s2 : stateRemainder) {
			model.getUI().getScene().moveBufferObjectToDynamic(s2.getGeometry());
		}
		// Border shapes were already created with DO inside calcGeometryStates; only the geometry
		// replacement is skipped when it has nothing to replace.
		if (!state.isEmpty()) {
			for (CEGeometry g : (Set<CEGeometry>) (Set) state.getGeometries()) {
				model.getUI().getScene().moveBufferObjectToDynamic(g);
			}
			// set new geometry on offsetted shapes
			ShapeOperations.replaceShapeGeometry(DO, model, state);
		}
	}
	
	private void undoStates(CEModel model) {
		// reset geometry changes of offsetted shapes
		if (state != null) {
			if (!state.isEmpty()) {
				// Replaced geometry is undone before the created shapes are removed, the reverse
				// order of applyOffset.
				ShapeOperations.replaceShapeGeometry(UNDO, model, state);
			}
		}

		// reset creation of new shapes for remainders
		if (stateRemainder != null) {
			for (CreateShapeState s : stateRemainder) {
				ShapeOperations.createShape(UNDO, model, s);
			}
		}
	}

	private Map<CEGeometry, MeshWrapper> calcGeometryStates(CEModel model, float value) {
		this.currentOffset = value;
		
		// calc shape geometries
		Map<CEGeometry,MeshWrapper> offsettedShapes = calcNewGeometry(model, sToEdge,
				this.currentOffset, RemainderMode.ONLY_SHAPE);

		// calc remainder geometries
		Map<CEGeometry,MeshWrapper> offsettedRemainders = calcNewGeometry(model, sToEdge,
				this.currentOffset, RemainderMode.ONLY_REMAINDER);

		// create new dummy states for remainders
		this.stateRemainder = new ArrayList<CreateShapeState>();
		
		for (Entry<CEGeometry, MeshWrapper> e: offsettedShapes.entrySet()) {
			CEGeometry g = e.getKey();

			// One border shape per source shape that produced ONLY_SHAPE geometry. It gets the
			// source's layer, its name plus " Border" and its first material.
			CreateShapeState s2 = new CreateShapeState(model, g.getLayer(),
					g.getName()+" Border", g.getMaterials()[0]);
			stateRemainder.add(s2);
			ShapeOperations.createShape(DO, model, s2);
			Material[] materials = g.getMaterials();
			// Each material is copied, so later edits to the border shape do not reach the source
			// shape's materials.
			Material[] materialClone = new Material[materials.length];
			for (int i = 0; i < materialClone.length; i++) {
				materialClone[i] = new Material(materials[i]);
			}
			s2.getGeometry().setMaterialsNoRefresh(materialClone);
			
			offsetShapeToSourceShape.put(s2.getGeometry(), g);

			offsettedRemainders.put(s2.getGeometry(), e.getValue());
		}

		// create the geometry replacement state
		this.state = new ReplaceShapeGeometryState(model, offsettedRemainders, I18N.OFFSET_SHAPES.value());
		return offsettedRemainders;
	}

	@Override
	public void end(UIVector v) {
		// An end without a started drag is ignored, so no empty commit is issued.
		if (!dragStarted) {
			return;
		}

		super.end(v);
		
		// Commit resets currentOffset to 0, so the notification below shows 0 in the value row.
		commitOffset();
		
		td.fireToolOptionsChanged(this);
	}

	private void commitOffset() {
		// Buffers go back to static storage first, whether or not anything is committed.
		td.getModel().getUI().getScene().moveAllDynamicBufferObjectsToStatic();
		
		if (state != null) {
			
			if (stateRemainder != null) {
				// undo the dummy state of created remainder shapes before creating a new operation
				for (CreateShapeState s : stateRemainder) {
					// The preview creations are undone so that the COMMIT calls in
					// commitOperations create the border shapes inside the composite operation.
					ShapeOperations.createShape(UNDO, td.getModel(), s);
				}
			}
			commitOperations();
		}
		clearState();
		refresh();
	}

	private void clearState() {
		
		// Clearing sToEdge makes begin and typed values do nothing until createHandles runs again.
		setCurrentHandle(null);
		
		sToEdge = null;
		leadEdge = null;
		state = null;
		stateRemainder = null;
		dragStarted = false;
		currentOffset = 0f;
		
		offsetShapeToSourceShape.clear();
	}
	
	private void commitOperations() {
		// Nothing is recorded when no border shape was created and no geometry changed.
		if (stateRemainder.size() == 0 && state.isEmpty()) {
			return;
		}
		CEModel model = td.getModel();
		// generate a compound operation
		OperationManager.beginCompositeOperation(I18N.OFFSET_SHAPES.value(), model);

		// create new shapes for remainders
		if (stateRemainder != null) {
			ArrayList<CEGeometry> attrs = new ArrayList<CEGeometry>();
			for (CreateShapeState s2 : stateRemainder) {
				ShapeOperations.createShape(COMMIT, model, s2);
				// copy attributes of offsetted shapes to new shapes
				CEGeometry g = s2.getGeometry();
				String label = g.getLabel();
				// Copying the source shape's attributes would overwrite the border's label, so the
				// label read beforehand is put back.
				CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(offsetShapeToSourceShape.get(g), g);
				g.setLabel(label);
				attrs.add(g);
			}

			// generate a compound operation for attribute changes
			CEObjectAttributeMap sm = new CEObjectAttributeMap(attrs,
					model.getAttributeMap());
			CEObjectAttributeMap tm = new CEObjectAttributeMap();
			AttributeOperations.addAttributes(COMMIT, model, tm, sm);
		}

		// set new geometry on offsetted shapes
		if (state != null) {
			ShapeOperations.replaceShapeGeometry(COMMIT, model, state);
		}
		OperationManager.closeCompositeOperation();
	}
	
	public void accept() {
		// Accept runs cancel, which undoes any preview and resets the state.
		cancel();
	}
	
	@Override
	public void cancel() {
		super.cancel();

		// Same cleanup as commitOffset, but the preview is undone instead of committed.
		td.getModel().getUI().getScene().moveAllDynamicBufferObjectsToStatic();
		undoStates(td.getModel());
		clearState();
	}

	@Override
	public void notifyHistory(OP op, IUndoableOperation operation) {
		// Any history event drops the preview, so no preview outlives a change to the history.
		cancel();
	}

	@Override
	public void activate() {
		super.activate();
		// The handle component is attached to the UI root while the tool is active and removed
		// again in deactivate.
		comp.activate(td.getUIRoot());	
		comp.setHandlesVisible(true);
		
	}

	@Override
	public void deactivate() {
		super.deactivate();
		comp.deactivate();
	}

	/**
	 * The ordinal is written as the SETBACK_REMAINDER attribute, so the constant order sets the
	 * value: ONLY_SHAPE 0, ONLY_REMAINDER 1, ALL 2.
	 */
	private enum RemainderMode {
		ONLY_SHAPE, ONLY_REMAINDER, ALL;
	}

	/**
	 * Returns a mesh for each mapped shape whose rule run yields faces, keyed by the source shape.
	 * Shapes with no positive protrusion or with empty output are left out.
	 */
	private static Map<CEGeometry,MeshWrapper> calcNewGeometry(CEModel model,
			HashMap<CESingleDerivableSource, ArrayList<Edge>> sToEdge,
			float offset, final RemainderMode remainderMode) {
		Map<CEGeometry,MeshWrapper> result = new HashMap<CEGeometry,MeshWrapper>();
		
		for (Entry<CESingleDerivableSource, ArrayList<Edge>> entry : sToEdge
				.entrySet()) {
			CESingleDerivableSource source = entry.getKey();

			// use a clone of the shape so that the evaluation can be done
			// without affecting the original shape
			CESingleDerivableSource clone = new CESingleDerivableSource(model,
					"tmp", source.getVertexAttr(), source.getIndices(),
					source.getFaces(), source.getMaterials());
			CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(source,
					clone);
			clone.setRuleBase("/ce.lib/rules/_offset_.cga");
			final String setBackRemainder = "/ce/rule/SETBACK_REMAINDER";
			// Each rule attribute is registered on the clone with the USER_UUID source before its
			// value is written to the model's attribute map.
			CEModelUtilities.setAttributeSourceNoUpdate(clone,
					setBackRemainder, CEObjectAttributeMap.USER_UUID,
					model.getAttributeMap());
			model.getAttributeMap().put(clone, setBackRemainder,
					remainderMode.ordinal());

			// calc geometry of clone shape
			boolean hasShape = false; // has the protrusion of the clone shape a
			// volume bigger than zero?

			ArrayList<Edge> selectedEdges = entry.getValue(); // selected edges of this shape
			// Shapes with selected edges or faces get a setback value per edge; whole selected
			// shapes get one setback for all edges.
			if (selectedEdges.size() != 0) {
				// rule for adjusting setback values per edge
				clone.setStartRule("SETBACK_PER_EDGE");
				final String setBackPerEdge = "/ce/rule/SETBACK_PER_EDGE_ATTR";
				CEModelUtilities.setAttributeSourceNoUpdate(clone,
						setBackPerEdge, CEObjectAttributeMap.USER_UUID,
						model.getAttributeMap());
				// set the attribute values for all edges
				String setBackText = ""; // setback per edge
				String minSetBack = offset + ";"; // setback for edges in the
				// same vertex order
				String maxSetBack = -offset + ";";
				// One entry per edge, walked face by face in source order. For example, offset 2.5
				// on one quad whose first edge is selected in order and third edge reversed gives
				// "2.5;0.0;-2.5;0.0;".
				for (int fi = 0; fi < source.getFaceCount(); fi++) {
					Face face = source.getFace(fi);

					for (int ei = 0; ei < face.getEdgeCount(); ei++) {
						Edge edge = face.getEdge(ei);

						boolean isSelected = false; // is this edge selected?
						boolean isOrdered = true; // does the index order
						// match?
						for (Edge selectedEdge : selectedEdges) {
							// An ordered match is tested first, so an edge matching both ways
							// counts as ordered.
							if (selectedEdge.compareIndicesOrdered(edge)) {
								isSelected = true;
								break;
							} else if (selectedEdge.compareIndices(edge)) {
								// order of vertex indices does not match
								isSelected = true;
								isOrdered = false;
								break;
							}
						}

						// generate list
						setBackText += isSelected ? isOrdered ? minSetBack
								: maxSetBack : "0.0;";

						// does this edge has its normal on the same direction?
						if ((isOrdered && offset > 0)
								|| (!isOrdered && offset < 0)) {
							// isOrdered stays true for unselected edges, so with a positive offset
							// any edge of the shape sets this flag.
							hasShape = true;
						}
					}
				}
				model.getAttributeMap().put(clone, setBackPerEdge, setBackText);
			} else {
				// rule for same setback on all edges
				clone.setStartRule("SETBACK_SAME");
				final String setBackSame = "/ce/rule/SETBACK_SAME_ATTR";
				CEModelUtilities.setAttributeSourceNoUpdate(clone, setBackSame,
						CEObjectAttributeMap.USER_UUID,
						model.getAttributeMap());
				model.getAttributeMap().put(clone, setBackSame, offset);

				hasShape = offset > 0; // shape exists if offset is greater than
				// zero
			}

			// At offset 0 neither branch sets hasShape, so no geometry is produced and the shape
			// is skipped.
			if (!hasShape) {
				// no shape, then forget it
				continue;
			}

			// merge triangles of shape to a mesh wrapper
			MeshWrapper[] geometry = CGAUtilities.getGeometry(clone);
			
			MeshWrapper shape = MeshWrapper.mergeMeshWrappers(source.getLabel(), geometry);
			
			// Meshes without faces are dropped, so the result can hold fewer shapes than sToEdge.
			if (shape.getFaceCount() > 0) {
				result.put(source, shape);
			}
		}
		return result;
	}

	/**
	 * Collects the selected shapes and their selected edges into the given map
	 * and returns the lead edge.
	 */
	private static Edge getShapesToEdges(CEModel model,
			HashMap<CESingleDerivableSource, ArrayList<Edge>> sToEdge) {
		
		// Objects reached before the lead element provide a fallback lead edge; the lead element
		// replaces it when found.
		Object lead = model.getSelectionProvider().getSelection().getLeadElement();
		Edge lEdge = null;
		
		for (Object o : model.getSelectionProvider().getSelectedObjects()) {
			if (o instanceof CESingleDerivableSource) {
				CESingleDerivableSource s = (CESingleDerivableSource) o;
				if (!sToEdge.containsKey(s)) {
					// insert an empty list to let the algorithm know that
					// something was selected, even not an edge
					sToEdge.put(s, new ArrayList<Edge>());
				}
				if (lEdge==null || lead==o) {
					for (int fi = 0, fm = s.getFaceCount(); fi < fm; fi++) {
						Face f = s.getFace(fi);
						if (f.getEdgeCount() <= 0) {
							continue;
						}
						// Inner (hole) faces are skipped, so the lead edge lies on an outer
						// boundary.
						if (f.getGeometry().getHoleHelper().isInner(fi)) {
							continue;
						}
						
						lEdge = f.getEdge(0);
						break;
					}					
				}
			}
			if (o instanceof Edge) {
				Edge edge = (Edge) o;
				if (edge.getContainer() instanceof CESingleDerivableSource) {
					// Edges on inner faces are ignored entirely and do not enter the map.
					if (edge.getGeometry().getHoleHelper().isInner(edge.getFaceIndex())) {
						continue;
					}

					final CESingleDerivableSource s = (CESingleDerivableSource) edge
							.getContainer();
					if (!sToEdge.containsKey(s)) {
						sToEdge.put(s, new ArrayList<Edge>());
					}
					sToEdge.get(s).add(edge);
					
					if (lEdge==null || lead==edge) {
						lEdge = edge;
					}
				}
			}
			if (o instanceof Face) {
				Face face = (Face) o;
				if (face.getContainer() instanceof CESingleDerivableSource) {
					if (face.getGeometry().getHoleHelper().isInner(face.getIndex())) {
						continue;
					}

					final CESingleDerivableSource s = (CESingleDerivableSource) face
							.getContainer();
					if (!sToEdge.containsKey(s)) {
						sToEdge.put(s, new ArrayList<Edge>());
					}
					// A selected face adds all its edges, so each of them gets the per-edge
					// setback.
					for (int ei=0;ei<face.getEdgeCount();ei++) {
						sToEdge.get(s).add(face.getEdge(ei));
					}
					
					if ((lEdge==null || lead==o) && face.getEdgeCount() > 0) {
						lEdge = face.getEdge(0);
					}
				}
			}
		}
		return lEdge;
	}

	@Override
	public boolean allowPersistent(ITool th) {
		// Only the selection tool may stay active alongside this tool.
		return th instanceof SelectionTool;
	}

    private static float clampOffset(float value) {
    	// For example, -3 becomes 0 and 2 stays 2; NaN is returned unchanged because the
    	// comparison is false.
    	return value<0f ? 0f : value;
    }

    public static final String OFFSET_SHAPE_VALUE_TOOL_OPTION_ID = "offsetValue";
    
    /**
     * The value row shows currentOffset and defaults to 0.
     */
    private IToolOptionRow offsetToolOption = new ToolOptionRow(I18N.DISTANCE_M.value(),"",OFFSET_SHAPE_VALUE_TOOL_OPTION_ID, null) {
    	@Override
    	protected void setStringValueImpl(String newVal) {
    		// Unparsable text is ignored with no commit. A valid value is applied and committed at
    		// once, and the selection is then cleared. Like begin, nothing is done while sToEdge is null.
    		if (sToEdge == null) {
    			return;
    		}
    		try {
    			float value = Float.parseFloat(newVal);
    			currentOffset = clampOffset(value);
    			applyOffset(currentOffset);
			} catch (NumberFormatException e) {
				return;
			}
    		commitOffset();

    		// reset the selection
    		td.getModel().getSelectionProvider()
					.setSelection(new LeadStructuredSelection());
    	}
    	
    	@Override
    	public Float getValue() {
    		// Reads 0 after any commit or cancel, because clearState resets the offset.
    		return currentOffset;
    	}
    	@Override
    	public org.corebounce.ui.hid.IToolOptionRow.Type getType() {
    		return Type.VALUE;
    	}
    	@Override
    	public Object getDefaultValue() {
    		return 0.0f;
    	}
    	
	};
    
	@Override
	public List<IToolOptionRow> getToolOptions() {
		List<IToolOptionRow> result = new ArrayList<IToolOptionRow>();
		// The value row is the only tool option this tool offers.
		result.add(offsetToolOption);		
		return result;
	}
	
	
	
}
