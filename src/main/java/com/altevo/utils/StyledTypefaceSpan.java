/*
 * Span that draws and measures text with a given typeface and color, at a text size 5 larger than
 * the paint's.
 */
package com.altevo.utils;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

@SuppressLint("ParcelCreator")
public class StyledTypefaceSpan extends TypefaceSpan
{
    private final Typeface typeface;
    private final int color;

    public StyledTypefaceSpan(String family, Typeface typeface, int color) {
        super(family);
        this.typeface = typeface;
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyStyle(ds, this.typeface, this.color);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyStyle(paint, this.typeface, this.color);
    }

    private static void applyStyle(Paint paint, Typeface tf, int color)
    {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? Typeface.NORMAL : old.getStyle();
        // Styles that the current typeface has but tf lacks are simulated: with an old BOLD_ITALIC
        // and a NORMAL tf, fake has both bits set, giving fake bold and a -0.25 skew.
        int fake = oldStyle & ~tf.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setColor(color);
        float size = paint.getTextSize();
        // Applied in both draw and measure, so the measured width matches the drawn glyphs.
        paint.setTextSize(size+5.0f);
        paint.setTypeface(tf);
    }

}
