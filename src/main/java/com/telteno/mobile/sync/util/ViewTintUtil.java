/*
 * Applies a multiplicative color filter to the drawables shown by a view. tintViewDrawables uses
 * the color resource CONFIG_COLOR_CONTRASTING_TEXT_IN_VIEW, while tintViewDrawablesWithColor uses
 * a color the caller passes in. Both pick drawables the same way: the main drawable for image
 * views and the four compound drawables for text-based views. Views of any other type are left
 * unchanged.
 */
package com.telteno.mobile.sync.util;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.sync.R;

public final class ViewTintUtil {

    public static void tintViewDrawables(final View view, final Resources resources) {
        // An ImageView without a drawable yields null, which tintDrawable skips.
        if (view instanceof ImageView) {
            final Drawable drawable = ((ImageView) view).getDrawable();
            tintDrawable(drawable, resources);
        } else if (view instanceof ImageButton) {
            final Drawable drawable = ((ImageButton) view).getDrawable();
            tintDrawable(drawable, resources);
        } else if (view instanceof CheckBox) {
            final CheckBox checkBox = (CheckBox) view;
            // getCompoundDrawables returns the left, top, right and bottom drawables, with null
            // for empty slots.
            final Drawable[] compoundDrawables = checkBox.getCompoundDrawables();

            for (final Drawable drawable : compoundDrawables) {
                tintDrawable(drawable, resources);
            }
        } else if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            final Drawable[] compoundDrawables = textView.getCompoundDrawables();

            for (final Drawable drawable : compoundDrawables) {
                tintDrawable(drawable, resources);
            }
        } else if (view instanceof EditText) {
            final EditText editText = (EditText) view;
            final Drawable[] compoundDrawables = editText.getCompoundDrawables();
            for (final Drawable drawable : compoundDrawables) {
                tintDrawable(drawable, resources);
            }
        }
    }

    private static void tintDrawable(final Drawable drawable, final Resources resources) {
        // Skips a null drawable or null resources, so empty compound slots are harmless.
        if (drawable != null && resources != null) {
            // mutate() gives this drawable its own state, so the filter does not tint other views
            // sharing the same resource. MULTIPLY scales each channel, so white parts take the
            // color and black stays black.
            drawable.mutate().setColorFilter(resources.getColor(R.color.CONFIG_COLOR_CONTRASTING_TEXT_IN_VIEW), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Uses the same dispatch as tintViewDrawables, but with an explicit color and no resource
     * lookup.
     */
    public static void tintViewDrawablesWithColor(final View view, final int color) {
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            applyColorFilter(drawable, color);
        } else if (view instanceof ImageButton) {
            final Drawable drawable = ((ImageButton) view).getDrawable();
            applyColorFilter(drawable, color);
        } else if (view instanceof CheckBox) {
            final CheckBox checkBox = (CheckBox) view;
            final Drawable[] compoundDrawables = checkBox.getCompoundDrawables();

            for (final Drawable drawable : compoundDrawables) {
                applyColorFilter(drawable, color);
            }
        } else if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            final Drawable[] compoundDrawables = textView.getCompoundDrawables();

            for (final Drawable drawable : compoundDrawables) {
                applyColorFilter(drawable, color);
            }
        } else if (view instanceof EditText) {
            final EditText editText = (EditText) view;
            final Drawable[] compoundDrawables = editText.getCompoundDrawables();
            for (final Drawable drawable : compoundDrawables) {
                applyColorFilter(drawable, color);
            }
        }
    }

    public static void applyColorFilter(final Drawable drawable, final int color) {
        // Null drawables are ignored, which covers empty compound slots.
        if (drawable != null) {
            // As in tintDrawable, mutating first keeps the filter off other users of the shared
            // drawable state.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        }
    }
}
