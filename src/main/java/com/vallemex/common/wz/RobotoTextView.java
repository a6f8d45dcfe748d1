/*
 * TextView that applies the Roboto-Light font from the app's assets in each of its three
 * constructors.
 */
package com.vallemex.common.wz;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoTextView extends TextView {

    private Context ctx = null;

    public RobotoTextView(final Context ctx, final AttributeSet attrs, final int defStyle) {
        super(ctx, attrs, defStyle);
        // ctx has to be set before createFont, which reads the assets through it.
        this.ctx = ctx;
        createFont();
    }

    public RobotoTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;
        createFont();
    }

    public RobotoTextView(final Context context) {
        super(context);
        this.ctx = context;
        createFont();
    }

    /**
     * Loads a new Typeface from assets on each call, and a missing asset makes createFromAsset
     * throw during construction.
     */
    public void createFont() {
        Typeface font = Typeface.createFromAsset(ctx.getAssets(),
                "Roboto-Light.ttf");
        setTypeface(font);
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }

}
