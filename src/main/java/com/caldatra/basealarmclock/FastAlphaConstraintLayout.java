package com.caldatra.basealarmclock;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * The alarm screen's root. Its children's alpha is faded often, so it tells the framework that
 * it has no overlapping rendering, which spares an offscreen buffer on every fade step.
 */
public class FastAlphaConstraintLayout extends ConstraintLayout {

    public FastAlphaConstraintLayout(Context context) {
        super(context);
    }

    public FastAlphaConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastAlphaConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This holds only while faded children do not draw over one another; overlapping ones would
     * show through each other at partial alpha.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
