/*
 * Clickable span whose click does nothing and which draws without an underline; since super isn't
 * called, no link color is applied either.
 */
package com.altevo.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class NoUnderlineSpan extends ClickableSpan {
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
    @Override
    public void onClick(View widget) {
    }
}
