/*
 * A 3D drag handle that edits one shape's height attribute, stored in the model's attribute map,
 * by dragging a sphere drawn above the shape. On begin and on each hit test it reloads the height
 * from the model, creating the attribute with 10 when it is not a Double. calcPosition places the
 * handle from the shape's sampling position, the height and the bounding-box center's Y. drag
 * intersects the view ray with a vertical plane through that point and writes the resulting height
 * back. getRenderNode draws a sphere at that position, sized from the viewport scale.
 */
package com.esri.sketch;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelUtilities;
import com.procedural.cemodel.CEObjectAttributeMap;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.misc.C3DGLSLProgram;
import org.corebounce.lib3d2.misc.C3DShaderRegistry;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui3d.UI3DAbstractAffineHandle;
import org.corebounce.lib3d2.ui3d.UI3DAbstractHandle;
import org.corebounce.lib3d2.ui3d.UI3DMoveAxis;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

/**
 * Handle to modify the extrusion height of a CGA shape
 */
public class ShapeExtrudeHandleCGA extends UI3DAbstractHandle {

    private IDerivable shape;

    
    static boolean DBG = false;
    /**
     * Static scratch vectors shared by every handle instance; each holds meaningful data only
     * within a single method call.
     */
    private static final Vector3Df tmpIsect = new Vector3Df();

    private static final Vector3Df tmpP = new Vector3Df();
 

    /**
     * Placeholder only: both constructors overwrite it immediately from the model.
     */
    private float height = 10;
    String heightAttribName = "height";
    Vector3Df position = new Vector3Df();

    public ShapeExtrudeHandleCGA(IDerivable s, CEModel model) {
        this.shape = s;
        RetreiveHeightParameter(model);
    }
    
    public ShapeExtrudeHandleCGA(IDerivable s, CEModel model, String heightAttribName) {
        this.shape = s;
        this.heightAttribName = heightAttribName;
        RetreiveHeightParameter(model);
    }

    private void RetreiveHeightParameter(CEModel model) 
    {
        // Caches the model value so calcPosition and drag work from the same height.
        this.height = RetreiveHeightParameter(model, shape, heightAttribName);
    }

    public static float RetreiveHeightParameter(CEModel model, IDerivable shape) 
    {
        return RetreiveHeightParameter(model, shape, "height");
    }
    
    public static float RetreiveHeightParameter(CEModel model, IDerivable shape, String heightAttribName) 
    {
        CEObjectAttributeMap attributes = model.getAttributeMap();
        Object heightObj = attributes.get(shape, heightAttribName);

        // Only a Double counts as a set height; null or any other type is replaced by the default
        // 10.
        if (heightObj instanceof Double) {
            return (float)((Double)heightObj).doubleValue();
        } else {
            // no height set yet: make it an object attribute with a default value
            CEModelUtilities.setAttributeSourceNoUpdate(shape, "/ce/rule/" + heightAttribName, CEObjectAttributeMap.OBJECT_UUID, attributes);
            attributes.put(shape, heightAttribName, 10.0);
            return 10;
        }
    }

    
    public Vector3Df calcPosition() {
        // place the handle above the shape at the current height
        position.set(shape.getSamplingPosXZ().add(new Vector3Df(0, height, 0)));
        // The bounding-box center's Y is added on top, so height is measured from the shape's
        // vertical center, not from the ground.
        position.c[1] += shape.getBoundingBox().getCenter().c[1];
        return position;
    }

    private Vector3Df getPositionBB() {
        return shape.getBoundingBox().getCenter();
    }

    @Override
    public float intersects(
            final C3DContext ctx,
            final AbstractToolDispatcher<?> toolSystem,
            final UIVector v,
            final float maxDistance) 
    {
        // The height is reloaded first, because the attribute may have changed in the model since
        // the last drag.
        RetreiveHeightParameter((CEModel)toolSystem.getModel());
        
        if (getPositionOnPlane(ctx, v, tmpIsect)) {
            tmpP.set(calcPosition());
            final float d = tmpIsect.distance(tmpP);
            // A hit needs the ray point to lie within a radius of 10 viewport units, mapped to
            // render scale, around the handle. That radius is wider than the drawn sphere's 6,
            // which makes the handle easier to grab; a miss returns Float.MAX_VALUE.
            if (d < getScale(ctx, 10, position.c)) {
                return d;
            }
        }
        return Float.MAX_VALUE;
    }
    private static final Vector3Df tmpOrigin = new Vector3Df();
    private static final Vector3Df tmpDir = new Vector3Df();
    private static final Vector3Df tmpP3 = new Vector3Df();
    private static final IntersectionUtilities.RayPlane3DResult tmpResult = new IntersectionUtilities.RayPlane3DResult();
    
    private boolean getPositionOnPlane(C3DContext ctx, UIVector v, Vector3Df intersection) 
    {
        ctx.getViewRay(v, tmpOrigin, tmpDir);
 
        // plane up vector
        final Vector3Df plane_up = ctx.getCamera().getNegatedViewVector();
        // Every result of crossing with UP is perpendicular to UP, so the plane normal ends up
        // horizontal and the plane stays vertical; moving the cursor up and down then maps to a
        // change in Y.
        plane_up.cross(UP, plane_up);
        plane_up.cross(UP, plane_up);

        // plane
        final float plane_pos = -plane_up.dot(calcPosition());

        // intersect the view ray with the plane
        tmpP3.set(position);
        IntersectionUtilities.rayPlane( tmpOrigin,  tmpDir,  plane_up, plane_pos, tmpResult);
 
        // A ray parallel to the plane (a parallel or non-intersecting result) leaves the height
        // unchanged, because callers treat false as no hit.
        if (tmpResult.type != IntersectionUtilities.RayPlane3DResult.Type.INTERSECTING) {
            return false;
        }

        intersection.set(tmpResult.point);
        return true;
    }
    
    @Override
    public void begin(
            C3DContext ctx,
            AbstractToolDispatcher<?> toolSystem,
            UIVector v) {
        RetreiveHeightParameter((CEModel)toolSystem.getModel());
    }
    
    static final Vector3Df UP = new Vector3Df(0, 1, 0);
    private static final Vector3Df tmpP4 = new Vector3Df();
    
    @Override
    public void drag(
            C3DContext ctx,
            AbstractToolDispatcher<?> toolSystem,
            UIVector v) {
        if (DBG) {
            System.out.println("drag");
        }
        if (!getPositionOnPlane(ctx, v, tmpP4)) {
            return;
        }
        

        // This inverts the center offset that calcPosition adds. For example, a center Y of 5 and
        // a hit at Y 17 give a height of 12, and calcPosition adds the 5 back.
        height = tmpP4.c[1] - getPositionBB().c[1];
       
        // Refreshes the cached position field, which the hit test radius and rendering read.
        calcPosition();
        
        CEModel model = (CEModel)toolSystem.getModel();
        IDerivable s = shape;
        CEObjectAttributeMap attributes = model.getAttributeMap();
        // Same order as in RetreiveHeightParameter: the source is made an object attribute before
        // the new value is put, and no model update is triggered.
        CEModelUtilities.setAttributeSourceNoUpdate(s, "/ce/rule/" + heightAttribName, CEObjectAttributeMap.OBJECT_UUID, attributes);
        attributes.put(s, heightAttribName, (double) height);
    }

    @Override
    public void end(C3DContext ctx, AbstractToolDispatcher<?> ts, UIVector v) {
        if (DBG) {
            System.out.println("end");
        }
    }

    @Override
    public C3DNode getRenderNode() {
        return getRenderNodeS(calcPosition(), selected);
    }
    
    public static C3DNode getRenderNodeS(final Vector3Df pos, final boolean enabled) {
        return new C3DLeaf("ShapeExtrudeHandleCGA") {

            @Override
            protected void render(
                    final GL4 gl,
                    final C3DContext ctx,
                    final MatricesStack ms,
                    IRenderer.IImmutableState s) {
                final C3DGLSLProgram prg = C3DShaderRegistry.getGLSLProgram(ctx.renderHost, "nvcHeadLight");
                // LEQUAL lets the sphere pass the depth test at equal depths.
                s = ctx.getRenderer().setDepthFunc(s, IRenderer.DepthFunc.LEQUAL);
                s = UI3DAbstractAffineHandle.calcColor(ctx.getRenderer(), UI3DMoveAxis.FREE.color, 1, true, enabled, false, s);
                // The sphere's radius is 6 viewport units mapped to render scale, so it keeps a
                // roughly constant on-screen size.
                final float dr = ShapeExtrudeHandleCGA.getScale(ctx, 6, pos.c);
                ms.getMv().pushMatrix();
                ms.getMv().translate(pos.c[0], pos.c[1], pos.c[2]);
                ms.getMv().rotate(-90,1,0,0);
                s = ctx.getRenderer().setProgram(s, prg);

                ctx.getQuadrics().drawCallSphere(
                        gl,
                        ctx, s,
                        ms.getMvCurrent(null),
                        ms.getProjCurrent(null), IRenderer.PolygonMode.FILL,
                        dr);
                
                // Restores the model-view matrix pushed above, so later nodes are not translated
                // or rotated.
                ms.getMv().popMatrix();
                
            }

            @Override
            protected void disposeInternal(GL4 gl) {
            }

            @Override
            public C3DBoundingBox getLocalBoundingBox() {
                return null;
            }
        };
    }
    private static final Vector3Df tmpP2 = new Vector3Df();
    
    static float getScale(
            final C3DContext ctx, 
            final float scaleFactor, 
            final float[] pos) {
        tmpP2.set(pos);
        // pos is copied into the shared scratch vector because the mapping takes a Vector3Df
        // rather than a float array.
        return ctx.mapViewportToRenderScale(tmpP2, scaleFactor);
    }
    
}
