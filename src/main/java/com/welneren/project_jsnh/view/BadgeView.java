package com.welneren.project_jsnh.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.welneren.project_jsnh.R;

/**
 * 新消息气泡ICON
 */
public class BadgeView extends TextView
{
    /**
     * Static fields reassigned by every init. All badges share the animations of the most recently
     * constructed one.
     */
    private static Animation fadeInAnimation;

    private static Animation fadeOutAnimation;

    private Context context;

    /**
     * For a TabWidget target, redraw replaces this with the child view of the chosen tab.
     */
    private View anchorView;

    private Drawable defaultBackground;

    private boolean shown;

    private int verticalMargin;

    private int horizontalMargin;

    /** Color for background */
    private int badgeColor;

    /**
     * Index of the tab the badge is attached to (if the target is a TabWidget)
     */
    private int tabIndex;

    /** Position constants */
    private final static int POSITION_TOP_LEFT = 1;

    /**
     * init always sets POSITION_TOP_RIGHT, and nothing here changes position afterwards.
     */
    private final static int POSITION_TOP_RIGHT = 2;

    private final static int POSITION_BOTTOM_LEFT = 3;

    private final static int POSITION_BOTTOM_RIGHT = 4;

    private final static int POSITION_CENTER = 5;

    /** Position of badge relative to the target view */
    private int position;

    /**
     * Constructor - create a new BadgeView instance
     * 
     * @param context context for this view
     * @param attrs attributes
     */
    public BadgeView(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    /**
     * Constructor - create a new BadgeView instance attached to a View
     * 
     * @param context context for this view
     * @param target the View to attach this badge to
     */
    public BadgeView(Context context, View target)
    {
        this(context, null, android.R.attr.textViewStyle, target, 0);
    }

    /**
     * Constructor - create a new BadgeView instance
     * 
     * @param context context for this view
     * @param attrs attributes
     * @param defStyle Default style to apply to this view. If 0, no style will be applied (beyond what is included
     *            in the theme). This may either be an attribute resource, whose value will be retrieved from the
     *            current theme, or an explicit style resource.
     */
    public BadgeView(Context context, AttributeSet attrs, int defStyle)
    {
        this(context, attrs, defStyle, null, 0);
    }

    /**
     * Constructor - create a new BadgeView instance attached to a View
     * 
     * @param context context for this view
     * @param attrs attributes
     * @param defStyle Default style to apply to this view. If 0, no style will be applied (beyond what is included
     *            in the theme). This may either be an attribute resource, whose value will be retrieved from the
     *            current theme, or an explicit style resource.
     * @param target the View to attach this badge to
     * @param tabIndex the index of the tab (if target is a TabWidget)
     */
    private BadgeView(Context context, AttributeSet attrs, int defStyle, View target, int tabIndex)
    {
        super(context, attrs, defStyle);
        init(context, target, tabIndex);
    }

    /**
     * initializes the BadgeView object
     * 
     * @param context context reference
     * @param target the target view
     * @param tabIndex the index of the tab (if target is a TabWidget)
     */
    private void init(Context context, View target, int tabIndex)
    {
        this.context = context;
        this.anchorView = target;
        this.tabIndex = tabIndex;
        this.position = POSITION_TOP_RIGHT;
        this.verticalMargin = dpToPx(5);
        // Horizontal margin is four times the vertical one. At density 2.0 that gives 10px
        // vertical and 40px horizontal.
        this.horizontalMargin = this.verticalMargin * 4;
        this.badgeColor = Color.RED;
        this.setTypeface(Typeface.DEFAULT_BOLD);
        // dpToPx(0) is 0, so the badge has no padding.
        int paddingPixels = dpToPx(0);
        this.setPadding(paddingPixels, 0, paddingPixels, 0);
        this.setTextColor(Color.WHITE);
        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setDuration(200);
        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        fadeOutAnimation.setDuration(200);
        this.shown = false;

        // With an anchor, the badge is wrapped next to it and stays GONE until show. Without one,
        // it is displayed at once with no animation.
        if (this.anchorView != null)
            redraw(); // draws the badge on to the View given
        else
            display(false, null); // just show this badge on its own
    }

    /**
     * Make the badge visible in the UI
     * 
     * @param animation animation to start when showing
     */
    public final void show(Animation animation)
    {
        display(true, animation);
    }

    /**
     * Hide the badge in the UI
     * 
     * @param animation animation to start when hiding
     */
    public final void hide(Animation animation)
    {
        this.setVisibility(View.GONE);
        this.startAnimation(animation);
        this.shown = false;
    }

    /**
     * Make the badge visible in the UI
     * 
     * @param animate flag to start the given animation
     * @param animation animation to start
     */
    private void display(boolean animate, Animation animation)
    {
        // A background set elsewhere is kept. The default drawable is loaded once per instance.
        if (this.getBackground() == null)
        {
            if (this.defaultBackground == null)
            {
                this.defaultBackground = getResources().getDrawable(R.drawable.new_message);
            }
            this.setBackgroundDrawable(this.defaultBackground);
        }

        // The badge is a fixed 10dp square whatever text it holds.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(10), dpToPx(10));

        // There is no default case. An unknown position leaves gravity unset and the margins at
        // zero.
        switch (this.position)
        {
            case POSITION_TOP_LEFT:
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                lp.setMargins(this.horizontalMargin, this.verticalMargin, 0, 0);
                break;
            case POSITION_TOP_RIGHT:
                lp.gravity = Gravity.TOP | Gravity.RIGHT;
                lp.setMargins(0, this.verticalMargin, this.horizontalMargin, 0);
                break;
            case POSITION_BOTTOM_LEFT:
                lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                lp.setMargins(this.horizontalMargin, 0, 0, this.verticalMargin);
                break;
            case POSITION_BOTTOM_RIGHT:
                lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                lp.setMargins(0, 0, this.horizontalMargin, this.verticalMargin);
                break;
            case POSITION_CENTER:
                lp.gravity = Gravity.CENTER;
                lp.setMargins(0, 0, 0, 0);
                break;
        }

        this.setLayoutParams(lp);

        if (animate)
        {
            this.startAnimation(animation);
        }

        this.setVisibility(VISIBLE);
        this.shown = true;
    }

    /**
     * Attaches this badge to the anchor view, wrapping it in a FrameLayout.
     */
    private void redraw()
    {
        // TabWidget - redraw on the tab indicated by tabIndex
        if (this.anchorView instanceof TabWidget)
        {
            // tabIndex must name an existing tab, and that tab's view must be a ViewGroup or the
            // cast below throws.
            this.anchorView = ((TabWidget) this.anchorView).getChildTabViewAt(this.tabIndex);
            FrameLayout container = new FrameLayout(this.context);
            ((ViewGroup) this.anchorView).addView(container, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            this.setVisibility(View.GONE);
            container.addView(this);
        }
        else
        // for every other View...
        {
            ViewGroup parent;
            int index;
            View view = this.anchorView;
            // The anchor's LayoutParams are taken before removal so the container can occupy
            // exactly the anchor's former slot.
            ViewGroup.LayoutParams params = view.getLayoutParams(); // store the current
            // LayoutParams of the
            // View

            parent = (ViewGroup) view.getParent();
            index = parent.indexOfChild(view); // index of the View in its parent ViewGroup

            parent.removeView(view);
            FrameLayout container = new FrameLayout(this.context);
            // Inserting at the same index keeps the sibling order unchanged.
            parent.addView(container, index, params);

            // moves the given View to the container
            // the container adopts everything about the View except which parent it belongs to (e.g. LayoutParams)
            // this is why we  get the View's previous LayoutParams earlier and assign it as the container's
            // LayoutParams
            container.addView(view);

            this.setVisibility(View.GONE);
            // Added after the anchor, so FrameLayout draws the badge on top of it.
            container.addView(this);
            parent.invalidate();
        }
    }

    /**
     * Is this View currently shown in the UI?
     * 
     * @return visibility of the badge
     */
    @Override
    public boolean isShown()
    {
        // Reports the flag set by display and hide, not the actual visibility of the view or its
        // ancestors.
        return this.shown;
    }

    /**
     * Converts dips to pixels
     * 
     * @param dip value in dips
     * @return pixel value of the input dips
     */
    private int dpToPx(int dip)
    {
        // Truncates toward zero. For example, 5dp at density 1.5 is 7.5 and becomes 7px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dip,
                getResources().getDisplayMetrics());
    }
}
