/*
 * Starts any AnimationDrawable passed in as a compound drawable, so animated icons play as soon as
 * they are set without a separate start call.
 */
package com.welneren.project_jsnh.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class ChatDialogTextView extends TextView
{
    
    public ChatDialogTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom)
    {
        // The drawables are set first and only then started; null and non-animated drawables are
        // skipped by startIfAnimated.
        super.setCompoundDrawables(left, top, right, bottom);
        
        startIfAnimated(left);
        startIfAnimated(top);
        startIfAnimated(right);
        startIfAnimated(bottom);
    }
    
    private static void startIfAnimated(Drawable d)
    {
        if (d != null && d instanceof AnimationDrawable)
        {
            ((AnimationDrawable)d).start();
        }
    }
    
}
