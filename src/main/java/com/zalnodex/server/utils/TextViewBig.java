/*
 * Text view whose every constructor applies a bold typeface loaded from the lbl_fnt.ttf asset.
 * Each instance calls createFromAsset again, so the font file is reopened for every view built
 * from layout or code.
 */
package com.zalnodex.server.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewBig extends AppCompatTextView {

    public TextViewBig(Context context) {
        super(context);
        applyBigFont();
    }

    public TextViewBig(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBigFont();
    }

    public TextViewBig(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyBigFont();
    }

    public void applyBigFont() {
        // Throws if the asset path is missing, which would break inflating any layout that uses
        // this view.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "data/fonts/lbl_fnt.ttf");
        setTypeface(tf, Typeface.BOLD);
    }
}
