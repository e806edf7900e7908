package com.altevo;

import com.altevo.panama.R;

/**
 * The styleable the Typeface views read: index 0 the secondary font, index 1 the font name.
 */
public final class AppResources {

    public static final class TypefaceStyleable {
        public static final int[] TypefaceTextView = R.styleable.TypefaceTextView;
    }
}
