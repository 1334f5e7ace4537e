// Stand-in for the host application's screen length (GL pixels equal SWT pixels here).
package org.corebounce.ui.hid;

public class UIScalar {
	private final float v;

	private UIScalar(float v) {
		this.v = v;
	}

	public static UIScalar fromSWT(float v) {
		return new UIScalar(v);
	}

	public float getGL() {
		return v;
	}
}
