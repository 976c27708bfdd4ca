/*
 * Backs an ingredient list whose rows show a name, an icon loaded through ImageAdapter, a selected
 * mark, and a letter header on the first row of each run of neighbouring items that share a first
 * character. notifyDataSetChanged rebuilds the section list before refreshing, so the
 * SectionIndexer methods and pinned header reflect the data as of the last notify. Runs are found
 * by comparing neighbours, so a letter that appears in two separate runs gets two sections.
 * Selection is a list of ingredient ids, and each change triggers a notify so that rows redraw
 * their marks.
 */
package com.dalteno.android.ui.ingredients;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalteno.android.R;
import com.dalteno.android.data.Ingredient;
import com.dalteno.android.ui.widget.ImageAdapter;
import com.dalteno.android.ui.widget.PinnedHeaderListView;
import com.dalteno.android.util.ImageFetcher;
import com.dalteno.android.util.StringUtil;

import java.util.ArrayList;

public class IngredientListAdapter extends ImageAdapter<Ingredient> implements PinnedHeaderListView.PinnedHeaderAdapter,
		SectionIndexer {

	/**
	 * addSelection keeps ids unique. getSelectedItemIdList returns this live list, not a copy.
	 */
	private ArrayList<Integer> mSelectedIngredientIdList = new ArrayList<Integer>();
	/**
	 * When false, rows get no letter header and the pinned header stays gone.
	 */
	private boolean mNeedTitle = true;
	/**
	 * Null until the first notifyDataSetChanged, and the SectionIndexer methods dereference it, so
	 * a notify must come first.
	 */
	private ArrayList<Section> mSectionList;
	/**
	 * A format with one placeholder that takes the ingredient's icon. It must be set before
	 * getView runs, because String.format throws on a null format.
	 */
	private String mImageUrlFormat;

	/**
	 * Marks a run: its first character and the adapter position where it starts.
	 */
	private class Section {
		char title;
		int position;
	}

	public IngredientListAdapter(Context context, ImageFetcher imageFetcher) {
		super(context, imageFetcher);
	}

	@Override
	public void setDatasource(ArrayList<Ingredient> datasource) {
		// Does not rebuild sections. Call notifyDataSetChanged after setting data so that the
		// index matches it.
		super.setDatasource(datasource);
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Sections are rebuilt before the base notify so that redrawn rows and headers read
		// current runs.
		buildSections();
		super.notifyDataSetChanged();
	}

	public void setImageUrlFormat( String urlFormat){
		this.mImageUrlFormat = urlFormat;
	}

	public void addSelection(int ingredientId) {
		if(!mSelectedIngredientIdList.contains(ingredientId)) {
			mSelectedIngredientIdList.add(ingredientId);
			notifyDataSetChanged();
		}
	}

	public void removeSelection(int ingredientId) {
		if (mSelectedIngredientIdList.contains(ingredientId)) {
			// The cast selects remove(Object) so that the id is removed by value rather than
			// treated as a list index.
			mSelectedIngredientIdList.remove((Integer)ingredientId);
			notifyDataSetChanged();
		}
	}

	public void clearSelections() {
		mSelectedIngredientIdList.clear();
		notifyDataSetChanged();
	}

	public boolean isCheckedEmpty() {
		return mSelectedIngredientIdList != null ? mSelectedIngredientIdList
				.isEmpty() : true;
	}

	public ArrayList<Integer> getSelectedItemIdList() {
		return mSelectedIngredientIdList;
	}

	public void setNeedTitle(boolean needTitle) {
		mNeedTitle = needTitle;
	}

	/**
	 * Row layout that subclasses may replace. It must still contain the three views looked up in
	 * getView.
	 */
	protected int getResourceId() {
		return R.layout.ingredient_list_item_content;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final IngredientListViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(getResourceId(), null);
			holder = new IngredientListViewHolder(mContext);
			holder.image = (ImageView) convertView
					.findViewById(R.id.ingredient_list_img);
			holder.title = (TextView) convertView
					.findViewById(R.id.ingredient_list_title);
			holder.header = (TextView) convertView
					.findViewById(R.id.list_item_header);
			convertView.setTag(holder);
		} else {
			holder = (IngredientListViewHolder) convertView.getTag();
		}
		final Ingredient ingredient = getItem(position);
		// Rebound on every call so that a recycled view carries its current ingredient, separate
		// from the holder tag.
		convertView.setTag(R.id.tag_ingredient_item, ingredient);
		if (mSelectedIngredientIdList.contains(ingredient.getId())) {
			holder.setSelected(true);
		} else {
			holder.setSelected(false);
		}

		holder.title.setText(ingredient.getName());
		displayImage(String.format(mImageUrlFormat, ingredient.getIcon()), holder.image);
		// With the default needTitle, this is the first row of each letter run.
		if (needTitle(position)) {
			holder.header.setText(getHeaderString(position));
			holder.header.setVisibility(View.VISIBLE);
		} else {
			holder.header.setVisibility(View.GONE);
		}

		return convertView;
	}

	protected String getHeaderString(int position) {
		Ingredient ingredient = getItem(position);
		// Concatenation turns the char into a one-character string. A null item gives "".
		return ingredient == null ? "" : ""
				+ getTitleChar(ingredient.getName());
	}
	

	@Override
	public int getPinnedHeaderState(int position) {
		// An empty list or a negative position hides the pinned header.
		if (getCount() == 0 || position < 0) {
			return PINNED_HEADER_GONE;
		}

		if (!mNeedTitle) {
			return PINNED_HEADER_GONE;
		}

		// The pinned header is pushed up when the next row starts a new letter.
		return isMove(position) ? PINNED_HEADER_PUSHED_UP
				: PINNED_HEADER_VISIBLE;
	}

	protected boolean needTitle(int position) {
		if (!mNeedTitle) {
			return false;
		}

		// firstTitlePos is 0, so position 0 always gets a header and every other row gets one when
		// its letter differs from the previous row's. For "Apple", "Avocado", "Basil", headers
		// appear at 0 and 2.
		boolean result = false;
		int firstTitlePos = 0;
		if (position == firstTitlePos || position == 0) {
			result = true;
		} else if (position >= firstTitlePos) {
			Ingredient entity = getItem(position);
			Ingredient last = getItem(position - 1);
			result = entity != null && last != null ? isDiff(entity, last)
					: false;
		}

		return result;
	}

	private boolean isMove(int position) {
		Ingredient entity = getItem(position);
		Ingredient next = getItem(position + 1);
		// True when the next row exists and starts a different letter, which is when the pinned
		// header is pushed up.
		return entity != null && next != null ? isDiff(entity, next) : false;
	}

	private boolean isDiff(Ingredient ingredient1, Ingredient ingredient2) {
		char cha1 = getTitleChar(ingredient1.getName());
		char cha2 = getTitleChar(ingredient2.getName());
		// A 0 character on either side never counts as a change, so such an item joins the run it
		// sits in.
		return cha1 != 0 && cha2 != 0 && cha1 != cha2;
	}

	@Override
	public void configurePinnedHeader(View headerView, int position, int alpaha) {

		// The alpha argument is unused. Only the header text is updated for the given position.
		TextView headerTextView = (TextView) headerView
				.findViewById(R.id.list_item_header);
		headerTextView.setText(getHeaderString(position));
	}

	@Override
	public int getPositionForSection(int pos) {
		// 35 is '#'
		if (35 == pos)
			return -1;
		for (Section section : mSectionList) {
			if (section.title == pos) {
				return section.position;
			}
		}

		return -100;
	}

	@Override
	public int getSectionForPosition(int pos) {
		// Returns a start position, not a section index. It walks until the first section that
		// starts after pos and steps back one, and if none starts after pos the last section is
		// used. With starts 0 and 2, pos 1 gives 0 and pos 5 gives 2.
		Section section = null;
		for (int i = 0; i < mSectionList.size(); i++) {
			section = mSectionList.get(i);
			if (section.position > pos) {
				section = mSectionList.get(i - 1);
				break;
			}
		}
		return section.position;
	}

	@Override
	public Object[] getSections() {
		// The array holds Section objects, not strings.
		return mSectionList.toArray();
	}

	private void buildSections() {
		// A fresh list on every rebuild. Null data leaves it empty.
		mSectionList = new ArrayList<Section>();
		Ingredient last = null;
		if( mDataSource != null){
			for (int i = 0; i < mDataSource.size(); i++) {
				Ingredient ingredient = mDataSource.get(i);
				// The first item always opens a section.
				if (last == null) {
					Section section = new Section();
	
					section.position = i;
					section.title = getTitleChar(ingredient.getName());
					mSectionList.add(section);
				} else {
					if (isDiff(ingredient, last)) {
						Section section = new Section();
	
						section.position = i;
						section.title = getTitleChar(ingredient.getName());
						mSectionList.add(section);
					}
				}
	
				// Each item is compared only with its immediate predecessor.
				last = ingredient;
			}
		}
	}

	private char getTitleChar(String title) {
		return StringUtil.getFirstCharUpperCase(title);
	}
}
