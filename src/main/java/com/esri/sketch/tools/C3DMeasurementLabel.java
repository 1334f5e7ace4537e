/*
 * Shows a number as a text label in the 3D scene by delegating all drawing to an owned C3DLabel.
 * setValue stores the number and turns rendering on, and setHidden turns it off. The number
 * becomes text only at render time, through the context's coordinate formatter with this label's
 * fixed accuracy and exponent. Calls for position, line length, font, color, background, centering
 * and the bounding box go straight to the delegate, and disposal releases it.
 */
package com.esri.sketch.tools;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.corebounce.adapters.ICoordsFormatter;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.lib3d2.leaf.C3DLabel;
import org.corebounce.lib3d2.leaf.C3DText;
import org.corebounce.math.Vector3Df;

public class C3DMeasurementLabel extends C3DLeaf {
	/**
	 * One opacity shared by the default text color and the default background color.
	 */
	public static final float LABEL_OPACITY = 0.6f;

	public static final C3DColor TEXT_COLOR = new C3DColor(C3DColor.WHITE,
			LABEL_OPACITY);
	public static final C3DColor BG_COLOR = new C3DColor(C3DColor.BLACK,
			LABEL_OPACITY);

	/**
	 * Raw number; it is formatted only in render, so storing it costs nothing until the next
	 * frame.
	 */
	protected double value = 0.0;

	/**
	 * Passed unchanged to the formatter on every render; fixed for the label's lifetime.
	 */
	protected final int accuracy;
	protected final int exponent;

	/**
	 * Owned by this node: it draws the text and supplies the bounding box, and it is disposed with
	 * this node.
	 */
	protected C3DLabel delegate;

	public C3DMeasurementLabel(final int accuracy, final int exponent,
			final C3DText.FontHandle font, final C3DColor color) {
		super("Size Label");
		this.accuracy = accuracy;
		this.exponent = exponent;
		this.delegate = new C3DLabel(font, "", color);
	}

	public C3DMeasurementLabel(final int accuracy, final int exponent,
			final C3DText.FontHandle font) {
		// Defaults to white text at LABEL_OPACITY.
		this(accuracy, exponent, font, TEXT_COLOR);
	}

	public void setValue(final double value) {
		this.value = value;
		// Rendering is switched back on here, so a hidden label shows again as soon as it gets a
		// new value.
		enableRendering(true);
	}

	public void setHidden() {
		enableRendering(false);
	}

	public int getTextHeight(final C3DContext c3ctx) {
		return this.delegate.getFont().getTextHeight(c3ctx,
				this.delegate.getText());
	}

	public int getTextWidth(final C3DContext c3ctx) {
		return this.delegate.getFont().getTextLength(c3ctx,
				this.delegate.getText(), true);
	}

	public void setPosition(final Vector3Df pos, final Vector3Df lineCenter,
			final Vector3Df nsew, final boolean lineOnTop) {
		this.delegate.setPosition(pos, lineCenter, nsew, lineOnTop);
	}

	public void setLineLength(final float size) {
		this.delegate.setLineLength(size);
	}

	public void setFont(final C3DText.FontHandle font) {
		this.delegate.setFont(font);
	}

	public void setColor(final C3DColor color) {
		this.delegate.setColor(color);
	}

	public void setBackground(final boolean visible, final C3DColor color) {
		this.delegate.setBackground(visible, color);
	}

	public void setCentered(final boolean centered) {
		this.delegate.setCentered(centered);
	}
	
	

	@Override
	protected void render(GL4 gl, C3DContext c3ctx, MatricesStack stack,
			IRenderer.IImmutableState state) {
		// Text is rebuilt on every render from the stored value, so getTextWidth and getTextHeight
		// reflect the last rendered text, not a value set since. Before the first render they
		// measure the empty text given to the delegate.
		String text = c3ctx.dmu.get().format(
				ICoordsFormatter.Type.COORD, this.value, this.accuracy, this.exponent);
		// Set before renderNode so the frame draws the current value rather than the previous one.
		this.delegate.setText(text);

		this.delegate.renderNode(gl, c3ctx, stack, state);
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		return this.delegate.getLocalBoundingBox();
	}

	@Override
	protected void disposeInternal(GL4 gl) {
		// Releases the delegate's GL resources together with this node.
		this.delegate.dispose(gl);
	}

}
