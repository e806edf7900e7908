/*
 * An edit text whose typeface comes from the typefaceName styled attribute, or from the
 * font_regular string resource when that attribute is empty or the layout editor is drawing.
 * Typefaces are cached across all instances. The secondaryFont attribute is read at the same time
 * and acts only as a switch: when it is non-empty, the input connection lets the keyboard show an
 * enter action. setAssetFromString bypasses the cache and loads a .ttf asset on each call.
 */
package com.altevo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.altevo.panama.R;

public class TypefaceEditText extends AppCompatEditText {

    /**
     * Holds at most 12 typefaces keyed by font name, in one cache shared by every
     * TypefaceEditText.
     */
    private static LruCache<String, Typeface> fontCache = new LruCache<>(12);
    private String secondaryFont;
    private Context context;
    private AttributeSet attributes;

    public TypefaceEditText(Context context) {
        super(context);
        this.context = context;
    }

    public TypefaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        attributes = attrs;
        loadFontFromAttributes();
    }

    public TypefaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        attributes = attrs;
        loadFontFromAttributes();
    }


    private void loadFontFromAttributes() {
        TypedArray typedArray = context.getTheme()
                .obtainStyledAttributes(attributes, R.styleable.TypefaceTextView, 0, 0);

        try {
            // The font name and the secondary font may each be null.
            String fontName = typedArray.getString(R.styleable.TypefaceTextView_typefaceName);
            // Stays null for views built with the one-argument constructor, which never reads
            // attributes.
            secondaryFont = typedArray.getString(R.styleable.TypefaceTextView_secondaryFont);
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
            // Recycled in finally so the TypedArray is released even if createFromAsset throws.
            typedArray.recycle();
        }
    }

    public void setAssetFromString(String fontName) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s.ttf", fontName));
        setTypeface(tf);

    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection ic;
        if(!TextUtils.isEmpty(secondaryFont)) {
            ic =  super.onCreateInputConnection(editorInfo);
            // Cleared after super has filled editorInfo, so the keyboard may show its action key
            // instead of only inserting a newline.
            editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }else {
            ic = super.onCreateInputConnection(editorInfo);
        }

        return ic;
    }
}
