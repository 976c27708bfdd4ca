package com.dalteno.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that draws a section header pinned over its top: the adapter says for the first
 * visible row whether the header is gone, visible, or pushed up by the next section's header.
 * Positions given to the adapter leave out the list's header views.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View headerView, int position, int alpha);
    }

    private static final int MAX_ALPHA = 255;

    private PinnedHeaderAdapter mAdapter;
    private View mHeaderView;
    private boolean mHeaderViewVisible;
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeader(View view) {
        mHeaderView = view;
        // The header is drawn over the rows, so the list's fading edge would show through it.
        setFadingEdgeLength(0);
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = (PinnedHeaderAdapter) adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mHeaderView != null) {
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            controlPinnedHeader(getFirstVisiblePosition());
        }
    }

    /**
     * Places the pinned header for the first visible row (a list position, header views
     * included).
     */
    public void controlPinnedHeader(int firstVisibleItem) {
        if (mHeaderView == null || mAdapter == null) {
            return;
        }
        int position = firstVisibleItem - getHeaderViewsCount();
        switch (mAdapter.getPinnedHeaderState(position)) {
        case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
            mAdapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
            moveHeader(0);
            break;
        case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
            // The first row is its section's last: once its bottom rises above the header's
            // height, the header moves up with it and fades.
            View firstView = getChildAt(0);
            int bottom = firstView == null ? mHeaderViewHeight : firstView.getBottom();
            int y = bottom < mHeaderViewHeight ? bottom - mHeaderViewHeight : 0;
            int alpha = mHeaderViewHeight == 0 ? MAX_ALPHA : MAX_ALPHA * (mHeaderViewHeight + y) / mHeaderViewHeight;
            mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
            moveHeader(y);
            break;
        default:
            mHeaderViewVisible = false;
            break;
        }
        invalidate();
    }

    private void moveHeader(int y) {
        if (mHeaderView.getTop() != y) {
            mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
        }
        mHeaderViewVisible = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }
}
