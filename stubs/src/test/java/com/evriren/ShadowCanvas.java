/*
 * Stand-in for the host's text drawing: Robolectric's legacy graphics draws no text pixels. This
 * shadow of Canvas keeps the legacy one and its target bitmap; drawText fills each glyph's box (as
 * wide as Paint measures it, from the ascent to the baseline) in the paint's colour, and a
 * one-pixel line under the text when the paint is underlined.
 */
package com.evriren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

@Implements(Canvas.class)
public class ShadowCanvas extends ShadowLegacyCanvas
{
	private Bitmap bitmap;

	@Implementation
	protected void __constructor__(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		super.__constructor__(bitmap);
	}

	@Implementation
	protected void drawText(char[] text, int index, int count, float x, float y, Paint paint)
	{
		super.drawText(text, index, count, x, y, paint);
		float[] widths = new float[count];
		paint.getTextWidths(new String(text, index, count), widths);
		float left = x, top = y + paint.ascent();
		for (int i = 0; i < count; x += widths[i++])
			if (text[index + i] != ' ')
				fill(x, top, x + widths[i], y, paint.getColor());
		if (paint.isUnderlineText())
			fill(left, y + 1, x, y + 2, paint.getColor());
	}

	private void fill(float left, float top, float right, float bottom, int color)
	{
		for (int py = Math.max(0, (int)top); py < Math.min(bitmap.getHeight(), (int)bottom); py++)
			for (int px = Math.max(0, (int)left); px < Math.min(bitmap.getWidth(), (int)right); px++)
				bitmap.setPixel(px, py, color);
	}
}
