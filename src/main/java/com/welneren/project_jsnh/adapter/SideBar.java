/*
 * Draws a vertical strip of index letters and, on touch, scrolls a ListView to the section for the
 * touched letter. setListView finds the adapter acting as SectionIndexer, unwrapping a header
 * wrapper. onDraw sets the row height that onTouchEvent divides by, so touches before the first
 * draw use the default of 43.
 */
package com.welneren.project_jsnh.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.welneren.project_jsnh.R;

public class SideBar extends View {
    private char[] letters;
    private ListView listView;
    private SectionIndexer indexer = null;
    private int currentIndex;
    private float itemHeight = 43.f;
    Paint paint = new Paint();

    private void init() {
        // The background is transparent, so only the letters are visible.
        this.letters = new char[]{'#', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'W', 'X', 'Y', 'Z'};
        setBackgroundColor(Color.parseColor("#00000000"));
    }

    /**
     * Reads the adapter at once, so the list must have its adapter set first. That adapter, or the
     * one a HeaderViewListAdapter wraps, must implement SectionIndexer or the cast fails.
     */
    public final void setListView(ListView listView) {
        this.listView = listView;
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            this.indexer = (SectionIndexer) ((HeaderViewListAdapter) this.listView.getAdapter()).getWrappedAdapter();
            return;
        }
        this.indexer = (SectionIndexer) adapter;
    }

    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Example: height 500 with 25 letters gives itemHeight 20, so y=45 maps to index 2, 'B'.
        // Out-of-range results are clamped to the first or last letter.
        int letterPosition = (int) (((int) event.getY()) / this.itemHeight);
        if (letterPosition >= this.letters.length) {
            letterPosition = this.letters.length - 1;
        } else if (letterPosition < 0) {
            letterPosition = 0;
        }
        // Other actions are still consumed but move nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Without an indexer the list's adapter is used directly, and without a list the touch
            // is declined.
            if (this.indexer == null) {
                if (this.listView == null) {
                    return false;
                }
                this.indexer = (SectionIndexer) this.listView.getAdapter();
            }
            int itemPosition = this.indexer.getPositionForSection(this.letters[letterPosition]);
            // A -1 from the indexer means it has no item for that letter, so the list stays where
            // it is.
            if (itemPosition == -1) {
                return true;
            }
            this.currentIndex = letterPosition;
            this.listView.setSelection(itemPosition);
            invalidate();
        }
        return true;
    }

    protected void onDraw(Canvas canvas) {
        this.paint.setColor(Color.GRAY);
        this.paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.slidebar_text_size));
        this.paint.setTextAlign(Paint.Align.CENTER);
        // Each letter is centred horizontally with its baseline at the bottom of its slot. With
        // itemHeight 20, letter 0 sits at y=20 and letter 1 at y=40.
        float center = getMeasuredWidth() / 2;
        this.itemHeight = ((float) getHeight()) / this.letters.length;
        for (int i = 0; i < this.letters.length; i++) {
            canvas.drawText(String.valueOf(this.letters[i]), center, i * this.itemHeight + this.itemHeight, this.paint);
        }
        super.onDraw(canvas);
    }

    public SideBar(Context context) {
        super(context);
        init();
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
