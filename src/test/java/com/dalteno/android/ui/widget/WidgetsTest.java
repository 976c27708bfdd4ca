/*
 * Robolectric tests of three custom widgets: HeaderFooterGridView, PinnedHeaderListView and
 * LinearListView. Each test feeds its widget from LetterAdapter, whose rows are 50 px high and
 * whose pinned-header state depends on where a run of equal first letters ends. Views are measured
 * and laid out by hand before any child's position or size is checked.
 */
package com.dalteno.android.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs with a plain Application instead of the one the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Rows 50 px high; sections by first letter. */
    private class LetterAdapter extends ArrayAdapter<String>
            implements PinnedHeaderListView.PinnedHeaderAdapter, SectionIndexer {
        /**
         * Copies the items into an ArrayList because the list from Arrays.asList has a fixed size,
         * and add() on the adapter would then fail.
         */
        LetterAdapter(String... items) {
            super(mContext, android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList(items)));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            // A fixed height of 50 px makes the pixel offsets in the pinned-header test
            // predictable.
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            return view;
        }

        private boolean sectionEnd(int position) {
            // True when the next item starts with a different character; the last item has no next
            // one, so it is false.
            return position + 1 < getCount() && getItem(position).charAt(0) != getItem(position + 1).charAt(0);
        }

        public int getPinnedHeaderState(int position) {
            // A negative position hides the header; the last row of a section pushes it up; any
            // other row shows it. For example, in a1 a2 b1, position 1 (a2) gives PUSHED_UP.
            return position < 0 ? PINNED_HEADER_GONE
                    : sectionEnd(position) ? PINNED_HEADER_PUSHED_UP : PINNED_HEADER_VISIBLE;
        }

        public void configurePinnedHeader(View headerView, int position, int alpha) {
            ((TextView) headerView).setText(getItem(position).substring(0, 1));
        }

        /**
         * Returns the first index whose upper-cased first character equals the requested section;
         * with no match it returns -1 for '#' and -100 for any other section.
         */
        public int getPositionForSection(int letter) {
            for (int i = 0; i < getCount(); i++) {
                if (Character.toUpperCase(getItem(i).charAt(0)) == letter) {
                    return i;
                }
            }
            return letter == '#' ? -1 : -100;
        }

        public int getSectionForPosition(int position) {
            return 0;
        }

        public Object[] getSections() {
            return new Object[0];
        }
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static TextView row(Context context, int height) {
        TextView view = new TextView(context);
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return view;
    }

    @Test
    public void gridHeaderAndFooterRowsSpanTheGridWithIdMinusOne() {
        HeaderFooterGridView grid = new HeaderFooterGridView(mContext);
        grid.setNumColumns(2);
        grid.addHeaderView(new TextView(mContext));
        grid.addFooterView(new TextView(mContext));
        grid.setAdapter(new LetterAdapter("a", "b", "c"));
        // header + filler, a b, c + filler, footer + filler
        assertEquals(8, grid.getCount());
        assertEquals(-1, grid.getItemIdAtPosition(0));
        // Position 2 is "a"; an ArrayAdapter's id is its own position, here 0.
        assertEquals(0, grid.getItemIdAtPosition(2));
        assertEquals("c", grid.getItemAtPosition(4));
        assertEquals(-1, grid.getItemIdAtPosition(5));
        // The footer at position 6 has no item, and its id is -1 like the header's.
        assertNull(grid.getItemAtPosition(6));
        assertEquals(-1, grid.getItemIdAtPosition(6));
        layout(grid, 200, 800);
        // The header spans both columns, so it is as wide as the grid.
        assertEquals(200, grid.getChildAt(0).getWidth());
    }

    @Test
    public void pinnedHeaderIsPushedUpAtTheSectionEnd() {
        PinnedHeaderListView list = new PinnedHeaderListView(mContext);
        // The list header shifts adapter items down by one, so list position 2 is a2.
        list.addHeaderView(row(mContext, 50));
        TextView pinned = row(mContext, 50);
        list.setPinnedHeader(pinned);
        list.setAdapter(new LetterAdapter("a1", "a2", "b1", "b2", "b3", "b4", "b5"));
        layout(list, 200, 150);
        list.setSelectionFromTop(2, -30); // a2, the last of section a, 30 px past the top
        layout(list, 200, 150);
        assertEquals("a", pinned.getText().toString());
        // a2 ends its section, so the header is pushed up by the 30 px that a2 has scrolled past
        // the top.
        assertEquals(-30, pinned.getTop());
        list.setSelectionFromTop(3, 0); // b1
        layout(list, 200, 150);
        assertEquals("b", pinned.getText().toString());
        assertEquals(0, pinned.getTop());
    }

    @Test
    public void linearListViewFollowsItsAdapter() {
        LinearListView list = new LinearListView(mContext);
        LetterAdapter adapter = new LetterAdapter("a", "b");
        list.setAdapter(adapter);
        assertEquals(2, list.getChildCount());
        // Adding to the adapter notifies the view, which rebuilds its children to match the new
        // count.
        adapter.add("c");
        assertEquals(3, list.getChildCount());
        final Object[] click = new Object[4];
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                click[0] = parent;
                click[1] = view;
                click[2] = position;
                click[3] = id;
            }
        });
        list.getChildAt(2).performClick();
        // The listener receives a null parent, the clicked child, its position, and an id equal to
        // that position.
        assertEquals(Arrays.asList(null, list.getChildAt(2), 2, 2L), Arrays.asList(click));
        assertEquals("c", ((TextView) list.getChildAt(2)).getText().toString());
    }
}
