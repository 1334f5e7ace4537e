// Stand-in for the host application's text fonts: plain fixed-width metrics.
package org.corebounce.lib3d2.leaf;

import org.corebounce.lib3d2.C3DContext;

public class C3DText {
	public enum Size {
		NORMAL, LARGE
	}

	public static FontHandle getFont(Size size) {
		return new FontHandle(size == Size.LARGE ? 10 : 8);
	}

	/** A font of charWidth pixels per character and twice that in height. */
	public static class FontHandle {
		private final int charWidth;

		FontHandle(int charWidth) {
			this.charWidth = charWidth;
		}

		public int getTextHeight(C3DContext ctx, String text) {
			return 2 * charWidth;
		}

		public int getTextLength(C3DContext ctx, String text, boolean withBorder) {
			return text.length() * charWidth;
		}
	}
}
