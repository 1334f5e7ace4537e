/*
 * Interactive tool that measures between two picked 3D points and shows the straight diagonal, its
 * vertical and horizontal legs through a corner point, a right-angle marker and three distance
 * labels; the three distances also appear as read-only tool option rows. A MeasureState machine
 * (NONE, START_ONLY, DONE) steers the pointer callbacks move, begin, drag and end. HeightLine owns
 * the scene nodes and labels of one measurement, and EndpointHandler owns two move-snap handles
 * that let the user regrab either endpoint once the measurement is done. Snapping gets ad-hoc
 * guides anchored at whichever point is currently fixed. activate registers the unit callback and
 * handles; deactivate resets and unregisters them.
 */
package com.esri.sketch.tools;

import com.esri.renderer.IRenderer.DepthFunc;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.PrimitiveTypeOverride;
import com.esri.renderer.tools.MatricesStack;
import com.esri.sketch.I18N;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.tools.CESnapper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.adapters.ICoordsFormatter;
import org.corebounce.adapters.MeasurementUnitAdapter;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.ISetCallback;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.attrib.C3DDepthMode;
import org.corebounce.lib3d2.attrib.C3DLineStyle;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.leaf.C3DLineMeasure;
import org.corebounce.lib3d2.leaf.C3DSquare;
import org.corebounce.lib3d2.leaf.C3DText;
import org.corebounce.lib3d2.misc.C3DGLSLProgram;
import org.corebounce.lib3d2.misc.C3DShaderRegistry;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.lib3d2.ui.tools.ToolUtilities;
import org.corebounce.lib3d2.ui.tools.ToolUtilities.WorldPoint;
import org.corebounce.lib3d2.ui3d.IUI3DHandle;
import org.corebounce.lib3d2.ui3d.MoveSnapComponent;
import org.corebounce.lib3d2.ui3d.MoveSnapHandle;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIScalar;
import org.corebounce.ui.hid.UIVector;

public class DistanceElevationMeasureTool extends AbstractMeasureTool {
        /**
         * Screen distance in SWT units that the pointer must exceed from the press point before
         * the gesture counts as moved or dragged.
         */
        protected static final float MIN_DIST = 10f;
        protected static final float P_INNER_DISC = 0.1f;
        protected static final float P_RING_START = 0.9f;
        protected static final int ACCURACY = 2;
        protected static final float P_OPAQUE = 0.75f;
        protected static final float SPHERE_SIZE = 6f;
        protected static final float MOVE_SIZE = 64f;
        /**
         * Squared screen distance compared with distanceSquaredSWT: 9216 is 96 squared, so an
         * endpoint's handles show while the pointer is within 96 SWT units of it.
         */
        protected static final float ARROW_DIST_SQRD = 9216f;
        /**
         * When the shorter leg divided by the longer leg falls below this ratio, both legs are
         * collapsed and their labels hidden, leaving only the diagonal callout.
         */
        protected static final float HIDE_LABEL_RATIO = 0.01f;
        /**
         * Threshold on the squared 2D length of start-to-end; below it the second laser line is
         * cleared instead of placed.
         */
        protected static final float LASER_2_MIN_LEN = 0.001f;
        /**
         * Viewport size of the right-angle marker, turned into a world length at the corner for
         * each frame.
         */
        protected static final float RECT_SIGN_SIZE = 20f;
        /**
         * The marker side may be at most this fraction of the shorter leg; if that is smaller than
         * the marker's render size, the marker is skipped.
         */
        protected static final float MAX_RECT_SIZE = 0.4f;
        /**
         * Ratio of render size to allowed size above which the marker starts fading out.
         */
        protected static final float RECT_FADE_POINT = 0.9f;
        protected static final float LABEL_OPACITY = 0.6f;
        protected static final float LIGHTING_FACTOR = 1.2f;
        protected static final C3DColor TEXT_COLOR = new C3DColor(C3DColor.WHITE, LABEL_OPACITY);
        protected static final C3DColor BG_COLOR = new C3DColor(C3DColor.BLACK, LABEL_OPACITY);
        protected static final C3DColor CALLOUT_COLOR = BG_COLOR;
        /**
         * Callout line length for every label, converted to GL units in prepareText.
         */
        protected static final UIScalar CALLOUT_LENGTH = UIScalar.fromSWT(25);

        /**
         * Shared id for the three distance rows inserted by getToolOptions.
         */
        public static final String DISTANCE_VALUE_TOOL_OPTION_ID = "distanceValue";

        /**
         * Refires the tool options when the measurement unit changes, so the rows reformat their
         * values; registered in activate and removed in deactivate.
         */
        ISetCallback setCallback = new ISetCallback() {
                public void set(AbstractAdapter<?> adapter, Object oldValue, Object newValue) {
                        fireToolOptionsChanged();
                }
        };
        /**
         * Set during START_ONLY once the pointer has moved farther than MIN_DIST from screenStart;
         * end only fixes the endpoint when this or dragged is set.
         */
        private boolean moved = false;
        private boolean dragged = false;
        /**
         * True between a press on an endpoint handle and the matching end or cancel; also picks
         * the snap anchor in setupSnapper.
         */
        private boolean draggingHandle = false;
        /**
         * Screen position of the press that started the current measurement.
         */
        private UIVector screenStart;
        /**
         * Null until the first measurement begins; a new HeightLine replaces it for each new
         * measurement.
         */
        private HeightLine dragLine;
        protected final EndpointHandler endHandler;
        private MeasureState state = MeasureState.NONE;

        public DistanceElevationMeasureTool() {
                super();
                initSnapTargets();
                endHandler = new EndpointHandler();
        }

        /**
         * Rebuilds the snapper's ad-hoc guide features around the point that stays fixed while
         * another point is being placed.
         */
        protected void setupSnapper() {
                if (!attachedToValidView()) {
                        return;
                }

                List adHocParams = new LinkedList<>();
                WorldPoint adHocPoint = new WorldPoint(null, null);
                // While only the start exists the anchor is the start; while a handle is dragged
                // it is the other, non-dragged endpoint.
                if (state == MeasureState.START_ONLY || draggingHandle) {
                        adHocPoint = draggingHandle ? endHandler.getInactiveHandlePosition() : dragLine.getStart();
                        CESnapper.addProjectionOnLineFeature(adHocParams, adHocPoint.point);
                        if (adHocPoint.snapResults != null)
                                CESnapper.addStartLinePerpendicular(adHocParams, adHocPoint.snapResults.getFirstSnapResult());
                }
                // With no anchor, adHocParams stays empty and the point passed is null.
                getSnapper().createFeaturesOfAdHocGuides(adHocParams, adHocPoint.point, c3dctx);

                getSnapper().setSnapFeatures(adHocParams);
        }

        @Override
        public boolean move(UIVector screenPos) {
                super.move(screenPos);

                // Position that the laser line should follow; stays null when nothing is picked.
                Vector3Df actualPos = null;
                switch (state) {
                case DONE:
                        // Updates handle visibility and hover, then takes the hovered handle's
                        // position if any.
                        endHandler.move(screenPos);
                        actualPos = endHandler.getActiveHandlePosition();
                        // fall through: use the picked world point when no handle is active
                case NONE:
                        // Reached from DONE with no handle under the pointer, or directly in NONE:
                        // the plain picked world point is used.
                        if (actualPos == null) {
                                actualPos = ToolUtilities.checkedScreenToWorldPoint(td, c3dctx, screenPos, snapTargets);
                        }
                        break;
                case START_ONLY:
                        // Recomputed on each call, so moving back within 10 units clears the flag
                        // again; e.g. 15 units away gives true, 8 gives false.
                        moved = screenStart.distanceSWT(screenPos) > MIN_DIST;
                        WorldPoint dragPos = ToolUtilities.checkedScreenToWorldPointWithSnap(td, c3dctx, screenPos,
                                        snapTargets);
                        // A null pick is passed through; HeightLine.setEnd then collapses the end
                        // onto the start.
                        dragLine.setEnd(dragPos);
                        actualPos = dragPos != null ? dragPos.point : null;
                        redrawScene(td);
                        break;
                }
                updateLaserLine(actualPos);
                // The handle cursor shows whenever some endpoint handle is hovered.
                td.setToolCursor(endHandler.lastHandle != null ? ToolCursor.HANDLE : ToolCursor.MEASURE_DIST);
                return true;
        }

        /**
         * Moves a grabbed handle if there is one, otherwise behaves like a plain move.
         */
        @Override
        public void drag(UIVector screenPos) {
                super.drag(screenPos);
                if (state == MeasureState.START_ONLY) {
                        dragged = screenStart.distanceSWT(screenPos) > MIN_DIST;
                }
                // EndpointHandler.drag returns false when no handle drag is in progress (no
                // hovered handle or no saved position), so the rubber-band end follows the
                // pointer.
                if (!endHandler.drag(screenPos, dragLine)) {
                        move(screenPos);
                } else {
                        assert (draggingHandle == true);
                        updateLaserLine(endHandler.getActiveHandlePosition());
                }
        }

        /**
         * Starts a handle drag or a new measurement; a press during START_ONLY does nothing, so a
         * click, a move and a second click also complete a measurement.
         */
        @Override
        public boolean begin(UIVector screenPos) {
                super.begin(screenPos);
                // The endpoint of a pending measurement is fixed in end, not here.
                if (state == MeasureState.START_ONLY)
                        return true;
                // A hovered handle takes precedence over starting a new measurement at the pressed
                // point.
                if (endHandler.begin(screenPos, dragLine)) {
                        draggingHandle = true;
                        setupSnapper();
                        return true;
                }
                WorldPoint dragPos = ToolUtilities.checkedScreenToWorldPointWithSnap(td, c3dctx, screenPos, snapTargets);
                // A press that picks no world point is ignored.
                if (dragPos != null && dragPos.point != null)
                        beginInternal(screenPos, dragPos);
                return true;
        }

        /**
         * Starts a new measurement at dragPos; only NONE and DONE start one, and DONE falls
         * through to NONE after tearing down the previous line.
         */
        private void beginInternal(UIVector screenPos, WorldPoint dragPos) {
                switch (state) {
                case DONE:
                        // The old line leaves the scene and both handles are cleared before a new
                        // line replaces it.
                        dragLine.endRender();
                        endHandler.setStartPosition(null, false);
                        endHandler.setEndPosition(null, false);
                case NONE:
                        screenStart = screenPos;
                        // Start and end begin at the same point; the fill colour is the
                        // measurement colour at half alpha.
                        dragLine = new HeightLine(dragPos, dragPos, c3dctx.measurementColor,
                                        new C3DColor(c3dctx.measurementColor, 0.5f));
                        endHandler.setStartPosition(dragPos.point, false);

                        state = MeasureState.START_ONLY;
                        setLaserLineFactor(1);
                        moved = false;
                        dragged = false;
                        dragLine.startRender(td);
                        // Runs after state becomes START_ONLY so the guides anchor on the new
                        // start.
                        setupSnapper();
                }
        }

        @Override
        public void end(UIVector screenPos) {
                // Finishes a handle drag or, after a real move or drag, fixes the end point.
                super.end(screenPos);

                // Completes any handle drag first; this does nothing unless a handle drag is in
                // progress.
                endHandler.end(screenPos);
                // A press and release without movement keeps START_ONLY, so the endpoint is picked
                // by a later click.
                if (moved || dragged) {
                        switch (state) {
                        case START_ONLY:
                                WorldPoint dragPos = ToolUtilities.checkedScreenToWorldPointWithSnap(td, c3dctx, screenPos,
                                                snapTargets);
                                if (dragPos != null && dragPos.point != null) {
                                        setEndpoint(dragPos, false);
                                        // Refreshes handle visibility and hover for the new end
                                        // point right under the pointer.
                                        endHandler.move(screenPos);
                                }
                                break;
                        }
                }
                // Cleared before setupSnapper so the guides no longer anchor on the other
                // endpoint.
                draggingHandle = false;
                setupSnapper();
                redrawScene(td);
        }

        @Override
        public void cancel() {
                draggingHandle = false;
                // An active handle drag is rolled back to where it started; otherwise the whole
                // measurement is discarded.
                if (!endHandler.cancel(dragLine)) {
                        reset();
                }
                super.cancel();
        }

        /**
         * Turns a START_ONLY measurement into DONE with the given end, greys the laser line and
         * shows the end handle with arrows.
         */
        protected void setEndpoint(WorldPoint dragPos, boolean verify) {
                assert (state == MeasureState.START_ONLY);
                state = MeasureState.DONE;
                if (getLaserLineUnit() != null)
                        getLaserLineUnit().setLaserLineFactor(LASER_LINE_INACTIVE);
                dragLine.setEnd(dragPos);
                endHandler.setEndPosition(dragPos.point, true);
                td.setToolCursor(ToolCursor.HANDLE);
        }

        @Override
        public void activate() {
                // Registers for unit changes and attaches both handle components to the UI root
                // with handles hidden.
                super.activate();
                MeasurementUnitAdapter.addSetCallback(setCallback, false);
                endHandler.activate();
        }

        @Override
        public void deactivate() {
                super.deactivate();
                // Reset runs before the handles are deactivated so the line is removed while the
                // tool is still attached.
                reset();
                endHandler.deactivate();
                MeasurementUnitAdapter.removeSetCallback(setCallback);
        }

        /**
         * Removes any measurement and returns to NONE; the rows then show zero.
         */
        protected void reset() {
                // Only START_ONLY and DONE have a rendered dragLine; in NONE it can still be null.
                switch (state) {
                case START_ONLY:
                case DONE:
                        dragLine.endRender();
                default:
                        break;
                }
                endHandler.reset();
                state = MeasureState.NONE;
                setLaserLineFactor(LASER_LINE_INACTIVE);
                redrawScene(td);
                fireToolOptionsChanged();
                draggingHandle = false;
        }

        /**
         * Inserts the diagonal, horizontal and vertical rows at indices 2, 3 and 4, so the
         * inherited list must already hold at least two rows.
         */
        @Override
        public List<IToolOptionRow> getToolOptions() {
                List<IToolOptionRow> rows = super.getToolOptions();
                rows.add(2, new DistanceRow(I18N.DIAGONAL_DISTANCE.value()) {
                        public
                        double getValueInternal() {
                                // Read when the row is formatted, so it reflects the current label
                                // value.
                                return dragLine.diagText.value;
                        }
                });
                rows.add(3, new DistanceRow(I18N.HORIZONTAL_DISTANCE.value()) {
                        public
                        double getValueInternal() {
                                return dragLine.horiText.value;
                        }
                });
                rows.add(4, new DistanceRow(I18N.VERTICAL_DISTANCE.value()) {
                        public
                        double getValueInternal() {
                                return dragLine.vertText.value;
                        }
                });

                return rows;
        }

        /**
         * Read-only value row whose number comes from a subclass and is formatted with the current
         * display unit.
         */
        abstract protected class DistanceRow extends ToolOptionRow {
                public DistanceRow(String name) {
                        super(name, DISTANCE_VALUE_TOOL_OPTION_ID, null);
                }

                public IToolOptionRow.Type getType() {
                        return IToolOptionRow.Type.VALUE;
                }

                public String getStringValue() {
                        // In NONE the value is forced to 0, so getValueInternal and dragLine are
                        // not touched before a measurement exists.
                        double value = state == MeasureState.NONE ? 0.0d : getValueInternal();
                        return c3dctx.dmu.get().format(ICoordsFormatter.Type.COORD, value, ACCURACY);
                }

                abstract protected double getValueInternal();

                public boolean isTextEditable() {
                        return false;
                }
        }

        /**
         * Line measure whose unit factor follows the current display unit on each frame.
         */
        static protected class SizedLineMeasure extends C3DLineMeasure {
                public SizedLineMeasure() {
                        super();
                }

                public SizedLineMeasure(C3DColor startColor, C3DColor endColor, C3DColor baseColor) {
                        super(startColor, endColor, baseColor);
                }

                @Override
                protected void render(GL4 gl, C3DContext ctx, MatricesStack mst, IImmutableState renderState) {
                        // Reciprocal of the unit's metres factor; a unit of 0.3048 m gives about
                        // 3.28. Recomputed per render so a unit switch shows at once.
                        unitFactor = (float) (1 / ctx.dmu.get().getToMeter());
                        super.render(gl, ctx, mst, renderState);
                }
        }

        /**
         * Right-angle marker drawn at the corner, sized and faded from the leg lengths.
         */
        static protected class OrthoRect extends C3DSquare {
                /**
                 * Index 0 is the lower point below the corner, 1 is the upper point level with the
                 * corner, 2 is the corner itself.
                 */
                Vector3Df[] srcPoints = new Vector3Df[3];
                C3DColor srcColor;

                @Override
                public void setColor(C3DColor color) {
                        super.setColor(color);
                        // Keeps the requested colour because render overwrites the superclass
                        // colour when fading.
                        srcColor = color;
                }

                public void set(int idx, Vector3Df val) {
                        assert (idx >= 0 && idx < 3);
                        srcPoints[idx] = val;
                }

                @Override
                protected void render(GL4 gl, C3DContext ctx, MatricesStack mst, IImmutableState renderState) {
                        // Nothing is drawn until all three points have been set.
                        if (srcPoints[2] == null)
                                return;
                        Vector3Df base = srcPoints[0];
                        Vector3Df diag = srcPoints[1];
                        Vector3Df axis = srcPoints[2];

                        // compute render scale
                        float renderScale = ctx.mapViewportToRenderScale(axis, RECT_SIGN_SIZE);

                        // horizontalLeg runs from the upper point to the corner; diff is the
                        // vertical leg, non-negative because the corner lies at the upper point's
                        // height.
                        float horizontalLeg = diag.distance(axis);
                        float diff = axis.y() - base.y();
                        // E.g. legs of 10 and 4 give 0.4 times 4 = 1.6; with a render scale of 2
                        // the marker is skipped.
                        float rectSize = MAX_RECT_SIZE * Math.min(horizontalLeg, Math.abs(diff));
                        if (rectSize < renderScale)
                                return;
                        // Ratio 0.95 scales alpha by (1 - 0.95) / 0.1 = 0.5; at 1 alpha reaches 0;
                        // at or below 0.9 the full colour is used.
                        float fadeSize = renderScale / rectSize;
                        if (fadeSize > RECT_FADE_POINT)
                                super.setColor(new C3DColor(srcColor, srcColor.getAlpha()
                                                * (-fadeSize + 1f) / (1f - RECT_FADE_POINT)));
                        else
                                super.setColor(srcColor);

                        // vX runs from the corner down toward the lower point, and vY runs from
                        // the corner toward the upper point, each one render scale long.
                        float rectDir = Math.signum(diff);
                        Vector3Df vX = new Vector3Df(0, -rectDir * renderScale, 0);
                        Vector3Df vY = diag.sub(axis).normalize().mul(renderScale);
                        C3DGLSLProgram prog = C3DShaderRegistry.getGLSLProgram(ctx.renderHost, "tv3dSimple");
                        IImmutableState predraw = ctx.getRenderer().setProgram(renderState, prog);
                        IImmutableState draw = ctx.getRenderer().setPrimitiveTypeOverride(predraw,
                                        PrimitiveTypeOverride.DEFAULT);

                        // right-angle marker at the corner point
                        float[][] points = new float[4][3];
                        axis.toArray(points[0], 0);
                        axis.add(vY).toArray(points[1], 0);
                        axis.add(vY).add(vX).toArray(points[2], 0);
                        axis.add(vX).toArray(points[3], 0);
                        setPoints(points);
                        super.render(gl, ctx, mst, draw);
                }
        }

        static enum MeasureState {
                NONE, START_ONLY, DONE;
        }

        static enum Endpoint {
                START, END;
        }

        /**
         * Scene nodes, labels and snap data for one measurement triangle of start, end and corner.
         */
        protected class HeightLine {
                /**
                 * Labels hang under a depth mode using ALWAYS, so they draw over geometry.
                 */
                protected final C3DINode textNode = new C3DDepthMode(true, true, DepthFunc.ALWAYS);
                /**
                 * root holds the labels plus the two depth passes added by prepareLine;
                 * startRender and endRender add and remove it as a whole.
                 */
                protected final C3DINode root = new C3DINode("root", new C3DNode[] { textNode });
                protected final SizedLineMeasure diagLine = new SizedLineMeasure();
                protected final C3DLine axisLine = new C3DLine(C3DColor.TRANSPARENT, false);
                protected final OrthoRect rectLine = new OrthoRect();
                /**
                 * Objects registered with and updated in the context through startRender,
                 * updateLaserLines and endRender.
                 */
                protected final ArrayList<IC3DObject> diagList = new ArrayList<IC3DObject>();
                /**
                 * Index 0 holds the start's snap results and index 1 the end's, matching
                 * diagLine's point order.
                 */
                protected final ArrayList<SnapResults> lineSnaps = new ArrayList<>();
                protected final C3DMeasurementLabel diagText = new C3DMeasurementLabel(ACCURACY, 1, C3DText
                                .getFont(C3DText.Size.LARGE), C3DColor.BLACK);
                protected final C3DMeasurementLabel horiText = new C3DMeasurementLabel(ACCURACY, 1, C3DText
                                .getFont(C3DText.Size.NORMAL), C3DColor.BLACK);
                protected final C3DMeasurementLabel vertText = new C3DMeasurementLabel(ACCURACY, 1, C3DText
                                .getFont(C3DText.Size.NORMAL), C3DColor.BLACK);
                protected final C3DColor fillColor;
                protected final C3DColor occlColor;
                protected final C3DColor visiColor;
                protected final C3DColor occlColorSphere;
                protected final C3DColor visiColorSphere;

                public HeightLine(WorldPoint start, WorldPoint end, C3DColor lineColor, C3DColor fillColor) {
                        // The corner is taken from start and end; at construction both are the
                        // same point, so it equals start.
                        Vector3Df corner = new Vector3Df(start.point.x(), end.point.y(), start.point.z());
                        this.fillColor = fillColor;
                        // With the half-alpha fill from beginInternal: colorOpacity 0.5,
                        // occlSphereOpacity 0.375, occlColor alpha 0.375 / 0.875 ≈ 0.43, visiColor
                        // alpha 0.5 × 0.25 = 0.125.
                        float colorOpacity = 1f - fillColor.getAlpha();
                        float occlSphereOpacity = (1f - colorOpacity) * P_OPAQUE;
                        this.occlColor = new C3DColor(fillColor, occlSphereOpacity
                                        / (colorOpacity + occlSphereOpacity));
                        this.visiColor = new C3DColor(fillColor, (1f - colorOpacity) * (1f - P_OPAQUE));
                        occlColorSphere = new C3DColor(fillColor, 1f);
                        visiColorSphere = new C3DColor(fillColor, 0.10f);
                        prepareLine(start, end, corner, lineColor);
                        prepareText(diagText, textNode);
                        prepareText(horiText, textNode);
                        prepareText(vertText, textNode);
                }

                private void prepareLine(WorldPoint start, WorldPoint end, Vector3Df axis, C3DColor lineColor) {
                        diagLine.set(start.point, end.point, 1);
                        diagLine.setWidth(12);
                        // The axis polyline runs end, corner, start, which draws both legs as one
                        // strip.
                        axisLine.add(end.point);
                        axisLine.add(axis);
                        axisLine.add(start.point);
                        axisLine.setUnit(((C3DScene) c3dctx.getRenderCore()).getSceneGraphUnit());
                        diagList.add(diagLine);

                        lineSnaps.clear();
                        lineSnaps.add(start.snapResults);
                        lineSnaps.add(end.snapResults);
                        diagLine.setColor(C3DColor.WHITE, lineColor, lineColor);
                        axisLine.setColor(lineColor);
                        rectLine.setColor(new C3DColor(lineColor, 0.15f));

                        // depth1 tests LEQUAL at full alpha for the visible parts; depth2 uses
                        // ALWAYS at 0.4 alpha, so hidden parts show faintly. depth2 is added
                        // first, so this see-through pass draws first.
                        DepthNode depth1 = new DepthNode(true, true, DepthFunc.LEQUAL, 1f);
                        DepthNode depth2 = new DepthNode(true, false, DepthFunc.ALWAYS, 0.4f);
                        root.add(depth2);
                        root.add(depth1);

                        // lineStyle1 (width 3, one pass, white) draws the diagonal; lineStyle2
                        // (width 2, three passes, fill colour) draws the legs and the marker.
                        AlphaLineStyle lineStyle1 = new AlphaLineStyle(3, 1, 1, 0xFF00, C3DColor.WHITE);
                        AlphaLineStyle lineStyle2 = new AlphaLineStyle(2, 3, 1, 0xFFFF, fillColor);

                        // Each style node sits under both depth nodes, so the same geometry is
                        // drawn once per depth pass.
                        depth1.add(lineStyle1);
                        depth2.add(lineStyle1);
                        depth1.add(lineStyle2);
                        depth2.add(lineStyle2);
                        lineStyle1.add(diagLine);
                        lineStyle2.add(axisLine);
                        lineStyle2.add(rectLine);
                }

                private void prepareText(C3DMeasurementLabel text, C3DINode node) {
                        text.setBackground(true, BG_COLOR);
                        if (text == diagText) {
                                text.setFont(C3DText.getFont(C3DText.Size.LARGE));
                        } else {
                                text.setFont(C3DText.getFont(C3DText.Size.NORMAL));
                        }
                        text.setColor(TEXT_COLOR);
                        text.setLineLength(CALLOUT_LENGTH.getGL());
                        node.add(text);
                }

                public WorldPoint getStart() {
                        // Pairs diagLine point 0 with the start's snap results.
                        return new WorldPoint(new Vector3Df(diagLine.get(0)), lineSnaps.get(0));
                }

                public WorldPoint getEnd() {
                        return new WorldPoint(new Vector3Df(diagLine.get(1)), lineSnaps.get(1));
                }

                /**
                 * Returns the corner at the higher point's height, directly above the lower point:
                 * origin (0,0,0) and dest (3,4,0) give (0,4,0), and swapping them also gives
                 * (0,4,0). Equal heights give dest.
                 */
                private Vector3Df getOtherPoint(Vector3Df origin, Vector3Df dest) {
                        return dest.y() > origin.y() ? new Vector3Df(origin.x(), dest.y(), origin.z()) : new Vector3Df(
                                        dest.x(), origin.y(), dest.z());
                }

                public void setStart(WorldPoint start) {
                        assert (start != null);
                        WorldPoint end = getEnd();
                        updateValues(start, end, getOtherPoint(start.point, end.point));
                }

                public void setEnd(WorldPoint end) {
                        // A missing end collapses the line onto its own start, giving zero-length
                        // legs and diagonal.
                        if (end == null || end.point == null) {
                                setEnd(getStart());
                                return;
                        }
                        WorldPoint start = getStart();
                        updateValues(start, end, getOtherPoint(start.point, end.point));
                }

                /**
                 * Applies new endpoints and corner to geometry, labels and laser lines, then
                 * refreshes the rows.
                 */
                protected void updateValues(WorldPoint start, WorldPoint end, Vector3Df axis) {
                        float startDist = axis.distance(start.point);
                        float endDist = axis.distance(end.point);
                        boolean callOutOnly = false;
                        // E.g. legs 10 and 0.05 give 0.005 < 0.01, so the legs collapse; with both
                        // legs zero callOutOnly stays false.
                        if (startDist > 0 || endDist > 0) {
                                if (startDist > endDist)
                                        callOutOnly = endDist / startDist < HIDE_LABEL_RATIO;
                                else
                                        callOutOnly = startDist / endDist < HIDE_LABEL_RATIO;
                        }
                        updateLine(start, end, axis, callOutOnly);
                        updateText(start.point, end.point, axis, !callOutOnly);
                        updateLaserLines(start.point, end.point, axis);
                        fireToolOptionsChanged();
                }

                /**
                 * Places the second laser line in the vertical plane through start and end, or
                 * clears it when the two are nearly on one vertical.
                 */
                protected void updateLaserLines(Vector3Df start, Vector3Df end, Vector3Df axis) {
                        Vector3Df baseVector = end.sub(start);
                        if (baseVector.lengthSquared2d(ACCURACY) > LASER_2_MIN_LEN) {
                                // Y crossed with the start-to-end vector is the horizontal normal
                                // of that vertical plane; lineValue is the plane's offset along
                                // it.
                                Vector3Df lineVector = Vector3Df.Y.cross(baseVector).normalize();
                                float lineValue = start.dot(lineVector);
                                Vector3Df center = start.add(end.sub(start).mul(0.5f));
                                // Half the 2D start-to-end length, measured from the midpoint
                                // center.
                                float dimension = end.sub(start).length2d(ACCURACY) / 2;
                                if (getLaserLineUnit() != null)
                                        getLaserLineUnit().setLaserLine2(c3dctx, lineVector, lineValue, center, dimension);
                        } else {
                                if (getLaserLineUnit() != null)
                                        getLaserLineUnit().setLaserLine2(c3dctx, null, -1, null, -1);
                        }
                        c3dctx.updateObjects(diagList);
                }

                protected void updateLine(WorldPoint start, WorldPoint end, Vector3Df axis, boolean callOutOnly) {
                        diagLine.set(start.point, end.point, 1);
                        lineSnaps.set(0, start.snapResults);
                        lineSnaps.set(1, end.snapResults);
                        // Collapsing all three axis vertices to the origin hides the legs without
                        // removing the node.
                        if (callOutOnly) {
                                axisLine.set(0, Vector3Df.ZERO);
                                axisLine.set(1, Vector3Df.ZERO);
                                axisLine.set(2, Vector3Df.ZERO);
                        } else {
                                axisLine.set(0, end.point);
                                axisLine.set(1, axis);
                                axisLine.set(2, start.point);
                        }
                        // The corner shares y with end only when end is the higher point (or
                        // level); that point then becomes the marker's upper point, and the other
                        // becomes the point below the corner.
                        if (end.point.y() == axis.y())
                                updateRectLine(start.point, end.point, axis);
                        else
                                updateRectLine(end.point, start.point, axis);
                }

                protected void updateRectLine(Vector3Df start, Vector3Df end, Vector3Df axis) {
                        rectLine.set(0, start);
                        rectLine.set(1, end);
                        rectLine.set(2, axis);
                }

                protected void updateText(Vector3Df start, Vector3Df end, Vector3Df axis, boolean updateLines) {
                        // upper holds the point with the smaller y, which lies directly below the
                        // corner, so vertText gets the vertical leg; lower is the higher point
                        // beside the corner, so horiText gets the horizontal leg.
                        boolean startIsUpper = start.y() < end.y();
                        Vector3Df upper = startIsUpper ? start : end;
                        Vector3Df lower = startIsUpper ? end : start;
                        updateDistText(upper, axis, lower, vertText, updateLines);
                        updateDistText(lower, axis, upper, horiText, updateLines);
                        // The diagonal label always shows; the leg labels hide when the legs are
                        // collapsed.
                        updateDistText(start, end, axis, diagText, true);
                }

                /**
                 * The value is set even when hidden, so the rows still read the leg lengths. axis
                 * here is the triangle's third vertex.
                 */
                protected void updateDistText(Vector3Df start, Vector3Df end, Vector3Df axis, C3DMeasurementLabel text,
                                boolean updateLine) {
                        text.setValue(start.distance(end));
                        if (!updateLine) {
                                text.setHidden();
                                return;
                        }
                        // The label sits at the segment midpoint, aligned with the segment.
                        Vector3Df length = start.add(end).mul(0.5f);
                        Vector3Df normal = end.sub(start).normalize();
                        // The double cross product keeps the part of midpoint-minus-third-vertex
                        // that is perpendicular to the segment, so the label's up side faces away
                        // from the triangle.
                        Vector3Df upVector = normal.cross(length.sub(axis).normalize()).cross(normal).normalize();
                        text.setPosition(length, normal, upVector, false);
                }

                public void startRender(AbstractToolDispatcher<? extends CEModel> dispatcher) {
                        dispatcher.getUIRoot().addRenderNode(root);
                        c3dctx.addObjects(diagList);
                }

                /**
                 * Reverses startRender and also clears the laser line.
                 */
                public void endRender() {
                        td.getUIRoot().removeRenderNode(root);
                        if (getLaserLineUnit() != null)
                                getLaserLineUnit().setLaserLine(c3dctx, null, 0, null, 0, null, -1);
                        c3dctx.removeObjects(diagList);
                }

                /**
                 * Line style that draws its children several times, halving alpha each pass for a
                 * soft falloff.
                 */
                protected class AlphaLineStyle extends C3DLineStyle {
                        protected C3DColor color;
                        protected int falloffs;

                        public AlphaLineStyle(float width, int falloffs, int factor, int pattern, C3DColor col) {
                                super(width, factor, pattern, WidthMode.ABSOLUTE);
                                this.color = col;
                                this.falloffs = falloffs;
                        }

                        /**
                         * Replaces the colour with the same colour at the given alpha; DepthNode
                         * calls it before each render because the style is shared by both depth
                         * passes.
                         */
                        public void setAlpha(float alpha) {
                                this.color = new C3DColor(color, alpha);
                        }

                        @Override
                        protected void render(GL4 gl, C3DContext ctx, MatricesStack mst, IImmutableState renderState) {
                                float origWidth = getWidth();
                                float width = origWidth;
                                // With one pass the full alpha is used; with more, the first pass
                                // starts at half alpha.
                                float alpha = falloffs == 1 ? color.getAlpha() : color.getAlpha()/2;
                                C3DColor lighterColor = new C3DColor(color.lighter(LIGHTING_FACTOR),
                                                falloffs == 1 ? color.getAlpha() : color.getAlpha()/2);
                                // Trace for lineStyle2 at alpha 1: passes draw at widths 2, 2, 4
                                // with alpha 0.5, 0.25, 0.125, because each pass uses the width
                                // set before it.
                                for (int i = 0; i < falloffs; ++i) {
                                        for (C3DNode node : getChildren()) {
                                                // Plain lines get the lightened colour; line
                                                // measures only get their alpha changed.
                                                if (node instanceof C3DLine) {
                                                        ((C3DLine) node).setColor(lighterColor);
                                                } else if (node instanceof C3DLineMeasure) {
                                                        ((C3DLineMeasure) node).setAlpha(alpha);
                                                }
                                        }
                                        super.render(gl, ctx, mst, renderState);
                                        setWidth(width);
                                        width *= 2;
                                        alpha /= 2;
                                        lighterColor = new C3DColor(lighterColor, lighterColor.getAlpha() / 2);
                                }
                                // Restores the configured width so the next frame starts from it
                                // again.
                                setWidth(origWidth);
                        }

                }

                /**
                 * Depth pass that pushes its alpha into the line styles below it before rendering
                 * them with polygon offset enabled at zero.
                 */
                protected class DepthNode extends C3DDepthMode {
                        protected float alpha;

                        public DepthNode(boolean b, boolean c, DepthFunc always, float alpha) {
                                super(b, c, always);
                                this.alpha = alpha;
                        }

                        @Override
                        protected void render(GL4 gl, C3DContext ctx, MatricesStack mst, IImmutableState renderState) {
                                for (C3DNode child : getChildren()) {
                                        if (child instanceof AlphaLineStyle) {
                                                ((AlphaLineStyle) child).setAlpha(alpha);
                                        }
                                }
                                super.render(gl, ctx, mst, ctx.getRenderer().setPolygonOffsetOn(renderState, 0f, 0f));
                        }

                }
        }

        /**
         * Tracks hover and dragging of the two endpoint handles; posBeforeDrag is non-null only
         * from a handle press until its end or cancel.
         */
        protected class EndpointHandler {
                protected WorldPoint posBeforeDrag = null;
                protected final MoveSnapComponent moveToolStart;
                protected final MoveSnapComponent moveToolEnd;
                protected
                MoveSnapHandle lastHandle;
                /**
                 * Which endpoint the hovered handle belongs to; kept in step with lastHandle.
                 */
                protected Endpoint lastHandleEndpoint = null;

                public EndpointHandler() {
                        moveToolStart = new MoveSnapComponent(snapTargets);
                        moveToolEnd = new MoveSnapComponent(snapTargets);
                }

                public void setStartPosition(Vector3Df pos, boolean showArrows) {
                        moveToolStart.setPosition(pos, showArrows);
                        // A null position also hides the arrows so no handle is left on screen.
                        if (pos == null)
                                moveToolStart.setHandlesVisible(false);
                }

                public void setEndPosition(Vector3Df pos, boolean showArrows) {
                        moveToolEnd.setPosition(pos, showArrows);
                        if (pos == null)
                                moveToolEnd.setHandlesVisible(false);
                }

                protected void setComponentVisibility(MoveSnapComponent moveTool, UIVector screenPos) {
                        UIVector vec = moveTool.getPosition() == null ? null : c3dctx.mapToViewport(
                                        moveTool.getPosition()).getScreenPos();
                        // E.g. 80 units away gives 6400 < 9216, so the arrows show; 100 units
                        // gives 10000, so they hide. An unset position always hides them.
                        if (vec != null && vec.distanceSquaredSWT(screenPos) < ARROW_DIST_SQRD) {
                                moveTool.setHandlesVisible(true);
                        } else {
                                moveTool.setHandlesVisible(false);
                        }
                }

                public void move(UIVector screenPos) {
                        setComponentVisibility(moveToolStart, screenPos);
                        setComponentVisibility(moveToolEnd, screenPos);
                        updateLastHandle(screenPos);
                }

                /**
                 * Moves the selection highlight to whichever handle is now under the pointer,
                 * clearing it when none is.
                 */
                protected void updateLastHandle(UIVector screenPos) {
                        IUI3DHandle selHandle = getActiveHandle(screenPos);
                        if (lastHandle != null && selHandle != lastHandle) {
                                lastHandle.setSelected(c3dctx, td, false);
                                lastHandle = null;
                                lastHandleEndpoint = null;
                        }
                        if (selHandle != null && selHandle != lastHandle) {
                                lastHandle = (MoveSnapHandle) selHandle;
                                // The endpoint is chosen by which component owns the handle.
                                lastHandleEndpoint = moveToolStart.hasHandle(lastHandle) ? Endpoint.START : Endpoint.END;
                                lastHandle.setSelected(c3dctx, td, true);
                        }
                }

                protected IUI3DHandle getActiveHandle(UIVector screenPos) {
                        IUI3DHandle handle1 = moveToolStart.pickHandle(c3dctx, td, screenPos);
                        IUI3DHandle handle2 = moveToolEnd.pickHandle(c3dctx, td, screenPos);
                        // When both components hit, the handle with the smaller intersection
                        // distance wins.
                        if (handle1 != null && handle2 != null) {
                                float dist1 = handle1.intersects(c3dctx, td, screenPos, Float.MAX_VALUE);
                                float dist2 = handle2.intersects(c3dctx, td, screenPos, Float.MAX_VALUE);
                                return dist1 < dist2 ? handle1 : handle2;
                        }
                        return handle1 != null ? handle1 : handle2;
                }

                /**
                 * Starts dragging the hovered handle; returns false when none is hovered.
                 */
                public boolean begin(UIVector screenPos, HeightLine line) {
                        if (lastHandle == null) {
                                return false;
                        }

                        // The position is saved only if none is saved yet, so cancel restores the
                        // point from before the first press.
                        if (posBeforeDrag == null) {
                                posBeforeDrag = lastHandleEndpoint == Endpoint.START ? line.getStart() : line.getEnd();
                        }
                        lastHandle.begin(c3dctx, td, screenPos);
                        td.setToolCursor(ToolCursor.NONE);
                        return true;
                }

                public boolean drag(UIVector screenPos, HeightLine line) {
                        if (lastHandle == null || posBeforeDrag == null)
                                return false;

                        // The handle gets the endpoint's current world point and returns the new,
                        // possibly snapped one.
                        WorldPoint curPos = lastHandleEndpoint == Endpoint.START ? line.getStart() : line.getEnd();
                        curPos = lastHandle.drag(c3dctx, td, screenPos, curPos);
                        updatePosition(line, curPos, false);
                        td.setToolCursor(ToolCursor.NONE);
                        return true;
                }

                /**
                 * Moves the chosen endpoint of the line and its handle together; showArrows also
                 * forces that handle's arrows visible.
                 */
                protected void updatePosition(HeightLine line, WorldPoint curPos, boolean showArrows) {
                        if (lastHandleEndpoint == Endpoint.START) {
                                line.setStart(curPos);
                                setStartPosition(curPos.point, showArrows);
                                if (showArrows)
                                        moveToolStart.setHandlesVisible(true);
                        } else {
                                line.setEnd(curPos);
                                setEndPosition(curPos.point, showArrows);
                                if (showArrows)
                                        moveToolEnd.setHandlesVisible(true);
                        }
                }

                public void end(UIVector screenPos) {
                        if (lastHandle == null || posBeforeDrag == null)
                                return;

                        // Applies the release position as one last drag step, with arrows shown
                        // this time, then clears the saved position.
                        WorldPoint curPos = lastHandleEndpoint == Endpoint.START ? dragLine.getStart() : dragLine
                                        .getEnd();
                        curPos = lastHandle.drag(c3dctx, td, screenPos, curPos);
                        updatePosition(dragLine, curPos, true);
                        posBeforeDrag = null;
                        lastHandle.end(c3dctx, td, screenPos);
                        td.setToolCursor(ToolCursor.HANDLE);
                }

                /**
                 * Rolls an active handle drag back to posBeforeDrag; returns false when no drag is
                 * in progress.
                 */
                public boolean cancel(HeightLine line) {
                        if (lastHandle == null || posBeforeDrag == null) {
                                return false;
                        }

                        // The handle's screen position is taken before the drag ends so hover can
                        // be rechecked there afterwards.
                        UIVector vec = lastHandle.getPosition() == null ? null : c3dctx.mapToViewport(
                                        lastHandle.getPosition()).getScreenPos();
                        lastHandle.end(c3dctx, td, UIVector.ZERO);
                        updatePosition(line, posBeforeDrag, true);
                        posBeforeDrag = null;
                        lastHandle = null;
                        lastHandleEndpoint = null;
                        if (vec != null) {
                                // Replays a move at the handle so its highlight and arrows match
                                // the restored state.
                                move(vec);
                        }
                        redrawScene(td);
                        return true;
                }

                public void activate() {
                        moveToolStart.activate(td.getUIRoot());
                        moveToolEnd.activate(td.getUIRoot());
                        moveToolStart.setHandlesVisible(false);
                        moveToolEnd.setHandlesVisible(false);
                }

                public void deactivate() {
                        moveToolStart.deactivate();
                        moveToolEnd.deactivate();
                }

                public Vector3Df getActiveHandlePosition() {
                        if (lastHandle == null) {
                                return null;
                        }
                        return lastHandle.getPosition();
                }

                /**
                 * The endpoint that stays put while the hovered handle is dragged; setupSnapper
                 * uses it as the guide anchor.
                 */
                public WorldPoint getInactiveHandlePosition() {
                        if (lastHandle == null) {
                                return null;
                        }
                        return lastHandleEndpoint == Endpoint.START ? dragLine.getEnd() : dragLine.getStart();
                }

                /**
                 * Drops hover state and hides both handles, leaving their positions as they are.
                 */
                public void reset() {
                        lastHandle = null;
                        lastHandleEndpoint = null;
                        moveToolStart.setHandlesVisible(false);
                        moveToolEnd.setHandlesVisible(false);
                }

        }
}
