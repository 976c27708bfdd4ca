/*
 * Builds a title bar of three text views (a title plus left and right texts with optional
 * drawables) and passes their clicks to one listener. Each constructor runs init in a fixed order:
 * read the XML attributes into fields, then inflate the layout and find the views, then copy the
 * fields into the views. updateView needs both earlier steps. After construction, setTitle,
 * setLeftText and setRightText change the views directly. A click on any of the three views
 * reaches the listener, which tells them apart by comparing the view id with the BTN_ID constants.
 */
package com.dalteno.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalteno.android.R;

public class TitleBar extends RelativeLayout implements View.OnClickListener {

    /**
     * Each constant equals the id of the matching view in the layout, so a listener can compare
     * view.getId() against it.
     */
    public static final int BTN_ID_TITLE_TXT = R.id.titlebar_title;
    public static final int BTN_ID_LEFT_TXT = R.id.titlebar_text_left;
    public static final int BTN_ID_RIGHT_TXT = R.id.titlebar_text_right;

    private TextView mTitleView;
    private TextView mLeftTextView;
    private TextView mRightTextView;

    /**
     * Only one listener is kept: setting a new one replaces the old, and while it is null, clicks
     * are dropped.
     */
    private OnActionBarClickListener mListener;

    private String mTitle;
    private String mTextLeft;
    private String mTextRight;
    private int mTextColorLeft;
    private int mTextColorRight;
    private Drawable mDrawableLeft;
    private Drawable mDrawableRight;

    public interface OnActionBarClickListener {
        public void onActionBarClick(View view);
    }

    public void setOnActionBarClickListener(OnActionBarClickListener listener) {
        this.mListener = listener;
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public TitleBar(Context context) {
        super(context);

        init(context, null);
    }

    /**
     * With a null AttributeSet, as from the one-argument constructor, the fields keep their
     * defaults: null texts and drawables, and colors of 0.
     */
    private void init(Context context, AttributeSet attrs) {
        parseAttrs(context, attrs);
        initView(context);
        updateView();
    }

    private void updateView() {
        setLeftText(mTextLeft, mDrawableLeft, mTextColorLeft);
        setRightText(mTextRight, mDrawableRight, mTextColorRight);
        mTitleView.setText(mTitle);
    }

    private void initView(Context context) {
        // Inflating with this as root attaches the layout's children to the bar and returns the
        // bar itself, so findViewById searches those children.
        View view = LayoutInflater.from(context).inflate(R.layout.global_titlebar, this);

        mTitleView = (TextView) view.findViewById(R.id.titlebar_title);
        mLeftTextView = (TextView) view.findViewById(R.id.titlebar_text_left);
        mRightTextView = (TextView) view.findViewById(R.id.titlebar_text_right);

        mLeftTextView.setOnClickListener(this);
        mRightTextView.setOnClickListener(this);
        mTitleView.setOnClickListener(this);
    }

    // get attributes from xml
    private void parseAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // A missing text or drawable attribute leaves null, and a missing color falls back to
            // the com_text_color_dark_light resource. The array is recycled once all values are
            // read.
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.TitleBar);

            mTitle = typedArray.getString(R.styleable.TitleBar_titleBarTitle);
            mTextLeft = typedArray
                    .getString(R.styleable.TitleBar_titleBarLeftText);
            mTextRight = typedArray
                    .getString(R.styleable.TitleBar_titleBarRightText);

            mDrawableLeft = typedArray
                    .getDrawable(R.styleable.TitleBar_titleBarLeftDrawable);
            mDrawableRight = typedArray
                    .getDrawable(R.styleable.TitleBar_titleBarRightDrawable);
            mTextColorLeft = typedArray
                    .getColor(R.styleable.TitleBar_titleBarLeftTextColor,
                            context.getResources().getColor(R.color.com_text_color_dark_light));
            mTextColorRight = typedArray
                    .getColor(R.styleable.TitleBar_titleBarRightTextColor,
                            context.getResources().getColor(R.color.com_text_color_dark_light));

            typedArray.recycle();
        }
    }

    // Common methods
    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    /**
     * textColor goes straight to setTextColor, so it must be a resolved color value, not a color
     * resource id.
     */
    public void setLeftText(CharSequence text, Drawable drawable, int textColor) {
        mLeftTextView.setText(text);
        // The drawable goes into the left slot at its own intrinsic size, and null removes any
        // earlier drawable.
        mLeftTextView.setCompoundDrawablesWithIntrinsicBounds(drawable,
                null, null, null);
        mLeftTextView.setTextColor(textColor);

    }

    public void setRightText(CharSequence text, Drawable drawable, int textColor) {
        mRightTextView.setText(text);
        // Unlike the left text, the drawable goes into the right slot.
        mRightTextView.setCompoundDrawablesWithIntrinsicBounds(null,
                null, drawable, null);
        mRightTextView.setTextColor(textColor);
    }

    @Override
    public void onClick(View v) {
        if (null != mListener) {
            mListener.onActionBarClick(v);
        }
    }
}
