/*
 * Callbacks a host activity provides so fragments can open search screens, search results, topic
 * profiles or user profiles inside the container of the tab named by tabName.
 */
package com.dalteno.android.ui;

import com.dalteno.android.data.Collection;

import java.util.ArrayList;

public interface OnInteractionListener {
	
	public void showSearchTopicFragment(String tabName);

	public void showSearchDishFragment(String tabName);

	public void showSearchDishResult(String tabName, String keyword,
			int searchType);

	public void showSearchDishResult(String tabName,
			ArrayList<Integer> ingredientIdList);

	public void showTopicProfileFragment(String tabName, Collection collection);

    public void showUserProfileFragment(String tabName, int userId);
}
