/*
 * Adds full-width header and footer rows to a GridView by wrapping its adapter. Each added view is
 * put in a FullWidthLayout and kept in one of two lists. setAdapter then wraps the given adapter
 * in HeaderFooterAdapter, which orders cells as header rows, then data cells, then footer rows.
 * Every count and position is worked out from columns(), so setNumColumns asks the wrapper to
 * recount. If both lists are empty when setAdapter runs, the adapter is not wrapped, and views
 * added later are never shown.
 */
package com.dalteno.android.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView with full-width header and footer rows, added before setAdapter. Each such row is
 * one cell holding the view, stretched over the grid's width, and empty cells filling the row;
 * the last data row is filled out too when there are footers. Header, footer and filler cells
 * have no item (null) and id -1; data cells report their adapter's item and id.
 */
public class HeaderFooterGridView extends GridView {
    /**
     * Holds the FullWidthLayout wrappers, not the caller's views, in display order; the footer
     * list below works the same way.
     */
    private final ArrayList<View> mHeaderViews = new ArrayList<View>();
    private final ArrayList<View> mFooterViews = new ArrayList<View>();
    /**
     * The count last passed to setNumColumns, or AUTO_FIT until it is called.
     */
    private int mNumColumns = AUTO_FIT;

    public HeaderFooterGridView(Context context) {
        super(context);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v) {
        mHeaderViews.add(wrap(v));
    }

    public void addFooterView(View v) {
        mFooterViews.add(wrap(v));
    }

    /**
     * The container makes the view measure at the grid's full content width instead of one
     * column's width.
     */
    private View wrap(View v) {
        FrameLayout container = new FullWidthLayout(getContext());
        container.addView(v);
        return container;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // With nothing to add, the caller's adapter is set as it is, so getAdapter returns it
        // unwrapped.
        super.setAdapter(mHeaderViews.isEmpty() && mFooterViews.isEmpty() ? adapter : new HeaderFooterAdapter(adapter));
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        mNumColumns = numColumns;
        // The number of filler cells depends on the columns.
        if (getAdapter() instanceof HeaderFooterAdapter) {
            ((HeaderFooterAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * The columns asked for; with AUTO_FIT, those of the last layout.
     */
    private int columns() {
        // Falls back to 1 when neither value is positive, so the adapter's divisions and
        // remainders never use zero.
        return Math.max(1, mNumColumns > 0 ? mNumColumns : getNumColumns());
    }

    /**
     * Measures itself as wide as the grid's content, not its cell.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // This uses the grid's latest measured width minus its padding. For example, a 720 px
            // grid with 16 px padding on each side gives 688.
            int width = HeaderFooterGridView.this.getMeasuredWidth() - HeaderFooterGridView.this.getPaddingLeft()
                    - HeaderFooterGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class HeaderFooterAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        HeaderFooterAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            if (adapter != null) {
                // Forwards the wrapped adapter's change events, so the grid recounts cells
                // whenever the data changes.
                adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onInvalidated() {
                        notifyDataSetInvalidated();
                    }
                });
            }
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        /**
         * Each header fills a whole row: its first cell holds the view and the rest are fillers.
         */
        private int headerCells() {
            return mHeaderViews.size() * columns();
        }

        private int dataCells() {
            int count = mAdapter == null ? 0 : mAdapter.getCount();
            // With footers, the last data row is padded so the first footer starts a new row. For
            // example, 7 items in 3 columns gives 7 + 3 - 7 % 3 = 9 cells, two of them fillers.
            if (mFooterViews.isEmpty() || count % columns() == 0) {
                return count;
            }
            return count + columns() - count % columns();
        }

        /**
         * The data position of a cell, or -1 for a header, footer or filler cell.
         */
        private int dataPosition(int position) {
            // With 2 headers and 3 columns, positions 0 to 5 are header cells and position 6 is
            // data item 0. Positions past the adapter's count (fillers and footers) give -1.
            int dataPosition = position - headerCells();
            return dataPosition >= 0 && mAdapter != null && dataPosition < mAdapter.getCount() ? dataPosition : -1;
        }

        @Override
        public int getCount() {
            // With 2 headers, 7 items, 1 footer and 3 columns, this is 6 + 9 + 3 = 18 cells.
            return headerCells() + dataCells() + mFooterViews.size() * columns();
        }

        @Override
        public Object getItem(int position) {
            int dataPosition = dataPosition(position);
            return dataPosition < 0 ? null : mAdapter.getItem(dataPosition);
        }

        @Override
        public long getItemId(int position) {
            int dataPosition = dataPosition(position);
            return dataPosition < 0 ? -1 : mAdapter.getItemId(dataPosition);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter != null && mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Fillers are disabled, so not every item is enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int dataPosition = dataPosition(position);
            // Of the cells that are not data, only a row's first cell, which holds the header or
            // footer, is enabled.
            return dataPosition >= 0 ? mAdapter.isEnabled(dataPosition) : fixedView(position) != null;
        }

        @Override
        public int getViewTypeCount() {
            // Header, footer and filler cells take no view type of their own. With no adapter, 1
            // is returned because a count of at least one is required.
            return mAdapter == null ? 1 : mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int dataPosition = dataPosition(position);
            // ITEM_VIEW_TYPE_IGNORE keeps the grid from recycling these views or passing them back
            // as convertView.
            return dataPosition >= 0 ? mAdapter.getItemViewType(dataPosition) : AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        /**
         * The header or footer view whose row starts at this cell, else null.
         */
        private View fixedView(int position) {
            // Only the first cell of a row can hold a header or footer.
            if (position % columns() != 0) {
                return null;
            }
            if (position < headerCells()) {
                return mHeaderViews.get(position / columns());
            }
            // With the counts above, position 15 gives (15 - 6 - 9) / 3 = 0, the first footer.
            // Position 9 is a data filler and fails the check below, which returns null.
            int footer = (position - headerCells() - dataCells()) / columns();
            return position >= headerCells() + dataCells() ? mFooterViews.get(footer) : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int dataPosition = dataPosition(position);
            if (dataPosition >= 0) {
                // A data view is returned as the adapter builds it. Because fixed cells are
                // ignored for recycling, any convertView here came from a data cell.
                return mAdapter.getView(dataPosition, convertView, parent);
            }
            View view = fixedView(position);
            if (view == null) {
                // A filler cell as tall as the row's header or footer.
                View rowStart = fixedView(position - position % columns());
                view = new View(parent.getContext());
                view.setVisibility(INVISIBLE);
                // getHeight is the row-start view's last laid-out height, 0 before its first
                // layout. Fillers after the data have no row start and get 0.
                view.setMinimumHeight(rowStart == null ? 0 : rowStart.getHeight());
            }
            return view;
        }
    }
}
