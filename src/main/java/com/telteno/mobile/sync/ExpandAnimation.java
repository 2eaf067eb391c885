/*
 * Animates a view's layout height between zero and a fixed target, growing it for OPEN and
 * shrinking it for CLOSE. Each frame computes the height from the interpolated time and reapplies
 * the layout params.
 */
package com.telteno.mobile.sync;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import junit.framework.Assert;

public final class ExpandAnimation extends Animation {
    private final int targetHeight;
    private final View view;
    private final ExpandDirection direction;

    public ExpandAnimation(int targetHeight, View view, ExpandDirection expand) {
        // A negative height or a null view fails here at construction.
        Assert.assertTrue(targetHeight >= 0);
        Assert.assertNotNull(view);
        this.targetHeight = targetHeight;
        this.view = view;
        this.direction = expand;
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        ViewGroup.LayoutParams lp = this.view.getLayoutParams();
        if (this.direction == ExpandDirection.OPEN) {
            // Example: a target of 200 at time 0.25 gives a height of 50; the int cast drops any
            // fraction.
            lp.height = (int) (((double) this.targetHeight) * (0.0d + ((double) interpolatedTime)));
        } else if (this.direction == ExpandDirection.CLOSE) {
            // Mirror of OPEN: a target of 200 at time 0.25 gives 150, reaching 0 at time 1.
            lp.height = (int) (((double) this.targetHeight) * (1.0d - ((double) interpolatedTime)));
        } else {
            Assert.assertTrue(false);
        }
        this.view.setLayoutParams(lp);
    }
}
