package com.dalteno.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * A column of letters ('#', then A to Z) beside a list: touching a letter shows it in the hint
 * view and scrolls the list to that letter's section, which the list's adapter (a
 * SectionIndexer) gives for the letter's char. The adapter's positions leave out the list's
 * header views, so '#', at -1, lands on the first header.
 */
public class SideBar extends View {
    private static final char[] LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ListView mListView;
    private TextView mHintView;

    public SideBar(Context context) {
        super(context);
        init();
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setColor(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setListView(ListView listView) {
        mListView = listView;
    }

    public void setTextView(TextView hintView) {
        mHintView = hintView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (mHintView != null) {
                mHintView.setText(String.valueOf(LETTERS[index]));
                mHintView.setVisibility(VISIBLE);
            }
            if (mListView != null) {
                ListAdapter adapter = mListView.getAdapter();
                if (adapter instanceof WrapperListAdapter) {
                    adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
                }
                if (adapter instanceof SectionIndexer) {
                    // A letter with no section gives a position below -1: the list stays.
                    int position = ((SectionIndexer) adapter).getPositionForSection(LETTERS[index])
                            + mListView.getHeaderViewsCount();
                    if (position >= 0) {
                        mListView.setSelection(position);
                    }
                }
            }
        } else if (mHintView != null) {
            mHintView.setVisibility(INVISIBLE);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f,
                    itemHeight * i + (itemHeight + mPaint.getTextSize()) / 2, mPaint);
        }
    }
}
