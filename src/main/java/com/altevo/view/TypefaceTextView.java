/*
 * A text view whose typeface is taken from the typefaceName styled attribute, or from the
 * font_regular string resource when that attribute is empty or the layout editor is rendering.
 * Typefaces are loaded from .otf assets on first use and kept in a cache shared by every instance.
 * setTypefaceFromString also reads that cache and fills it from .ttf assets.
 */
package com.altevo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.altevo.panama.R;

public class TypefaceTextView extends AppCompatTextView {

    /**
     * Keeps at most 12 typefaces, keyed by bare font name with no extension.
     */
    private static LruCache<String, Typeface> fontCache = new LruCache<>(12);
    private Context context;
    private AttributeSet attributes;

    public TypefaceTextView(Context context) {
        super(context);
        // The one-argument constructor skips attribute loading, so the view keeps the default
        // typeface until setTypefaceFromString runs.
        this.context = context;
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        attributes = attrs;
        loadFontFromAttributes();
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        attributes = attrs;
        loadFontFromAttributes();
    }


    private void loadFontFromAttributes() {
        TypedArray typedArray = context.getTheme()
                .obtainStyledAttributes(attributes, R.styleable.TypefaceTextView, 0, 0);

        try {
            // The font name is null when the attribute is absent.
            String fontName = typedArray.getString(R.styleable.TypefaceTextView_typefaceName);

            // isInEditMode() is true in the layout editor, so previews use the font_regular
            // fallback even when a name is set.
            if (!isInEditMode() && !TextUtils.isEmpty(fontName)) {
                Typeface tf = fontCache.get(fontName);
                if (tf == null) {
                    tf = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s.otf", fontName));
                    fontCache.put(fontName, tf);
                }
                setTypeface(tf);
            } else {
                String fontKey = getResources().getString(R.string.font_regular);
                Typeface tf = fontCache.get(getResources().getString(R.string.font_regular));

                if (tf == null) {
                    tf = Typeface.createFromAsset(context.getAssets(), String.format("fonts/" + getResources().getString(R.string.font_regular) + ".otf", fontKey));
                    fontCache.put(fontKey, tf);
                }

                setTypeface(tf);
            }
        } finally {
            typedArray.recycle();
        }
    }

    public void setTypefaceFromString(String fontName) {
        Typeface tf = fontCache.get(fontName);
        if (tf == null) {
            // Only a cache miss touches the assets; a name cached earlier by the attribute path is
            // returned as is.
            tf = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s.ttf", fontName));
            fontCache.put(fontName, tf);
        }
        setTypeface(tf);
    }
}
