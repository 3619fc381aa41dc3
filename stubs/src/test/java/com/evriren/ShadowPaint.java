/*
 * Stand-in for the host's text measuring: Robolectric's legacy graphics measures every glyph 0 wide
 * and has no font metrics. This shadow of Paint keeps the legacy one (colour, size, typeface, flags)
 * and measures from the text size: each character half the size wide, ascent 0.8 of the size,
 * descent 0.2, so the font spacing is the size.
 */
package com.evriren;

import android.graphics.Paint;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Paint.class)
public class ShadowPaint extends org.robolectric.shadows.ShadowPaint
{
	@Implementation
	protected int getTextWidths(String text, float[] widths)
	{
		Arrays.fill(widths, 0, text.length(), getTextSize() / 2);
		return text.length();
	}

	@Implementation protected float getFontSpacing() { return getTextSize(); }

	@Implementation protected float ascent() { return -0.8f * getTextSize(); }
}
