/*
 * Gives the layout's background pressed and disabled tinting without separate drawables. Any
 * non-null background is wrapped in a one-layer LayerDrawable that reports itself stateful, so
 * each drawable-state change runs updateColorFilter. A pressed, enabled view gets a lighting
 * filter, a disabled view gets a grey matrix filter, and any other state clears the filter.
 */
package com.welneren.project_jsnh.view;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ChatDialogFrameLayout extends FrameLayout
{

    /**
     * Multiplies each RGB channel by 0xcc/0xff and adds 1; a full 0xff channel becomes 0xcd.
     */
    static final ColorFilter pressedColorFilter = new LightingColorFilter(0xffcccccc, 0x00010101);

    /**
     * Each output RGB channel is 0.2 times the sum of the input RGB channels, and alpha is
     * unchanged; pure red (255,0,0) becomes (51,51,51).
     */
    static final ColorFilter disabledColorFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[] { 0.2f,
            0.2f, 0.2f, 0f, 0f, 0.2f, 0.2f, 0.2f, 0f, 0f, 0.2f, 0.2f, 0.2f, 0f, 0f, 0f, 0f, 0f, 1f, 0f }));

    public ChatDialogFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setBackgroundDrawable(Drawable d)
    {
        if (d != null)
        {
            // Null stays null so clearing the background still works.
            d = new StatefulLayerDrawable(d);
        }
        super.setBackgroundDrawable(d);
    }

    protected final class StatefulLayerDrawable extends LayerDrawable
    {

        public StatefulLayerDrawable(Drawable d)
        {
            super(new Drawable[] { d });
        }

        @Override
        protected final boolean onStateChange(int[] state)
        {
            updateColorFilter(this, state);
            return super.onStateChange(state);
        }

        @Override
        public final boolean isStateful()
        {
            // Without this, the framework would not deliver state changes to onStateChange.
            return true;
        }

    }

    static void updateColorFilter(Drawable drawable, int[] state)
    {
        boolean enabled = false;
        boolean pressed = false;

        int stateCount = state.length;
        for (int i = 0; i < stateCount; i++)
        {
            if (state[i] == android.R.attr.state_enabled)
            {
                enabled = true;
            }
            else if (state[i] == android.R.attr.state_pressed)
            {
                pressed = true;
            }
        }

        // Disabled takes precedence over pressed: a state holding state_pressed but not
        // state_enabled gets the grey filter.
        if (enabled && pressed)
        {
            drawable.setColorFilter(pressedColorFilter);
        }
        else if (!enabled)
        {
            drawable.clearColorFilter();
            drawable.setColorFilter(disabledColorFilter);
        }
        else
        {
            drawable.clearColorFilter();
        }

        drawable.invalidateSelf();
    }
}
