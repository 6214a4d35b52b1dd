// Stand-in for React Native (stubs/): the text that a text view is to show.
package com.facebook.react.views.text;

import android.text.Spannable;

public class ReactTextUpdate {
    private final Spannable text;

    public ReactTextUpdate(Spannable text, int jsEventCounter, boolean containsImages, float paddingStart,
            float paddingTop, float paddingEnd, float paddingBottom, int textAlign, int textBreakStrategy,
            int justificationMode) {
        this.text = text;
    }

    public Spannable getText() {
        return text;
    }
}
