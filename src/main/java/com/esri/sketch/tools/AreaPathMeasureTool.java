/*
 * Interactive area measurement in the 3D view: presses and releases place world points on an open
 * path whose last vertex follows the mouse. A click on an earlier vertex far enough back closes
 * the path, which is then projected onto a chosen plane and shown with a checkerboard fill,
 * circumference and area labels, and draggable vertex markers. Mouse events never change the path
 * directly; each step is an operation run through OperationManager whose dodo, undo and redo
 * change the shared line, marker and state fields. The state moves from NONE to ADDING to DONE.
 * The operations of one measurement are gathered in lists and merged into a single composite when
 * the path closes.
 */
package com.esri.sketch.tools;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.BlendFunc;
import com.esri.renderer.IRenderer.DepthFunc;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.PolygonMode;
import com.esri.renderer.IRenderer.UnitOff;
import com.esri.renderer.IRenderer.UnitOn;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.RendererHelper.ParameterHelper;
import com.esri.renderer.tools.MatricesStack;
import com.esri.sketch.I18N;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.tools.CESnapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.adapters.ICoordsFormatter;
import org.corebounce.adapters.MeasurementUnitAdapter;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.ISetCallback;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.lib3d2.attrib.C3DDepthMode;
import org.corebounce.lib3d2.attrib.C3DLineStyle;
import org.corebounce.lib3d2.attrib.C3DLineStyle.WidthMode;
import org.corebounce.lib3d2.leaf.C3DArc;
import org.corebounce.lib3d2.leaf.C3DDLGeometry;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.leaf.C3DLineMeasure;
import org.corebounce.lib3d2.leaf.C3DText;
import org.corebounce.lib3d2.leaf.C3DText.FontHandle;
import org.corebounce.lib3d2.misc.C3DGLSLProgram;
import org.corebounce.lib3d2.misc.C3DShaderRegistry;
import org.corebounce.lib3d2.snapper.SnapFeature;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.tesselator.C3DGLUTessellator;
import org.corebounce.lib3d2.tesselator.C3DGLUTessellator.Result;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.lib3d2.ui.tools.ToolUtilities;
import org.corebounce.lib3d2.ui3d.IUI3DHandle;
import org.corebounce.lib3d2.ui3d.MoveSnapComponent;
import org.corebounce.lib3d2.ui3d.MoveSnapHandle;
import org.corebounce.lib3d2.ui3d.UI3DAbstractAffineHandle;
import org.corebounce.lib3d2.ui3d.UI3DMoveAxis;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIScalar;
import org.corebounce.ui.hid.UIVector;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.swt.graphics.Point;
import org.ejml.simple.SimpleEVD;
import org.ejml.simple.SimpleMatrix;

/**
 * Tool for measuring areas based on intuitively placed points.
 */
public class AreaPathMeasureTool extends AbstractMeasureTool {
	/** The ID of the field displaying the circumference of the area */
	public static final String CIRCUMFERENCE_VALUE_TOOL_OPTION_ID = "circumferenceValue";

	/** The ID of the field displaying the area */
	public static final String AREA_VALUE_TOOL_OPTION_ID = "areaValue";

	/**
	 * Minimal screen distance from the press position before the mouse counts as
	 * moved or dragged.
	 */
	protected static final float MIN_DIST = 10.0f;

	/**
	 * Squared distance in 3D space below which a point counts as hitting an
	 * existing vertex.
	 */
	protected static final float CLOSING_DIST_SQR = 0.001f;

	/**
	 * Weight favouring the horizontal plane when choosing the projection plane.
	 */
	protected static final float PREFER_HORI_PLANE = (float) Math.tan(Math.PI * 80.0f / 180.0f);

	/**
	 * Number of decimals shown for measurement values.
	 */
	protected static final int ACCURACY = 2;

	/**
	 * Size of a point marker
	 */
	protected static final float SPHERE_SIZE = 3.0f;

	/**
	 * How far the mouse has to move away from the active vertex to deactivate its
	 * handle.
	 */
	protected static final float MOVE_SIZE = 96.0f;


	/**
	 * How close the mouse has to be to a vertex to activate its handle.
	 */
	protected static final float ACTIVATE_HANDLE = 20.0f;

	/*
	 * How large is the highlighted point which closes an area measurement.
	 */
	protected static final int RM_HIGHLIGHT_SIZE = 14;

	/**
	 * Opacity of line parts where the line would actually be occluded by objects
	 */
	protected static final float NO_DEPTH_OPACITY = 0.3f;

	/**
	 * Divisor used to derive the checkerboard unit from the area.
	 */
	protected static final float AREA_EXPONENT = (float) Math.sqrt(3.0) * 10.0f;

	/** Opacity of the highlighting lines */
	protected static final float HELP_LINE_OPA = 0.5f;

	/** Opacity of measurement line and area */
	protected static final float COLOR_OPACITY = 0.8f;

	/** Length of the short call-out lines */
	protected static final UIScalar CALLOUT_LENGTH = UIScalar.fromSWT(25);

	/** Factor controlling the label size adaptation */
	protected static final float FACTOR_LABEL_WIDTH = 3.0f;

	/** Max distance of points from a plane to be considered planar */
	protected static final float MAX_DIST_PLANAR = 0.01f;

	/** Min distance of lines to be considered orthogonal */
	protected static final float MIN_DIST_ORTHO = 0.01f;

	/**
	 * Absolute general epsilon.
	 */
	protected static final float LOCAL_EPS = 0.0001f;

	/**
	 * Registered with MeasurementUnitAdapter in activate and removed in deactivate, so the
	 * circumference and area rows are formatted again whenever the measurement unit changes.
	 */
	ISetCallback setCallback = new ISetCallback() {
		@Override
		public void set(AbstractAdapter<?> field, Object oldVal, Object newVal) {
			fireToolOptionsChanged();
		}
	};

	/**
	 * True if the mouse moved far enough from the last press position.
	 */
	private boolean moved = false;

	/**
	 * True if the mouse was dragged far enough from the last press position.
	 */
	private boolean dragged = false;

	/**
	 * If we are currently dragging a reshaping handle
	 */
	private boolean draggingHandle = false;

	/**
	 * Screen position of the last press
	 */
	private UIVector screenStart = UIVector.ZERO;

	/**
	 * Null in NONE, set in ADDING and DONE. While adding, its last entry is the moving end that
	 * tracks the mouse; once closed, the last entry repeats the first vertex.
	 */
	private MeasureLine line;

	/**
	 * Vertex handles of a closed path; created by closePath and dropped by reset, so they are
	 * non-null only in DONE.
	 */
	private MarkerHandler marker;

	/**
	 * Viewport-space circle marking the vertex a click would drop; created in activate, disposed
	 * in deactivate and re-added on every move only when the drop condition holds.
	 */
	private C3DArc highlight;

	/**
	 * Undoable wrappers of the current measurement's MeasureOperations, kept in the same order as
	 * srcOperations; both lists are emptied when the path closes.
	 */
	private List<IUndoableOperation> operations = new ArrayList<>();

	private List<MeasureOperation> srcOperations = new ArrayList<>();

	/**
	 * Composites of finished measurements plus the results of plain ShapeOperations; deactivate
	 * removes all of them from the workbench history.
	 */
	private List<IUndoableOperation> globalOperations = new ArrayList<>();

	/**
	 * Drives the event handlers: NONE has no path, ADDING extends the open path, DONE shows the
	 * closed area with handles.
	 */
	private MeasureState state = MeasureState.NONE;

	/**
	 * Creates the tool and initializes its snap targets.
	 */
	public AreaPathMeasureTool() {
		super();
		initSnapTargets();
	}

	@Override
	protected void setupSnapper() {
		// Without a valid view there is no snapper to configure.
		if (!attachedToValidView()) {
			return;
		}
		LinkedList<SnapFeature> features = new LinkedList<>();
		// An anchor with a null point lets NONE and DONE build the ad hoc guides with no start
		// point.
		ToolUtilities.WorldPoint anchor = new ToolUtilities.WorldPoint(null, null);
		// Index size-2 is the last fixed point, since size-1 is the moving end; the assert needs
		// that point plus the end. Guides project from it, and its snap result gives a
		// perpendicular start line.
		if (state == MeasureState.ADDING) {
			assert line != null && line.size() > 1;
			anchor = line.get(line.size() - 2);
			CESnapper.addProjectionOnLineFeature(features, anchor.point);
			if (anchor.snapResults != null) {
				CESnapper.addStartLinePerpendicular(features, anchor.snapResults.getFirstSnapResult());
			}
			// Edges and vertices already placed also become snap targets while adding.
			line.addSnappingGeometry(features, c3dctx);
		} else if (draggingHandle) {
			assert marker != null && line != null && (marker.getActiveVertexId() >= 0)
				&& (marker.getActiveVertexId() < line.size());
			// In a closed line the last entry repeats vertex 0, so there are size-1 distinct
			// vertices and the neighbours wrap around. Example: five entries give four vertices;
			// active vertex 0 has before (0-1+4)%4 = 3 and after 1.
			int vertexCount = line.size() - 1;
			int activeVertexId = marker.getActiveVertexId();
			ToolUtilities.WorldPoint before = line.get((activeVertexId - 1 + vertexCount) % vertexCount);
			ToolUtilities.WorldPoint after = line.get((activeVertexId + 1) % vertexCount);
			CESnapper.addProjectionOnLineFeature(features, before.point);
			CESnapper.addProjectionOnLineFeature(features, after.point);
			if (before.snapResults != null) {
				CESnapper.addStartLinePerpendicular(features, before.snapResults.getFirstSnapResult());
			}
			if (after.snapResults != null) {
				CESnapper.addStartLinePerpendicular(features, after.snapResults.getFirstSnapResult());
			}
		}
		// Replaces the whole feature set on each call; outside ADDING and a handle drag only the
		// ad hoc guides remain.
		getSnapper().createFeaturesOfAdHocGuides(features, anchor.point, c3dctx);
		getSnapper().setSnapFeatures(features);
	}

	@Override
	public boolean move(UIVector p) {
		super.move(p);
		// The highlight is taken down on every move and shown again below only if the end still
		// hits the droppable vertex.
		highlight.setColor(c3dctx.highlightColor);
		td.getUIRoot().removeLineViewportNode(highlight);
		Vector3Df helplinePos = null;
		switch (state) {
			case NONE:
			case DONE:
				// Hovering drives the handle logic; the laser line follows the hovered handle, or
				// the snapped mouse point when no handle is hovered.
				if (marker != null) {
					marker.move(p);
					helplinePos = marker.getActiveHandlePos();
				}
				// The snapped point is computed in both cases but used only when no handle
				// position exists.
				Vector3Df snappedPos = ToolUtilities.checkedScreenToWorldPoint(td, c3dctx, p, snapTargets);
				if (helplinePos == null) {
					helplinePos = snappedPos;
				}
				td.setToolCursor(((marker != null) && marker.hasActiveHandle()) ? ToolCursor.HANDLE
					: ToolCursor.MEASURE_AREA);
				break;
			case ADDING:
				// Latches true once the mouse leaves the MIN_DIST (10 px) circle around the last
				// press, and stays true until resetMoveDrag.
				moved = moved || (screenStart.distanceSWT(p) > MIN_DIST);
				ToolUtilities.WorldPoint end = ToolUtilities.checkedScreenToWorldPointWithSnap(td, c3dctx, p, snapTargets);
				line.setEnd(end);
				helplinePos = end.point;
				// has() returns the index of the fixed vertex the end lies on, or -1.
				int closing = line.has(end.point);
				final int MIN_CLOSE_STEPS = 2;
				// With MIN_CLOSE_STEPS = 2 the test reduces to closing == size-3. The circle is
				// drawn around vertex closing+1, the last fixed point, because a release there
				// makes addPoint remove that point along with the hit vertex.
				if ((closing >= 0) && (closing > (line.size() - MIN_CLOSE_STEPS - 2)) && (closing < (line.size() - 2))) {
					td.getUIRoot().addLineViewportNode(highlight);
					Vector2Df to = c3dctx.mapToViewport(line.get(closing + 1).point).getScreenPos().getGL();
					highlight.setFullCircle(RM_HIGHLIGHT_SIZE, new Vector3Df(to.x(), to.y(), 0), Vector3Df.Z);
				}
				// Redraws so the rubber-band segment and labels follow the mouse.
				redrawScene(td);
				break;
			default:
		}
		// The laser line is updated in every state; a null position is passed on unchanged.
		updateLaserLine(helplinePos);
		return true;
	}

	@Override
	public boolean begin(UIVector p) {
		super.begin(p);
		// A press on a hovered handle wins over everything else: the terrain highlight is switched
		// off and the snapper gets the neighbour features for the drag.
		if ((marker != null) && marker.begin(p)) {
			td.getRenderUnit().deactivateTerrainHighlight();
			draggingHandle = true;
			setupSnapper();
			return true;
		} else if (state == MeasureState.ADDING) {
			setupSnapper();
			return true;
		} else {
			// NONE or DONE: a new measurement starts at the snapped point. A finished one is first
			// cancelled through an undoable CancelOperation, which also brings the state back to
			// NONE before beginInternal runs.
			ToolUtilities.WorldPoint world = ToolUtilities.checkedScreenToWorldPointWithSnap(td, c3dctx, p, snapTargets);
			if ((world != null) && (world.point != null)) {
				if (state == MeasureState.DONE) {
					addOperation(new CancelOperation());
				}
				addOperation(new CreateMeasurementOperation(world));
				// Resets the move and drag flags at the press, so a release at the same spot adds
				// no second point.
				resetMoveDrag(p);
			}
			return true;
		}
	}

	/**
	 * Does the actual work when clicking
	 * @param world world position of the click, possibly snapped
	 */
	private void beginInternal(ToolUtilities.WorldPoint world) {
		// Called only from CreateMeasurementOperation.dodo; begin cancels a DONE measurement
		// first, so DONE is not expected here.
		switch (state) {
			case DONE:
				// forbidden
				assert false;
			case NONE:
				createLine(world);
				setupSnapper();
				break;
			default:
				break;
		}
	}

	/**
	 * Starts the path with both entries at the clicked point, switches to ADDING and puts the
	 * line's scene nodes into the UI root.
	 */
	protected void createLine(ToolUtilities.WorldPoint world) {
		line = new MeasureLine(world, c3dctx.measurementColor, new C3DColor(c3dctx.measurementColor, 0.5f));
		state = MeasureState.ADDING;
		setLaserLineFactor(1.0f);
		line.startRender(td);
	}

	/**
	 * A screen point of (-1,-1) is what accept, redo and undo pass in place of a real mouse
	 * position; it sets both flags true, so the next release adds a point without any movement.
	 */
	private void resetMoveDrag(UIVector p) {
		Point swtPoint = p.getSWT();
		screenStart = p;
		moved = swtPoint.x == -1 || swtPoint.y == -1;
		dragged = moved;
	}

	@Override
	public void drag(UIVector p) {
		super.drag(p);
		// A handle drag moves the vertex and the laser line; otherwise, while adding, the drag
		// counts as a move once it exceeds MIN_DIST and updates the end.
		if ((marker != null) && marker.drag(p)) {
			updateLaserLine(marker.getActiveHandlePos());
		} else if (state == MeasureState.ADDING) {
			dragged = dragged || (screenStart.distanceSWT(p) > MIN_DIST);
			move(p);
		}

	}

	@Override
	public void end(UIVector p) {
		super.end(p);
		// Releasing with a hovered handle records the edit as an undoable operation;
		// EditPointOperation.dodo ends the marker drag.
		if ((marker != null) && marker.hasActiveHandle()) {
			addOperation(new EditPointOperation(p));
			draggingHandle = false;
			setupSnapper();
		} else if ((moved || dragged) && (state == MeasureState.ADDING)) {
			ToolUtilities.WorldPoint position = ToolUtilities.checkedScreenToWorldPointWithSnap(td, c3dctx, p, snapTargets);
			if ((position != null) && (position.point != null)) {
				addAddPointOperation(p, position);
			}
		}
	}

	/**
	 * Performs the addition. If it closed the path, all operations of this measurement are folded
	 * into one composite in globalOperations and marked composite, so their later undo and redo no
	 * longer touch the per-measurement lists, which are then cleared for the next measurement.
	 */
	protected void addAddPointOperation(UIVector p, ToolUtilities.WorldPoint position) {
		AddPointOperation op = new AddPointOperation(p, position);
		addOperation(op);
		if (op.doesClose()) {
			globalOperations
				.add(OperationManager.convertToCompositeOperation(operations, I18N.ADD_AREA_MEASUREMENT.value(), td.getModel()));
			for (MeasureOperation composedOp : srcOperations) {
				composedOp.setComposite();
			}
			operations.clear();
			srcOperations.clear();
		}
	}

	/**
	 * Three cases by the fixed vertex hit. A hit among the last three entries before the end
	 * (nearest > size-4) backs the path up: index 0 resets everything, otherwise entries from
	 * nearest up to the end are removed and the end moves to the click. A hit further back tries
	 * to close the path. No hit appends the point before the end.
	 */
	private void addPoint(UIVector p, ToolUtilities.WorldPoint position, boolean finish) {
		int nearest = line.has(position.point);
		if ((nearest >= 0) && (nearest > (line.size() - 4))) {
			if (nearest <= 0) {
				reset();
				return;
			}
			// Example: five entries [A,B,C,D,end] and a click on C (index 2): remove(2) drops C
			// and D, and setEnd puts the end at the click, leaving [A,B,end].
			line.remove(nearest, finish);
			line.setEnd(position);
		} else if (nearest >= 0) {
			// This branch only runs for nearest <= size-4, which meets closePath's requirement, so
			// the path closes here.
			if (closePath(nearest)) {
				resetMoveDrag(p);
				return;
			}
			line.add(position, finish);
		} else {
			line.add(position, finish);
			resetMoveDrag(p);
		}
		setupSnapper();
	}

	protected boolean closePath(int nearest) {
		// At least four entries from nearest to the end are required, i.e. three distinct vertices
		// plus the end. Example: nearest 0 and size 4 give a triangle. Vertices before nearest are
		// cut off by finish.
		if ((line.size() - nearest) < 4) {
			return false;
		}
		state = MeasureState.DONE;
		setLaserLineFactor(LASER_LINE_INACTIVE);
		// finish rebuilds the line as a closed loop starting at vertex nearest and creates the
		// projected area.
		line.finish(c3dctx.highlightColor, nearest);
		Vector3Df[] points = line.getVertices();
		// One marker per distinct vertex; the closing repeat of vertex 0 is left out, so marker
		// indices match line indices.
		marker = new MarkerHandler(ArrayUtilities.keep(points, points.length - 1));
		marker.activate(td);
		// Clears the shown snap result, since no end is being placed any more.
		ToolUtilities.unsnap(td, c3dctx);
		setupSnapper();
		redrawScene(td);
		fireToolOptionsChanged();
		return true;
	}

	@Override
	public void accept() {
		if (state == MeasureState.ADDING) {
			// Offers vertex 0 as the next point; has() matches index 0. With only two fixed points
			// (size 3) addPoint takes the reset branch and discards the path; with three or more
			// it closes the loop there.
			addAddPointOperation(UIVector.fromSWT(-1, -1), line.get(0));
		}
	}

	@Override
	public void cancel() {
		if (state != MeasureState.NONE) {
			draggingHandle = false;
			// A handle drag in progress is rolled back by the marker alone; otherwise the whole
			// measurement is cancelled through an undoable operation.
			if ((marker == null) || !marker.cancel()) {
				addOperation(new CancelOperation());
			}
		}
		super.cancel();
	}

	@Override
	public void activate() {
		super.activate();
		MeasurementUnitAdapter.addSetCallback(setCallback, false);
		// The circle is reused across activations unless deactivate has already disposed it.
		if ((highlight == null) || highlight.isDisposed()) {
			highlight = new C3DArc("highlight 2");
		}
	}

	/**
	 * Replaces each operation in the workbench history with an empty array, taking it out of undo
	 * and redo; the parameter shadows the field of the same name.
	 */
	private void removeOperations(List<IUndoableOperation> operations) {
		for (IUndoableOperation op : operations) {
			WorkbenchUtilities.getOperationHistory().replaceOperation(op, new IUndoableOperation[0]);
		}
		operations.clear();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		// The CancelOperation lands in operations and is purged with the rest, so none of this
		// tool's operations stay in the history after deactivation.
		addOperation(new CancelOperation());
		removeOperations(operations);
		removeOperations(globalOperations);
		srcOperations.clear();
		if (highlight != null) {
			highlight.dispose();
		}
		MeasurementUnitAdapter.removeSetCallback(setCallback);
	}

	protected void reset() {
		// DONE falls through into ADDING on purpose: a closed measurement releases both its marker
		// and its line.
		switch (state) {
			case DONE:
				marker.deactivate(td);
				marker = null;
			case ADDING:
				line.endRender(c3dctx, td);
				line = null;
				break;
			case NONE:
				break;
		}
		draggingHandle = false;
		state = MeasureState.NONE;
		setLaserLineFactor(LASER_LINE_INACTIVE);
		setupSnapper();
		redrawScene(td);
		fireToolOptionsChanged();
	}

	/**
	 * Plain shape operations such as EditPointOperation go straight to globalOperations; they are
	 * not merged into a measurement's composite.
	 */
	protected void addOperation(ShapeOperation op) {
		globalOperations.add(op.perform(OperationManager.OP.COMMIT, td.getModel()));
	}

	/**
	 * MeasureOperations keep their own history wrapper, so redo and undo can add or remove that
	 * same wrapper in the per-measurement lists. Overload resolution picks this method for any
	 * MeasureOperation, since it is the more specific parameter type.
	 */
	protected void addOperation(MeasureOperation op) {
		IUndoableOperation undoable = op.perform(OperationManager.OP.COMMIT, td.getModel());
		op.setUndoOp(undoable);
		this.operations.add(undoable);
		this.srcOperations.add(op);
	}

	@Override
	public void notifyHistory(OP eventType, IUndoableOperation op) {
		// Undo or redo may have changed the path, so the snap result is dropped and the features
		// are built again from the current state.
		getSnapper().unsnap(td);
		setupSnapper();
	}

	@Override
	public List<IToolOptionRow> getToolOptions() {
		List<IToolOptionRow> list = super.getToolOptions();
		// Inserted after the superclass's first two rows; exponent 1 formats a length and exponent
		// 2 an area. These getters read line, which MeasurementRow only does in DONE, when line
		// exists.
		list.add(2, new MeasurementRow(I18N.CIRCUMFERENCE.value(), 1, CIRCUMFERENCE_VALUE_TOOL_OPTION_ID) {
			@Override
			protected double getValueInternal() {
				return line.pathLabel.value;
			}
		});
		list.add(3, new MeasurementRow(I18N.AREA.value(), 2, AREA_VALUE_TOOL_OPTION_ID) {
			@Override
			protected double getValueInternal() {
				return line.areaLine.label.value;
			}
		});
		return list;
	}

	enum MeasureState {
		NONE,
		ADDING,
		DONE
	}

	/**
	 * Keeps a snapshot of vertices and their snap results so undo can rebuild the points that an
	 * operation removed.
	 */
	protected abstract class PointsStoringOperation extends MeasureOperation {
		protected Vector3Df[] oldPoints;
		protected SnapResults[] oldSnapResults;

		public PointsStoringOperation(String name) {
			super(name);
		}

		@Override
		protected void relocateInner(OP op, double deltaX, double deltaY, double deltaZ) {
			Vector3Df delta = new Vector3Df(deltaX, deltaY, deltaZ);
			// Shifts the stored points by the negated delta, the same way the other operations
			// shift their positions; a null snapshot is skipped.
			for (int i = 0; oldPoints != null && i < oldPoints.length; i += 1) {
				oldPoints[i] = oldPoints[i].sub(delta);
			}
		}

		/**
		 * With no line, the first stored point starts a new one and the rest follow; otherwise
		 * every stored point is inserted before the end. oldPoints must be non-null.
		 */
		protected void addPointsToLine(boolean finish) {
			int i = 0;
			if (line == null) {
				createLine(new ToolUtilities.WorldPoint(oldPoints[0], oldSnapResults[0]));
				i += 1;
			}
			for (; i < oldPoints.length; i++) {
				line.add(new ToolUtilities.WorldPoint(oldPoints[i], oldSnapResults[i]), finish);
			}
		}
	}


	protected class CancelOperation extends PointsStoringOperation {
		protected MeasureState oldState;

		public CancelOperation() {
			super(I18N.RESET_AREA_MEASUREMENT.value());
		}

		@Override
		public void dodo() {
			// With no line there is nothing to store, and oldState stays null.
			if (line == null) {
				return;
			}
			oldPoints = line.getVertices();
			// The last entry is dropped: in ADDING it is the moving end, in DONE the repeat of
			// vertex 0.
			oldPoints = ArrayUtilities.keep(oldPoints, oldPoints.length - 1);
			oldSnapResults = line.getSnapResults();
			oldSnapResults = ArrayUtilities.keep(oldSnapResults, oldSnapResults.length - 1);
			oldState = state;
			redo();
		}

		@Override
		public void redo() {
			// reset already sets the inactive laser factor; setting it again here has no further
			// effect.
			reset();
			setLaserLineFactor(LASER_LINE_INACTIVE);
		}

		@Override
		public void undo() {
			super.undo();
			// Bulk restoration passes finish false, so no path label is computed for each point.
			addPointsToLine(false);
			switch (oldState) {
				case ADDING:
					// The last restored point is removed and added again with finish true, so the
					// path label is computed once for the whole path.
					line.remove(line.size() - 2, false);
					line.add(new ToolUtilities.WorldPoint(oldPoints[oldPoints.length - 1],
						oldSnapResults[oldSnapResults.length - 1]),
						true
					);
					setupSnapper();
					setLaserLineFactor(1.0f);
					break;
				case DONE:
					// Closes over the restored vertices from index 0, which rebuilds the area and
					// creates new markers.
					closePath(0);
					setLaserLineFactor(LASER_LINE_INACTIVE);
					break;
				case NONE:
					break;
			}
			state = oldState;
		}
	}


	/**
	 * Starts a path at a fixed world point; undo removes the whole measurement through reset.
	 */
	protected class CreateMeasurementOperation extends MeasureOperation {
		protected final ToolUtilities.WorldPoint position;

		public CreateMeasurementOperation(ToolUtilities.WorldPoint position) {
			super(I18N.START_AREA_MEASUREMENT.value());
			this.position = position;
		}

		@Override
		public void dodo() {
			beginInternal(position);
		}

		@Override
		public void undo() {
			super.undo();
			reset();
		}

		@Override
		protected void relocateInner(OP op, double deltaX, double deltaY, double deltaZ) {
			// Shifts the stored start point by the negated delta.
			position.point = position.point.sub(new Vector3Df(deltaX, deltaY, deltaZ));
		}
	}


	/**
	 * Area fill drawn with the checkerboard shader; the square size follows the measured area, and
	 * the pattern is aligned to the polygon's plane and first edge.
	 */
	protected static class CheckerboardPolygon extends C3DDLGeometry {
		private float area = 1;
		private Vector3Df offset = Vector3Df.ZERO;
		private C3DColor color1 = C3DColor.WHITE;
		private C3DColor color2 = C3DColor.BLACK;

		public CheckerboardPolygon(String name, float[] vertices, int[] indices, int[] vertexSteps, float[][] texCoords,
			int[][] texSteps) {
			super(name, vertices, indices, vertexSteps, texCoords, texSteps);
		}

		@Override
		protected void renderInternal(GL4 gl, C3DContext c3dctx, MatricesStack matrices, IImmutableState state) {
			// The square edge is the area's side length in display units divided by AREA_EXPONENT
			// (about 17.32), rounded up to a power of ten and converted back to meters. Example
			// with toMeter 1: 100 m² gives 10/17.32 = 0.58, log10 -0.24, ceil 0, so 1 m; 10000 m²
			// gives 5.77, ceil 1, so 10 m.
			float unitSize = (float) Math.pow(10,
				Math.ceil(Math.log10(Math.sqrt(area / Math.pow(c3dctx.dmu.get().getToMeter(), 2)) / AREA_EXPONENT)))
				* (float) c3dctx.dmu.get().getToMeter();
			C3DGLSLProgram checkerboard = C3DShaderRegistry.getGLSLProgram(c3dctx.renderHost, "checkerboard");
			state = c3dctx.getRenderer().setProgram(state, checkerboard);
			ParameterHelper paramHelper = new RendererHelper.ParameterHelper();
			paramHelper.uniform3f("offset", offset.x(), offset.y(), offset.z());
			paramHelper.uniform4f("color1", color1.getRed(), color1.getGreen(), color1.getBlue(), color1.getAlpha());
			paramHelper.uniform4f("color2", color2.getRed(), color2.getGreen(), color2.getBlue(), color2.getAlpha());
			paramHelper.uniform1f("unit", unitSize);
			Vector3Df[] vertices = Vector3Df.arrayFromFloatArray(mesh.getVertices());
			// Direction of the first edge; the loop below walks the following edges until one has
			// dot ≤ 0.99 with it (not nearly parallel) or the vertices run out.
			Vector3Df goodEdge = vertices[1].sub(vertices[0]).normalize();
			Vector3Df basePlaneNormal = null;
			for (int i = 1; i < vertices.length && (basePlaneNormal == null || (goodEdge.dot(basePlaneNormal) > 0.99)); i += 1) {
				Vector3Df edge = vertices[((i + 1) % vertices.length)].sub(vertices[i]).normalize();
				basePlaneNormal = edge;
			}
			// The cross product of that edge with the reversed first edge is a polygon normal.
			Vector3Df globUp = basePlaneNormal.cross(goodEdge.mul(-1)).normalize();
			// Less than unit length after normalizing means the two edges gave no usable cross
			// product, so a horizontal plane is assumed.
			if (globUp.lengthSquared() < (1 - LOCAL_EPS)) {
				//degenerate normal
				goodEdge.set(1, 0, 1);
				globUp = Vector3Df.Y;
			} else if (globUp.y() < -LOCAL_EPS) {
				globUp.negate(globUp);
			}
			// For a near-vertical plane the first edge is replaced by the horizontal direction
			// (-nz,0,nx), which is perpendicular to the normal: its dot with (nx,ny,nz) is -nz·nx
			// + nx·nz = 0.
			if (globUp.y() < LOCAL_EPS) {
				goodEdge.set(-globUp.z(), 0, globUp.x());
			}
			paramHelper.uniform3f("firstEdge", goodEdge.x(), goodEdge.y(), goodEdge.z());
			paramHelper.uniform3f("normal", globUp.x(), globUp.y(), globUp.z());
			paramHelper.uniform1i("doSquares", 1);
			paramHelper.uniform1i("mode", 1);
			state = c3dctx.getRenderer().setUniforms(state, paramHelper);
			super.renderInternal(gl, c3dctx, matrices, state);
		}

		public void setArea(float area) {
			this.area = area;
		}

		public void setOffset(Vector3Df offset) {
			this.offset = offset;
		}

		public void setColors(C3DColor a, C3DColor b) {
			this.color1 = a;
			this.color2 = b;
		}

		public C3DColor getColor1() {
			return color1;
		}

		public C3DColor getColor2() {
			return color2;
		}
	}


	/**
	 * Vertex marker sphere whose radius is SPHERE_SIZE screen units, scaled by the viewport scale
	 * at its position so it keeps its size on screen while zooming.
	 */
	protected static class MarkerSphere extends C3DLeaf {
		protected Vector3Df position;

		public MarkerSphere(Vector3Df position) {
			super("MarkerSphere");
			this.position = position;
		}

		@Override
		protected void render(GL4 gl, C3DContext c3dctx, MatricesStack stack, IImmutableState state) {
			stack.getMv().pushMatrix();
			stack.getMv().translate(position.c[0], position.c[1], position.c[2]);

			float viewportScale = c3dctx.mapViewportToRenderScale(position, 1);
			float displayedRadius = viewportScale * SPHERE_SIZE;

			// The base state tests depth with LEQUAL and a polygon offset, so the sphere is not
			// hidden by the surface it sits on.
			state = c3dctx.getRenderer().setDepthFunc(state, IRenderer.DepthFunc.LEQUAL);
			state = c3dctx.getRenderer().setPolygonOffsetOn(state, 0.5f, 0.5f);
			state = UI3DAbstractAffineHandle.calcColor(c3dctx.getRenderer(), UI3DMoveAxis.SNAP.color, 1.0f, true, false,
				UI3DMoveAxis.SNAP.planar, state);
			state = c3dctx.getRenderer().setBlendOn(state, BlendFunc.SRC_ALPHA, BlendFunc.ONE_MINUS_SRC_ALPHA);
			C3DGLSLProgram light = C3DShaderRegistry.getGLSLProgram(c3dctx.renderHost, "nvcHeadLight");
			IImmutableState solidLightState = c3dctx.getRenderer().setProgram(state, light);

			// The first draw runs without depth testing at NO_DEPTH_OPACITY (0.3), so the sphere
			// shows dimly through anything in front of it; the second draw, depth-tested and
			// opaque, covers the visible part.
			IImmutableState newState = c3dctx.getRenderer().setDepthFunc(solidLightState, DepthFunc.ALWAYS);
			newState = UI3DAbstractAffineHandle.calcColor(c3dctx.getRenderer(), UI3DMoveAxis.SNAP.color, NO_DEPTH_OPACITY,
				true, false, UI3DMoveAxis.SNAP.planar, newState);
			newState = c3dctx.getRenderer().setUnitOff(newState, UnitOff.DEPTH_TEST);
			newState = c3dctx.getRenderer().setUnitOn(newState, UnitOn.CULL_FACE);
			c3dctx.getQuadrics().drawCallSphere(gl, c3dctx, newState, stack.getMvCurrent(null), stack.getProjCurrent(null), PolygonMode.FILL,
				displayedRadius);
			c3dctx.getQuadrics().drawCallSphere(gl, c3dctx, solidLightState, stack.getMvCurrent(null), stack.getProjCurrent(null),
				PolygonMode.FILL, displayedRadius);

			stack.getMv().popMatrix();
		}

		@Override
		protected void disposeInternal(GL4 gl) {
		}

		public Vector3Df getPosition() {
			return position;
		}

		public void setPosition(Vector3Df pos) {
			this.position = pos;
		}

		@Override
		public C3DBoundingBox getLocalBoundingBox() {
			// No bounding box is given for the marker.
			return null;
		}
	}


	/**
	 * Manages the spheres and one MoveSnapComponent gizmo. When the mouse comes within
	 * ACTIVATE_HANDLE pixels of a marker, that sphere is swapped for the gizmo, which stays until
	 * the mouse goes MOVE_SIZE pixels away or another marker takes over. A drag runs begin, drag
	 * and end, or cancel.
	 */
	protected class MarkerHandler {
		/**
		 * Vertex position at the start of a drag; non-null only during a drag, and used by cancel
		 * and EditPointOperation.
		 */
		protected ToolUtilities.WorldPoint posBeforeDrag = null;
		protected int activeMarker = -1;
		protected MoveSnapHandle activeHandle;

		protected final C3DINode root = new C3DINode("AreaMeasureRoot");

		protected final MarkerSphere markers[];

		protected final MoveSnapComponent moveTool;

		MarkerHandler(Vector3Df[] positions) {
			this.moveTool = new MoveSnapComponent(snapTargets);
			markers = new MarkerSphere[positions.length];
			for (int i = 0; i < markers.length; i += 1) {
				markers[i] = new MarkerSphere(positions[i]);
				root.add(markers[i]);
			}
		}

		public void move(UIVector p) {
			int active = -1;
			float minDist = Float.MAX_VALUE;
			for (int i = 0; i < markers.length; i += 1) {
				float dist = getDistToMarker(p, i);
				if (dist < minDist) {
					minDist = dist;
					active = i;
				}
			}
			// A switch needs a different nearest marker within 20 px; the current one is released
			// on a switch or beyond 96 px. Example: active marker 2, mouse 30 px from marker 1 and
			// 100 px from 2: no start (30 ≥ 20), but stop, so no marker stays active.
			final boolean startAction = (active != activeMarker) && (minDist < ACTIVATE_HANDLE);
			final boolean stopAction = (activeMarker >= 0)
				&& (startAction || (getDistToMarker(p, activeMarker) > MOVE_SIZE));

			if (stopAction) {
				deactivateHandle();
			}
			if (startAction) {
				activeMarker = active;
				//hide regular sphere and show gizmo sphere
				root.remove(markers[activeMarker]);
				moveTool.setPosition(markers[activeMarker].getPosition(), true);
				moveTool.setHandlesVisible(true);
				moveTool.setDragVisibility(true);
			}
			// The handle under the mouse is picked on every move, and selection is changed only
			// when the picked handle changes.
			IUI3DHandle newHandle = moveTool.pickHandle(c3dctx, td, p);
			if (newHandle != activeHandle) {
				if (activeHandle != null) {
					activeHandle.setSelected(c3dctx, td, false);
				}
				activeHandle = (MoveSnapHandle) newHandle;
				if (activeHandle != null) {
					activeHandle.setSelected(c3dctx, td, true);
				}
			}
		}

		private void deactivateHandle() {
			//show regular sphere and deactivate gizmo
			root.add(markers[activeMarker]);
			activeMarker = -1;
			moveTool.setHandlesVisible(false);
			moveTool.setDragVisibility(false);
			if (activeHandle != null) {
				activeHandle.setSelected(c3dctx, td, false);
				activeHandle = null;
			}
		}

		private float getDistToMarker(UIVector p, int i) {
			return p.distanceSWT(c3dctx.mapToViewport(markers[i].getPosition()).getScreenPos());
		}

		public boolean begin(UIVector p) {
			if (activeHandle == null) {
				return false;
			}
			assert posBeforeDrag == null;
			// The vertex is saved before the handle starts, so cancel can restore it; the assert
			// checks that no drag is already running.
			posBeforeDrag = line.get(activeMarker);
			activeHandle.begin(c3dctx, td, p);
			return true;
		}

		public boolean drag(UIVector p) {
			if ((activeHandle == null) || (posBeforeDrag == null)) {
				return false;
			}
			ToolUtilities.WorldPoint world = line.get(activeMarker);
			// The handle turns the screen point into a new world point, starting from the vertex's
			// current one.
			world = activeHandle.drag(c3dctx, td, p, world);
			updatePosition(world, false, true);
			return true;
		}

		protected void updatePosition(ToolUtilities.WorldPoint position, boolean complete, boolean interactive) {
			// line.set also updates the repeat of vertex 0 and rebuilds the projected area; the
			// sphere follows.
			line.set(c3dctx.highlightColor, activeMarker, position);
			markers[activeMarker].setPosition(position.point);
			if (interactive) {
				moveTool.setPosition(position.point, complete);
			}

			fireToolOptionsChanged();
		}

		public void end(UIVector p) {
			if ((activeHandle == null) || (posBeforeDrag == null)) {
				return;
			}
			// Cleared before the last drag step, so a later cancel has nothing to restore.
			posBeforeDrag = null;
			ToolUtilities.WorldPoint position = line.get(activeMarker);
			ToolUtilities.WorldPoint newPosition = activeHandle.drag(c3dctx, td, p, position);
			activeHandle.end(c3dctx, td, p);

			updatePosition(newPosition, true, true);
		}

		/**
		 * Moves a vertex without a mouse, for undo and redo. activeMarker is switched for the
		 * duration of updatePosition and then restored. If that marker was the active one, its
		 * handle is deactivated, since the gizmo was not moved along with it.
		 */
		public void movePoint(int markerId, ToolUtilities.WorldPoint pos) {
			int oldActive = activeMarker;
			activeMarker = markerId;
			updatePosition(pos, true, false);
			activeMarker = oldActive;
			if (activeMarker == markerId) {
				deactivateHandle();
			}
		}

		public boolean cancel() {
			if (posBeforeDrag == null) {
				return false;
			}
			// The handle's screen position is taken before the vertex is restored, so the move
			// below can pick again the handle under the old pointer position.
			UIVector oldPos = activeHandle.getPosition() == null ? null
				: c3dctx.mapToViewport(activeHandle.getPosition()).getScreenPos();
			updatePosition(posBeforeDrag, true, true);
			posBeforeDrag = null;
			// UIVector.ZERO stands in for a real release point when ending the handle.
			activeHandle.end(c3dctx, td, UIVector.ZERO);
			activeHandle.setSelected(c3dctx, td, false);
			activeHandle = null;
			if (oldPos != null) {
				move(oldPos);
			}
			redrawScene(td);
			return true;
		}

		public void activate(AbstractToolDispatcher<?> td) {
			moveTool.activate(td.getUIRoot());
			moveTool.setHandlesVisible(false);
			td.getUIRoot().addRenderNode(this.root);
		}

		public void deactivate(AbstractToolDispatcher<?> td) {
			moveTool.deactivate();
			td.getUIRoot().removeRenderNode(this.root);
		}

		public boolean hasActiveHandle() {
			if (activeHandle != null) {
				return true;
			} else {
				return false;
			}
		}

		public int getActiveVertexId() {
			return activeMarker;
		}

		public ToolUtilities.WorldPoint getPosBeforeDrag() {
			return posBeforeDrag;
		}

		public Vector3Df getActiveHandlePos() {
			return activeHandle != null ? activeHandle.getPosition() : null;
		}
	}


	/**
	 * Polyline of the path with a parallel lineSnaps list holding one SnapResults per entry; both
	 * always change together and have the same length. Open, the last entry is the moving end;
	 * closed, it repeats entry 0 and areaLine holds the projected area.
	 */
	protected static class MeasureLine {
		protected final C3DMeasurementLabel leadingLabel = new C3DMeasurementLabel(ACCURACY, 1,
			C3DText.getFont(C3DText.Size.NORMAL));
		protected final C3DMeasurementLabel pathLabel = new C3DMeasurementLabel(ACCURACY, 1,
			C3DText.getFont(C3DText.Size.NORMAL));

		protected final C3DINode textNode = new C3DDepthMode(true, true, DepthFunc.ALWAYS);
		protected final C3DINode root = new C3DINode("root");
		protected final ArrayList<SnapResults> lineSnaps = new ArrayList<SnapResults>();
		protected final C3DLine controlLine = new C3DLine();
		protected ProjectedAreaLine areaLine;

		public MeasureLine(ToolUtilities.WorldPoint begin, C3DColor color, C3DColor areaFill) {
			// The line starts with two equal entries, a fixed start and an end in the same spot.
			prepareLine(begin, color);
			prepareLabels(color);
			root.add(textNode);
		}

		private void prepareLabels(C3DColor color) {
			prepareText(leadingLabel, C3DColor.BLACK, C3DColor.WHITE, textNode);
			prepareText(pathLabel, C3DColor.BLACK, C3DColor.WHITE, textNode);

			// Only the segment label is shown at first; updatePathLabel adds the circumference
			// label once there are three entries.
			textNode.add(leadingLabel);
		}

		private static void prepareText(C3DMeasurementLabel label, C3DColor outline, C3DColor front, C3DINode textNode) {
			label.setBackground(true, C3DMeasurementLabel.BG_COLOR);
			label.setColor(front);
			label.setLineLength(CALLOUT_LENGTH.getGL());
		}

		private void prepareLine(ToolUtilities.WorldPoint begin, C3DColor color) {
			controlLine.set(begin.point, begin.point);

			controlLine.setColor(color);
			lineSnaps.clear();
			lineSnaps.add(begin.snapResults);
			lineSnaps.add(begin.snapResults);

			// The same style is rendered twice: depth-tested with full alpha and without depth
			// test at 0.4 alpha, so occluded parts of the path appear dimmed.
			DepthNode backLine = new DepthNode(true, false, DepthFunc.LEQUAL, 1.0f);
			DepthNode frontLine = new DepthNode(true, false, DepthFunc.ALWAYS, 0.4f);
			root.add(backLine);
			root.add(frontLine);
			AlphaLineStyle thick = new AlphaLineStyle(3.0f, 3, 1, 0xFFFF, color);
			frontLine.add(thick);
			backLine.add(thick);
			thick.add(controlLine);
		}

		public int size() {
			return controlLine.size();
		}

		public ToolUtilities.WorldPoint get(int i) {
			return new ToolUtilities.WorldPoint(new Vector3Df(controlLine.get(i)), lineSnaps.get(i));
		}

		/**
		 * Needs a finished line, since areaLine is rebuilt. Writing entry 0 or the last entry also
		 * writes the other, keeping the loop closed.
		 */
		public void set(C3DColor color, int vId, ToolUtilities.WorldPoint p) {
			controlLine.set(vId, p.point);
			lineSnaps.set(vId, p.snapResults);
			if (vId == 0) {
				controlLine.set(controlLine.size() - 1, p.point);
				lineSnaps.set(lineSnaps.size() - 1, p.snapResults);
			}
			if (vId == (controlLine.size() - 1)) {
				controlLine.set(0, p.point);
				lineSnaps.set(0, p.snapResults);
			}
			updateLengthLabel();
			areaLine.update(color, controlLine.getVertices());
		}

		public ToolUtilities.WorldPoint getLast() {
			Vector3Df pos = new Vector3Df(controlLine.get(controlLine.size() - 1));
			return new ToolUtilities.WorldPoint(pos, lineSnaps.get(lineSnaps.size() - 1));
		}

		public Vector3Df[] getVertices() {
			return Vector3Df.arrayFromFloatArray(controlLine.getVertices());
		}

		public SnapResults[] getSnapResults() {
			return lineSnaps.toArray(new SnapResults[lineSnaps.size()]);
		}

		/**
		 * First fixed vertex within squared distance CLOSING_DIST_SQR (about 0.032 units); the
		 * moving end is not searched. Returns -1 for no hit or a null point.
		 */
		public int has(Vector3Df p) {
			if (p == null) {
				return -1;
			}
			final float eps = CLOSING_DIST_SQR;
			for (int i = 0; i < (controlLine.size() - 1); i += 1) {
				if (p.distanceSquared(controlLine.getVec(i)) < eps) {
					return i;
				}
			}
			return -1;
		}

		protected void addSnappingGeometry(Collection<SnapFeature> lines, C3DContext c3dctx) {
			// Extension lines for edges between entries up to count-2 and vertex targets for
			// entries below count-2; the moving end adds nothing.
			for (int i = 0; i < (controlLine.getVertexCount() - 2); i += 1) {
				CESnapper.addExtensionLine(lines, controlLine.getVec(i), controlLine.getVec(i + 1), c3dctx, null);
			}
			for (int i = 0; i < (controlLine.getVertexCount() - 2); i += 1) {
				CESnapper.addVertex(lines, controlLine.getVec(i), c3dctx, null);
			}
		}


		/**
		 * Switches measure line to closed mode and adds many purely visual details.
		 * @param color color of the area
		 * @param firstLabelVertex index of the vertex the closed path starts at
		 */
		public void finish(C3DColor color, int firstLabelVertex) {
			// Drops the end and the vertices before firstLabelVertex, then appends a repeat of the
			// new first vertex. Example: [A,B,C,D,end] with 1 becomes [A,B,C,D], then [B,C,D],
			// then [B,C,D,B]; lineSnaps is edited the same way.
			controlLine.removeLast();
			controlLine.remove(0, firstLabelVertex);
			controlLine.add(controlLine.get(0));
			lineSnaps.remove(lineSnaps.size() - 1);
			for (int i = 0; i < firstLabelVertex; i += 1) {
				lineSnaps.remove(0);
			}
			lineSnaps.add(lineSnaps.get(0));
			updateLengthLabel();
			areaLine = new ProjectedAreaLine(color, controlLine.getVertices());
			root.add(areaLine);
			leadingLabel.setHidden();
		}


		/**
		 * Updates the circumference label and places it on the longest edge.
		 */
		protected void updateLengthLabel() {
			// Closed mode: the sum includes every edge, the closing one too.
			float length = getPathLength(true);
			pathLabel.setValue(length);
			positionLabelOnLongestEdge(pathLabel);
		}

		/**
		 * Edge i runs from the previous entry (wrapping) to entry i; with the closed repeat, the
		 * edge ending at entry 0 has zero length and is never picked.
		 */
		protected void positionLabelOnLongestEdge(C3DMeasurementLabel label) {
			Vector3Df[] corners = Vector3Df.arrayFromFloatArray(controlLine.getVertices());
			int longestId = -1;
			float longestLen = 0.0f;
			for (int i = 0; i < corners.length; i += 1) {
				float len = corners[i].sub(corners[i > 0 ? i - 1 : corners.length - 1]).lengthSquared();
				if (len > longestLen) {
					longestId = i;
					longestLen = len;
				}
			}
			Vector3Df labelPos = corners[longestId].add(corners[longestId > 0 ? longestId - 1 : corners.length - 1]).mul(0.5f);
			Vector3Df longestEdge = corners[longestId].sub(corners[longestId > 0 ? longestId - 1 : corners.length - 1])
				.normalize();
			// The two edges next to the longest one are added together to give an in-plane
			// direction toward the polygon.
			Vector3Df neighbourEdge = corners[longestId > 0 ? longestId - 1 : corners.length - 1]
				.sub(corners[longestId > 1 ? longestId - 2 : corners.length - 2 + longestId]);
			neighbourEdge = neighbourEdge.add(corners[longestId].sub(corners[longestId < (corners.length - 1) ? longestId + 1 : 0]));
			// The double cross product keeps the part of that direction perpendicular to the
			// longest edge, which is used as the label's up.
			Vector3Df labelGlobalUp = longestEdge.cross(neighbourEdge.cross(longestEdge)).normalize();
			label.setPosition(labelPos, longestEdge, labelGlobalUp, false);
		}

		/**
		 * Adds a point before the last vertex, i.e. after vertex (size-2)
		 * @param position point to add
		 * @param finish whether to update the path label
		 */
		public void add(ToolUtilities.WorldPoint position, boolean finish) {
			if (position == null) {
				return;
			}
			// The end is taken off, the new point appended and the end put back, so the new point
			// sits just before the end; its snap result goes into the same slot.
			ToolUtilities.WorldPoint lastPos = getLast();
			controlLine.removeLast();
			controlLine.add(position.point);
			controlLine.add(lastPos.point);
			lineSnaps.add(lineSnaps.size() - 1, position.snapResults);
			updatePathLabel(finish);
			// The segment label stays hidden until the next setEnd places it on the new last
			// segment.
			leadingLabel.setHidden();
		}

		public void remove(int pos, boolean finish) {
			// Removes entries pos..size-2 and keeps the end. Example: size 6 and pos 3 remove two
			// entries, leaving the end at index 3.
			int removeCount = controlLine.size() - pos - 1;
			controlLine.remove(pos, removeCount);
			for (int i = 0; i < removeCount; i += 1) {
				lineSnaps.remove(pos);
			}
			updatePathLabel(finish);
		}

		public void setEnd(ToolUtilities.WorldPoint position) {
			// Without a point the end stays put, but the segment label is still refreshed.
			if ((position == null) || (position.point == null)) {
				position = getLast();

				// The previous edge orients the label; with only the start and the end there is
				// none, so Y is used.
				Vector3Df up = controlLine.size() > 2 ? controlLine.getEdgeVec(controlLine.size() - 3).normalize() : Vector3Df.Y;
				leadingLabel.setValue(controlLine.getLength(controlLine.size() - 2));
				leadingLabel.setPosition(position.point, controlLine.getEdgeVec(controlLine.size() - 2), up, false);
				if (controlLine.size() > 2) {
					alignPathLabel(up);
				}
				return;
			}
			controlLine.set(controlLine.size() - 1, position.point);
			lineSnaps.set(lineSnaps.size() - 1, position.snapResults);
			if (controlLine.size() > 2) {
				Vector3Df up = controlLine.getEdgeVec(controlLine.size() - 3).normalize();
				leadingLabel.setValue(controlLine.getLength(controlLine.size() - 2));
				leadingLabel.setPosition(position.point, controlLine.getEdgeVec(controlLine.size() - 2), up, false);
				if (controlLine.size() > 2) {
					alignPathLabel(up);
				}
			} else {
				Vector3Df up = Vector3Df.Y;
				leadingLabel.setValue(controlLine.getLength(controlLine.size() - 2));
				leadingLabel.setPosition(position.point, controlLine.getEdgeVec(controlLine.size() - 2), up, false);
			}
		}

		/**
		 * Places the circumference label at the last fixed vertex, turned along the sum and the
		 * difference of the previous edge's direction and the current edge's direction.
		 */
		private void alignPathLabel(Vector3Df up) {
			int size = controlLine.size();
			Vector3Df edgeDirection = controlLine.getEdgeVec(size - 2).normalize();
			Vector3Df towardCenter = up.add(edgeDirection).normalize();
			Vector3Df awayFromCenter = up.sub(edgeDirection).normalize();
			pathLabel.setPosition(controlLine.getVec(size - 2), towardCenter, awayFromCenter, true);
		}

		public void startRender(AbstractToolDispatcher<? extends CEModel> td) {
			td.getUIRoot().addRenderNode(this.root);
		}

		public void endRender(C3DContext c3dctx, AbstractToolDispatcher<?> td) {
			if (areaLine != null) {
				root.remove(areaLine);
				areaLine = null;
			}
			td.getUIRoot().removeRenderNode(this.root);
		}

		protected void updatePathLabel(boolean finish) {
			int size = controlLine.size();
			// With fewer than three entries there is no fixed edge to sum; without finish the
			// label keeps its last value and place.
			if (size < 3) {
				pathLabel.setHidden();
			} else if (finish) {
				// Open mode: the rubber-band segment is not counted.
				float length = getPathLength(false);
				pathLabel.setValue(length);
				// A zero-length last segment gives no direction, so a fixed Y/X orientation is
				// used.
				if ((size > 2) && (controlLine.getVec(size - 1).distanceSquared(controlLine.getVec(size - 2)) > 0.0f)) {
					Vector3Df up = controlLine.getEdgeVec(size - 3).normalize();
					alignPathLabel(up);
				} else {
					Vector3Df up = Vector3Df.Y;
					pathLabel.setPosition(controlLine.getVec(size - 2), up, Vector3Df.X, false);
				}
				if ((size >= 3) && !ArrayUtilities.contains(textNode.getChildren(), pathLabel)) {
					textNode.add(pathLabel);
				}
			}
		}

		public float getPathLength(boolean withCloseLine) {
			float length = 0;
			// Example with five entries: true sums four edges, false sums three, leaving out the
			// edge to the last entry.
			for (int i = 0; i < controlLine.size() - (withCloseLine ? 1 : 2); i += 1) {
				length += controlLine.getLength(i);
			}
			return length;
		}

		/**
		 * Projects the closed path onto a chosen plane and draws there the outline, the
		 * checkerboard fill and the area label, plus dashed lines from each vertex to its
		 * projection; the longest of them is drawn solid and gets its own label.
		 */
		protected class ProjectedAreaLine extends C3DLeaf {
			protected float distance;

			protected Vector3Df normal;

			protected CheckerboardPolygon areaGeometry;

			protected final C3DINode connectionNode = new C3DLineStyle("connectionNode", 2.0f, 1, 0xFF00, WidthMode.ABSOLUTE);

			protected final C3DINode longestNode = new C3DLineStyle("longestNode", 2.0f, 1, 0xFFFF, WidthMode.ABSOLUTE);

			protected final C3DMeasurementLabel longestLabel = new C3DMeasurementLabel(ACCURACY, 1,
				C3DText.getFont(C3DText.Size.NORMAL));

			protected final C3DLine areaLine;

			protected final C3DMeasurementLabel label = new RepositioningLabel(ACCURACY, 2, this,
				C3DText.getFont(C3DText.Size.LARGE));

			public ProjectedAreaLine(C3DColor color, float[] vertices) {
				super("projectedAreaLine");
				assert vertices.length > 2;
				this.areaLine = new C3DLine(color);
				update(color, vertices);
			}

			/**
			 * Builds a 3×n matrix from flattened xyz values and keeps the x and z rows. Example:
			 * [x0,y0,z0,x1,y1,z1] gives rows [x0,x1] and [z0,z1].
			 */
			private SimpleMatrix toMatrix2D(float[] vec3d) {
				double[][] mat = new double[3][vec3d.length / 3];
				for (int i = 0; i < vec3d.length; i += 1) {
					mat[i % 3][i / 3] = vec3d[i];
				}
				double[][] mat2d = new double[2][vec3d.length / 3];
				mat2d[0] = mat[0];
				mat2d[1] = mat[2];
				return new SimpleMatrix(mat2d);
			}

			/**
			 * Planar means each point's offset along the normal is within MAX_DIST_PLANAR (0.01)
			 * of the first point's.
			 */
			private boolean isPlanar(Vector3Df[] vec3d, Vector3Df normal) {
				float dist = vec3d[0].dot(normal);
				for (int i = 1; i < vec3d.length; i += 1) {
					float cand = vec3d[i].dot(normal);
					if ((Math.abs(cand - dist) - MAX_DIST_PLANAR) > 0) {
						return false;
					}
				}
				return true;
			}

			/**
			 * Gets the plane normals that we get through PCA. Though we do have 3D points
			 * we try two finite set normals: the best estimation based on PCA and vertical
			 * (PCA only works in 2D so far).
			 */
			private Vector3Df[] getPcaDirections(float[] vec3d) {
				// The last xyz triple, the closing repeat, is left out before the points are
				// shifted by shiftToCenter3D. The xz covariance's eigenvector with the smallest
				// eigenvalue is the direction of least spread, which serves as the normal of a
				// vertical plane; Y, the normal of a horizontal plane, is the second candidate.
				float[] center2D = GeometryUtilities.shiftToCenter3D((float[]) ArrayUtilities.copyOf(vec3d, vec3d.length - 3), null);
				SimpleMatrix mat = toMatrix2D(center2D);
				SimpleMatrix covMat = mat.mult(mat.transpose());
				SimpleEVD evd = covMat.eig();
				Vector3Df[] result = new Vector3Df[2];
				assert evd.getNumberOfEigenvalues() == 2;
				SimpleMatrix eigVec = evd.getEigenVector(evd.getIndexMin());
				assert eigVec.getNumElements() == 2;
				result[0] = new Vector3Df(eigVec.get(0), 0, eigVec.get(1));
				result[1] = Vector3Df.Y;
				return result;
			}

			/**
			 * Picks the projection plane normal: the first candidate on which all points
			 * are planar, otherwise the one with the largest area, with the horizontal
			 * plane weighted by PREFER_HORI_PLANE.
			 */
			private Vector3Df getOptimalPlaneNormal(float[] vec3d) {
				// Example of the weighting by tan(80°) ≈ 5.67: a PCA area of 10 and a horizontal
				// area of 2 give 2 × 5.67 = 11.3 > 10, so the horizontal plane wins. With no
				// positive area, Y is kept.
				Vector3Df[] dirs = getPcaDirections(vec3d);
				Vector3Df[] points3D = Vector3Df.arrayFromFloatArray(vec3d);
				float maxAdaptedArea = 0;
				Vector3Df bestDirection = Vector3Df.Y;
				for (int i = 0; i < dirs.length; i += 1) {
					Vector3Df cand = dirs[i];
					if (isPlanar(points3D, cand)) {
						return cand;
					}
					float area = getArea(vec3d, cand) * (cand.equals(Vector3Df.Y) ? PREFER_HORI_PLANE : 1f);
					if (area > maxAdaptedArea) {
						maxAdaptedArea = area;
						bestDirection = cand;
					}
				}
				return bestDirection;
			}

			private float getBestPlaneDistance(Vector3Df normal, float[] vec3d) {
				// Only the Y candidate meets this exact test, because the PCA normal has zero y.
				// The horizontal plane is then put at the highest vertex, reading the y values at
				// offsets 1, 4, 7 and so on.
				if (Vector3Df.Y.dot(normal) == 1.0f) {
					float maxDist = Float.NEGATIVE_INFINITY;
					//We measure height not distance
					for (int i = 1; i < vec3d.length; i += 3) {
						maxDist = Math.max(maxDist, vec3d[i]);
					}
					return maxDist;
				} else {
					return normal.dot(new Vector3Df(vec3d));
				}
			}

			private void createLine(Vector3Df[] points) {
				areaLine.clear();
				for (Vector3Df p : points) {
					areaLine.add(p);
				}
			}

			/**
			 * The label sits at the centroid of the projected outline, oriented by the plane
			 * normal.
			 */
			protected void setLabel(Vector3Df normal, float area) {
				label.setValue(area);
				label.setCentered(true);
				label.setPosition(getCenter(), Vector3Df.Y, normal, true);
				label.setBackground(true, C3DMeasurementLabel.BG_COLOR);
				label.setLineLength(CALLOUT_LENGTH.getGL());
			}

			/**
			 * Area of the points after projection into 2D along the normal.
			 */
			protected float getArea(float[] vec3d, Vector3Df normal) {
				return (float) GeometryUtilities.area2D(GeometryUtilities.projectOnto2D(Vector3D.arrayFromFloatArray(vec3d), normal));
			}

			public final float getArea() {
				return getArea(areaLine.getVertices(), normal);
			}

			public Vector3Df getNormal() {
				return new Vector3Df(normal);
			}

			public void update(C3DColor color, float[] vertices) {
				assert vertices.length > 2;
				// The order matters: getArea reads the outline built by createLine and the normal
				// set here, so the area is valid only after both.
				normal = getOptimalPlaneNormal(vertices);
				distance = getBestPlaneDistance(normal, vertices);
				Vector3Df[] points3D = Vector3Df.arrayFromFloatArray(vertices);
				Vector3Df[] planePoints = GeometryUtilities.projectOntoPlane(normal, distance, points3D);
				createLine(planePoints);
				createConnectionLines(points3D, planePoints, color);
				float area = getArea();
				setLabel(normal, area);
				updateProjectedGeometry(planePoints, area);
			}

			private void createConnectionLines(Vector3Df[] points3d, Vector3Df[] planePoints, C3DColor areaColor) {
				// Old connection lines are disposed first, so each update draws only the current
				// ones.
				connectionNode.disposeAllChildren();
				longestNode.disposeAllChildren();
				longestLabel.setHidden();
				C3DColor lineColor = new C3DColor(areaColor, 0.5f);

				C3DLine longest = null;
				float longestSquare = 0;
				int longestPos = -1;
				assert points3d.length == planePoints.length;
				// The last point, the closing repeat, is skipped. Lines whose squared length is at
				// most MAX_DIST_PLANAR (length ≤ 0.1) are dropped. When a longer line turns up,
				// the previous longest goes back among the dashed ones.
				for (int i = 0; i < (points3d.length - 1); i += 1) {
					C3DLine connectionLine = new C3DLine(lineColor);
					connectionLine.set(points3d[i], planePoints[i]);
					float distSquare = connectionLine.getLengthSquared(0);
					if ((distSquare > longestSquare) && (distSquare > MAX_DIST_PLANAR)) {
						if (longest != null) {
							connectionNode.add(longest);
						}
						longestSquare = distSquare;
						longest = connectionLine;
						longestPos = i;
					} else if (distSquare > MAX_DIST_PLANAR) {
						connectionNode.add(connectionLine);
					}
				}
				if (longest != null) {
					longestNode.add(longest);
					setLongestLabel(longest, longestPos, planePoints);
				}
			}

			private void setLongestLabel(C3DLine longest, int longestPos, Vector3Df[] points) {
				longestLabel.setValue(longest.getLength(0));
				longestLabel.setBackground(true, C3DMeasurementLabel.BG_COLOR);
				longestLabel.setLineLength(CALLOUT_LENGTH.getGL());

				int before = MathUtilities.moduloSymmetric(longestPos - 1, points.length);
				int after = MathUtilities.moduloSymmetric(longestPos + 1, points.length);
				// Adds the unit directions from both neighbours toward the vertex, so the label is
				// pushed out from the polygon at that vertex.
				Vector3Df towardBestNormal = points[longestPos].sub(points[before]).normalize()
					.add(points[longestPos].sub(points[after]).normalize()).normalize();
				longestLabel.setPosition(longest.getMidpoint(null), longest.getDirection(null), towardBestNormal, false);
			}

			/**
			 * The actual vertices of the area label's geometry with many details.
			 *
			 * @param points3D points of the projected, closed path
			 * @param area the measured area
			 */
			protected void updateProjectedGeometry(Vector3Df[] points3D, float area) {
				//Warning: Last point is duplicate
				float[] vertices = Vector3Df.floatArrayFromArray(ArrayUtilities.keep(points3D, points3D.length - 1));

				Result tessellated = C3DGLUTessellator.tessellate(vertices);

				// One less than the number of distinct vertices n, so a negative index -k becomes
				// n-1+k; e.g. -1 maps to n, the first added vertex, appended right after the
				// originals.
				int vertexCount = (vertices.length - 3) / 3;

				for (int i = 0; i < tessellated.indices.length; i += 1) {
					if (tessellated.indices[i] < 0) {
						//negative indices refer to vertices added after the original ones
						tessellated.indices[i] = vertexCount - tessellated.indices[i];
					}
				}

				float[] vertices2 = tessellated.addVertices == null ? vertices
					: ArrayUtilities.cat(vertices, tessellated.addVertices);
				// One step of 3 per triangle in the index list.
				int[] vertexSteps = (int[]) ArrayUtilities.generate(int.class, 3, tessellated.indices.length / 3);
				if (areaGeometry != null) {
					// The previous fill is disposed before it is replaced on each update.
					areaGeometry.dispose();
				}
				areaGeometry = new CheckerboardPolygon("CheckerboardPolygon", vertices2, tessellated.indices, vertexSteps, null,
					null);
				areaGeometry.setArea(area);
				// The first projected point anchors the checker pattern to the polygon.
				areaGeometry.setOffset(points3D[0]);
			}

			public Vector3Df getCenter() {
				float[] vertices = areaLine.getVertices();
				// The centroid leaves out the last triple, the closing repeat, so vertex 0 is not
				// counted twice.
				return new Vector3Df(GeometryUtilities.centroid3D(vertices, 0, vertices.length - 3, null));
			}

			@Override
			protected void render(GL4 gl, C3DContext c3dctx, MatricesStack matrices, IImmutableState state) {
				final float strongFactor = 0.25f;
				final float fadedFactor = 0.3f;
				final float faintFactor = 0.7f;
				C3DColor lightColor = C3DColor.interpolateLinear(c3dctx.highlightColor, C3DColor.WHITE, strongFactor);
				C3DColor outlineColor = new C3DColor(c3dctx.highlightColor, HELP_LINE_OPA);
				C3DColor instantaneousColor = new C3DColor(c3dctx.highlightColor, COLOR_OPACITY);
				C3DColor instantaneousHelpColor = new C3DColor(lightColor, COLOR_OPACITY);
				C3DColor fadedOutline = new C3DColor(outlineColor, fadedFactor * outlineColor.getAlpha());
				C3DColor fadedInstantaneous = new C3DColor(instantaneousColor, fadedFactor * instantaneousColor.getAlpha());
				C3DColor fadedInstantaneousHelp = new C3DColor(instantaneousHelpColor, fadedFactor * instantaneousHelpColor.getAlpha());
				C3DColor faintOutline = new C3DColor(outlineColor, faintFactor * outlineColor.getAlpha());
				C3DColor faintInstantaneous = new C3DColor(instantaneousColor, faintFactor * instantaneousColor.getAlpha());
				C3DColor faintInstantaneousHelp = new C3DColor(instantaneousHelpColor, faintFactor * instantaneousHelpColor.getAlpha());

				// First pass: depth-tested with LEQUAL and no depth writes, at 0.7 × alpha. Second
				// pass: no depth test at 0.3 × alpha. Visible parts get both layers, hidden parts
				// only the faint second one.
				IImmutableState depthState = c3dctx.getRenderer().setUnitOn(state, UnitOn.DEPTH_TEST);
				depthState = c3dctx.getRenderer().setDepthMask(depthState, false);
				IImmutableState lequalDepthState = c3dctx.getRenderer().setDepthFunc(depthState, DepthFunc.LEQUAL);
				renderChildren(gl, c3dctx, matrices, lequalDepthState, faintOutline, faintInstantaneous, faintInstantaneousHelp);
				IImmutableState noDepthState = c3dctx.getRenderer().setUnitOff(state, UnitOff.DEPTH_TEST);
				renderChildren(gl, c3dctx, matrices, noDepthState, fadedOutline, fadedInstantaneous, fadedInstantaneousHelp);

				// Labels are drawn last with the unmodified state, over both passes.
				label.renderNode(gl, c3dctx, matrices, state);
				longestLabel.renderNode(gl, c3dctx, matrices, state);
			}

			private void renderChildren(GL4 gl, C3DContext c3dctx, MatricesStack matrices, IImmutableState state,
				C3DColor outlineColor, C3DColor instantaneousColor, C3DColor instantaneousHelpColor) {
				// The fill colours change per pass; only the dashed connection lines are
				// recoloured, and the longest line keeps its colour.
				areaGeometry.setColors(instantaneousColor, instantaneousHelpColor);
				areaGeometry.renderNode(gl, c3dctx, matrices, state);
				updateChildrenColor(outlineColor);
				longestNode.renderNode(gl, c3dctx, matrices, state);
				connectionNode.renderNode(gl, c3dctx, matrices, state);
				areaLine.setColor(outlineColor);
				areaLine.renderNode(gl, c3dctx, matrices, state);
			}

			private void updateChildrenColor(C3DColor color) {
				for (C3DNode node : connectionNode.getChildren()) {
					((C3DLine) node).setColor(color);
				}
			}

			@Override
			protected void disposeInternal(GL4 gl) {
				areaLine.dispose(gl);
				label.dispose(gl);
				if (areaGeometry != null) {
					areaGeometry.dispose(gl);
				}
			}

			@Override
			public C3DBoundingBox getLocalBoundingBox() {
				return new C3DBoundingBox(areaLine.getVertices());
			}
		}


		/**
		 * Area label whose call-out shrinks as the projected area grows on screen. The factor,
		 * clamped to 0..1, is 1 minus (the smaller of screen width and height of the area's box,
		 * in text widths, minus 3). Example: 3.5 text widths give 0.5 of the goal length; 4 or
		 * more give none.
		 */
		protected static class RepositioningLabel extends C3DMeasurementLabel {
			protected ProjectedAreaLine parentLine;

			protected float goalLineLength = 15.0f;

			public RepositioningLabel(int accuracy, int exponent, ProjectedAreaLine parentLine, FontHandle font) {
				super(accuracy, exponent, font);
				this.parentLine = parentLine;
			}

			@Override
			public void setLineLength(float callOutLineLength) {
				// Only the target length is stored here; the length actually used is set at each
				// render.
				this.goalLineLength = callOutLineLength;
			}

			private void updateLineLength(C3DContext c3dctx) {
				C3DBoundingBox bb = parentLine.getBoundingBox();

				C3DBoundingBox viewportBB = new C3DBoundingBox();
				// Four corners of the bounding box, min, max and two mixed ones, are projected to
				// screen to estimate its size.
				for (Vector3Df cand : new Vector3Df[] { bb.getMin(), bb.getMax(),
					new Vector3Df(bb.getMinX(), bb.getMinY(), bb.getMaxZ()),
					new Vector3Df(bb.getMaxX(), bb.getMinY(), bb.getMinZ()) }) {
					Vector2Df screen = c3dctx.mapToViewport(cand).getScreenPos().getGL();
					viewportBB.add(new Vector3Df(screen.x(), screen.y(), 0));
				}

				float virtWidth = viewportBB.getMaxX() - viewportBB.getMinX();
				float virtHeight = viewportBB.getMaxY() - viewportBB.getMinY();
				float shrinkFac = MathUtilities.clamp(0, 1, 1 - (Math.min(virtWidth / getTextWidth(c3dctx), virtHeight / getTextWidth(c3dctx)) - FACTOR_LABEL_WIDTH));
				super.setLineLength(shrinkFac * goalLineLength);
			}

			@Override
			protected void render(GL4 gl, C3DContext c3dctx, MatricesStack matrices, IImmutableState state) {
				updateLineLength(c3dctx);
				super.render(gl, c3dctx, matrices, state);
			}
		}

		/**
		 * Sets the alpha of each AlphaLineStyle child before rendering, so one shared style is
		 * drawn with a different opacity under each depth setting.
		 */
		protected class DepthNode extends C3DDepthMode {
			protected float alpha;

			public DepthNode(boolean readDepth, boolean writeDepth, DepthFunc func, float alpha) {
				super(readDepth, writeDepth, func);
				this.alpha = alpha;
			}

			@Override
			protected void render(GL4 gl, C3DContext c3dctx, MatricesStack matrices, IImmutableState state) {
				for (C3DNode node : getChildren()) {
					if (node instanceof AlphaLineStyle) {
						((AlphaLineStyle) node).setAlpha(alpha);
					}
				}
				super.render(gl, c3dctx, matrices, c3dctx.getRenderer().setPolygonOffsetOn(state, 0, 0));
			}
		}


		/**
		 * Draws its child lines in falloffs passes, halving the alpha each pass. Widths lag one
		 * pass behind the doubling: with width 3, falloffs 3 and alpha 1, the passes draw at
		 * widths 3, 3, 6 with alphas 0.5, 0.25 and 0.125, and the width is set back to 3
		 * afterward.
		 */
		protected class AlphaLineStyle extends C3DLineStyle {
			protected C3DColor color;

			protected int falloffs;

			public AlphaLineStyle(float width, int falloffs, int depthFactor, int depthPattern, C3DColor color) {
				super(width, depthFactor, depthPattern, WidthMode.ABSOLUTE);
				this.color = color;
				this.falloffs = falloffs;
			}

			public void setAlpha(float alpha) {
				// Replaces the colour with the same colour at the given alpha.
				this.color = new C3DColor(color, alpha);
			}

			@Override
			protected void render(GL4 gl, C3DContext c3dctx, MatricesStack matrices, IImmutableState state) {
				float curWidth = getWidth();
				float width = curWidth;
				float middleOpa = falloffs == 1 ? color.getAlpha() : color.getAlpha() / 2;
				C3DColor middleColor = new C3DColor(color, falloffs == 1 ? color.getAlpha() : color.getAlpha() / 2);
				for (int i = 0; i < falloffs; i += 1) {
					super.preRender(gl, c3dctx, matrices, state);
					for (C3DNode node : getChildren()) {
						if (node instanceof C3DLine) {
							((C3DLine) node).setColor(middleColor);
						}
						if (node instanceof C3DLineMeasure) {
							((C3DLineMeasure) node).setAlpha(middleOpa);
						}
					}
					super.render(gl, c3dctx, matrices, c3dctx.getRenderer().setPolygonOffsetOn(state, 0, 0));
					setWidth(width);
					width *= 2.0f;
					middleOpa /= 2;
					middleColor = new C3DColor(middleColor, middleColor.getAlpha() / 2);
				}
				setWidth(curWidth);
			}
		}
	}


	protected class AddPointOperation extends PointsStoringOperation {
		protected final ToolUtilities.WorldPoint position;
		protected final UIVector p;
		protected boolean doesClose = false;

		public AddPointOperation(UIVector p, ToolUtilities.WorldPoint position) {
			super(I18N.ADD_MEASUREMENT_POINT.value());
			this.position = position;
			this.p = p;
		}

		@Override
		public void dodo() {
			// The full path is stored before the change; after it, only what undo must rebuild is
			// kept.
			oldPoints = line.getVertices();
			oldSnapResults = line.getSnapResults();
			internalDo(true);
			int size = line == null ? 1 : line.size();
			// Closing sets doesClose and keeps the full snapshot.
			if (state == MeasureState.DONE) {
				doesClose = true;
			} else if (oldPoints.length > (size - 1)) {
				Vector3Df[] newPoints = new Vector3Df[oldPoints.length - size];
				SnapResults[] newSnapResults = new SnapResults[newPoints.length];
				for (int i = 0; i < newPoints.length; i += 1) {
					newPoints[i] = oldPoints[size + i - 1];
					newSnapResults[i] = oldSnapResults[size + i - 1];
				}
				oldPoints = newPoints;
				oldSnapResults = newSnapResults;
			} else {
				// A plain append needs no snapshot; undo removes the point before the end.
				oldPoints = null;
				oldSnapResults = null;
				return;
			}
		}

		@Override
		public void redo() {
			internalDo(false);
			addToOperations();
		}

		private void internalDo(boolean finish) {
			// Redo passes the (-1,-1) marker instead of the mouse position, so the move and drag
			// flags are set true. Labels are computed only while the operation is not part of a
			// composite.
			addPoint(finish ? p : UIVector.fromSWT(-1, -1), position, !isComposite);
		}

		@Override
		public void undo() {
			super.undo();
			// After undo, the next release adds a point without any mouse movement.
			resetMoveDrag(UIVector.fromSWT(-1, -1));
			if (doesClose) {
				for (int i = line.size(); i < oldPoints.length; i += 1) {
					line.add(new ToolUtilities.WorldPoint(oldPoints[0], oldSnapResults[0]), !isComposite);
				}
				return;
			} else if (oldPoints == null) {
				assert line != null;
				line.remove(line.size() - 2, !isComposite);
			} else {
				addPointsToLine(!isComposite);
			}
			setupSnapper();
		}

		@Override
		protected void relocateInner(OP op, double deltaX, double deltaY, double deltaZ) {
			super.relocateInner(op, deltaX, deltaY, deltaZ);
			position.point = position.point.sub(new Vector3Df(deltaX, deltaY, deltaZ));
		}

		public boolean doesClose() {
			return doesClose;
		}
	}


	/**
	 * Records a vertex move made by dragging a handle; undo and redo set the vertex directly
	 * through movePoint.
	 */
	protected class EditPointOperation extends ShapeOperation {
		protected final UIVector p;
		protected final int vertexId;
		protected final ToolUtilities.WorldPoint positionBefore;
		protected ToolUtilities.WorldPoint positionAfter;

		public EditPointOperation(UIVector p) {
			super(td.getModel() != null ? td.getModel().getOrigin() : null, I18N.EDIT_MEASUREMENT_POINT.value());
			this.p = p;
			// Read in the constructor because dodo's marker.end clears the pre-drag position.
			vertexId = marker.getActiveVertexId();
			positionBefore = marker.getPosBeforeDrag();
		}

		@Override
		public void dodo() {
			marker.end(p);
			positionAfter = line.get(vertexId);
			c3dctx.renderHost.requestRedraw();
		}

		@Override
		public void redo() {
			marker.movePoint(vertexId, positionAfter);
			c3dctx.renderHost.requestRedraw();
		}

		@Override
		public void undo() {
			marker.movePoint(vertexId, positionBefore);
			c3dctx.renderHost.requestRedraw();
		}

		@Override
		protected void relocateInner(OP op, double deltaX, double deltaY, double deltaZ) {
			positionBefore.point = positionBefore.point.sub(new Vector3Df(deltaX, deltaY, deltaZ));
			if (positionAfter != null) {
				positionAfter.point = positionAfter.point.sub(new Vector3Df(deltaX, deltaY, deltaZ));
			}
		}
	}


	protected abstract class MeasurementRow extends ToolOptionRow {
		private final int exponent;

		public MeasurementRow(String label, int exponent, String name) {
			super(label, name, null);
			this.exponent = exponent;
		}

		@Override
		public IToolOptionRow.Type getType() {
			return IToolOptionRow.Type.VALUE;
		}

		@Override
		public boolean isTextEditable() {
			return false;
		}

		@Override
		public String getStringValue() {
			// Values are shown only for a closed path, where line exists; otherwise the field is
			// empty.
			if (state != MeasureState.DONE) {
				return "";
			}
			ICoordsFormatter dmu = c3dctx.dmu.get();
			// Formatted in the current display unit with ACCURACY decimals; the exponent sets
			// whether the value is a length or an area.
			return dmu.format(ICoordsFormatter.Type.COORD, getValueInternal(), ACCURACY, exponent);
		}

		protected abstract double getValueInternal();
	}


	/**
	 * Undoable operation tracked in the tool's own operation lists until it is
	 * merged into a composite operation.
	 */
	protected abstract class MeasureOperation extends ShapeOperation {
		/**
		 * Set once the operation is merged into a composite; from then on undo and redo no longer
		 * touch the per-measurement lists.
		 */
		boolean isComposite = false;
		/**
		 * The history wrapper returned by perform; used as the key when redo adds and undo removes
		 * entries in operations.
		 */
		IUndoableOperation undoOp;

		/**
		 * Creates a new operation.
		 *
		 * @param name The name title of the new operation.
		 */
		public MeasureOperation(String name) {
			super(td.getModel() != null ? td.getModel().getOrigin() : null, name);
		}

		@Override
		public void redo() {
			// Redo puts the operation back into the current measurement's lists unless it is part
			// of a composite.
			super.redo();
			addToOperations();
		}

		protected void addToOperations() {
			if (!isComposite) {
				operations.add(undoOp);
				srcOperations.add(this);
			}
		}

		@Override
		public void undo() {
			// Undo takes the operation out of the current measurement's lists; the subclasses then
			// restore the geometry.
			removeFromOperations();
		}

		protected void removeFromOperations() {
			if (!isComposite) {
				operations.remove(undoOp);
				srcOperations.remove(this);
			}
		}

		public void setComposite() {
			isComposite = true;
		}

		public void setUndoOp(IUndoableOperation undoOp) {
			this.undoOp = undoOp;
		}
	}
}
