/*
 * Shared RGB color constants packed as 0x00RRGGBB integers.
 */
package com.dalvivik.midp.gui.colors;

public class ColorUtil {
	public final static int COLOR_WHITE = 0x00ffffff, COLOR_BLACK = 0,
			COLOR_GREY = 0x00c3c3c3, COLOR_LIGHT_BLUE = 0x0099ccff,
			COLOR_RED = 0x00ff0000;
}
