// Stand-in for the host application's viewport label: keeps its text and position; rendering lists it in the context.
package org.corebounce.lib3d2.leaf;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.math.Vector3Df;

public class C3DLabel extends C3DLeaf {
	private C3DText.FontHandle font;
	private String text;
	private Vector3Df position;

	public C3DLabel(C3DText.FontHandle font, String text, C3DColor color) {
		super("label");
		this.font = font;
		this.text = text;
	}

	public C3DText.FontHandle getFont() {
		return font;
	}

	public void setFont(C3DText.FontHandle font) {
		this.font = font;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Vector3Df getPosition() {
		return position;
	}

	public void setPosition(Vector3Df pos, Vector3Df lineCenter, Vector3Df nsew, boolean lineOnTop) {
		position = new Vector3Df(pos);
	}

	public void setLineLength(float length) {
	}

	public void setColor(C3DColor color) {
	}

	public void setBackground(boolean visible, C3DColor color) {
	}

	public void setCentered(boolean centered) {
	}

	@Override
	protected void render(GL4 gl, C3DContext ctx, MatricesStack stack, IImmutableState state) {
		ctx.labels.add(this);
	}
}
