/*
 * Gives code in this package a single static call that hands a scroll bar to
 * ColorUtil.applyScrollBarUI.
 */
package prineto.preserve;

import javax.swing.JScrollBar;

import unnamed.ColorUtil;

public class GfxUtilWrapper {
	public static void applyScrollBarUI(JScrollBar b) {
		ColorUtil.applyScrollBarUI(b);
	}
}
