/*
 * Hosts a navigation drawer whose five rows switch among top-level tab fragments, each kept in its
 * own content container, and implements the callbacks that those fragments use to push search,
 * result and profile screens over their tab's container. onCreate builds the row data before the
 * adapter reads it, wires the toolbar toggle, opens row 2 on first launch, and watches the back
 * stack so the toolbar shows either the drawer indicator or an up arrow that pops.
 * switchDrawerItem clears all pushed screens, detaches the other fragments and attaches the chosen
 * tab's fragment. The signed-in user's profile, requested from onCreate, fills the drawer header,
 * and onActivityResult hands edited items back to fragments found by tag.
 */
package com.dalteno.android.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalteno.android.DataManager;
import com.dalteno.android.DaltenoApp;
import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.VolleyManager;
import com.dalteno.android.data.Collection;
import com.dalteno.android.data.Dish;
import com.dalteno.android.data.UserRsp;
import com.dalteno.android.net.MeDataGetter;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.ui.Shop.ShopMainFragment;
import com.dalteno.android.ui.dishes.DishMainFragment;
import com.dalteno.android.ui.dishes.DishProfileActivity;
import com.dalteno.android.ui.ingredients.IngredientMainFragment;
import com.dalteno.android.ui.me.MeMainFragment;
import com.dalteno.android.ui.me.UserProfileFragment;
import com.dalteno.android.ui.search.SearchDishFragment;
import com.dalteno.android.ui.search.SearchTopicFragment;
import com.dalteno.android.ui.topics.TopicMainFragment;
import com.dalteno.android.ui.topics.TopicEditFragment;
import com.dalteno.android.ui.topics.TopicProfileFragment;
import com.dalteno.android.ui.widget.CircleImageView;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.ImageCache;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.PrefUtils;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements OnInteractionListener,
		View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Created in onCreate before the adapter is attached; DrawerListAdapter inflates every row
     * with it.
     */
    private LayoutInflater mLayoutInflater;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerList;
	private LinearLayout mDrawerLeftLayout;
	private RelativeLayout mDrawerHeader;
	private ImageView mDrawerHeaderImgVw;
	private ImageView mAvatarView;
	private TextView mUserName;

	/**
	 * One entry per drawer row, filled by generateDrawerListObject. Index i must mean the same tab
	 * here as in getDrawerContentTagByPos and getDrawerContentIdByPos, because switchDrawerItem
	 * uses the same position for all three.
	 */
	private ArrayList<DrawerListObj> mDrawerListObjList = new ArrayList<DrawerListObj>();
	private DrawerListAdapter mDrawerListAdapter;

	private CharSequence mDrawerTitle;
	/**
	 * Current toolbar title. setTitle stores it and onDrawerClosed reapplies it.
	 */
	private CharSequence mTitle;
	private Toolbar mToolbar;

	/**
	 * Tag of the tab shown last. It starts as the dish tab and is then replaced by the tag
	 * getDrawerContentTagByPos returns, which is never empty.
	 */
	private String mLastDrawerTabName = DishMainFragment.TAG;

    /**
     * Stays null until a non-null profile response arrives. updateUserView does nothing while it
     * is null.
     */
    private UserRsp mUserRsp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "[onCreate] + BEGIN");

		// Must run before the adapter is set, so getCount sees the five rows and switchDrawerItem
		// can read their titles.
		generateDrawerListObject();

		mTitle = mDrawerTitle = getTitle();

		setContentView(R.layout.activity_main);

        mLayoutInflater = LayoutInflater.from(this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_layout);
		setSupportActionBar(mToolbar);
		// Turns on the home button so the toggle has a navigation icon to draw the drawer
		// indicator or up arrow on.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mToolbar.setTitleTextAppearance(this, R.style.Text_Title);
		mToolbar.setTitle(mTitle);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Ties the toolbar navigation button to opening and closing the drawer.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                mToolbar, R.string.drawer_open, R.string.drawer_close) {

			public void onDrawerClosed(View view) {
                LogUtil.d(TAG, "[onDrawerClosed]");
				// Puts the current tab's title back when the drawer closes.
				getSupportActionBar().setTitle(mTitle);
				invalidateOptionsMenu(); // creates call to
												// onPrepareOptionsMenu()
			}

			public void onDrawerOpened(View drawerView) {
                LogUtil.d(TAG, "[onDrawerOpened]");
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mDrawerLeftLayout = (LinearLayout) findViewById(R.id.drawer_left_layout);
		mDrawerHeader = (RelativeLayout)findViewById(R.id.drawer_header_layout);
		mDrawerList = (ListView) findViewById(R.id.drawer_listview);
		mDrawerListAdapter = new DrawerListAdapter();

		mDrawerList.setAdapter(mDrawerListAdapter);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
				switchDrawerItem(position);
			}
		});

		mAvatarView = (CircleImageView) findViewById(R.id.drawer_header_avatar);
		mUserName = (TextView)findViewById(R.id.drawer_header_username);
        mDrawerHeaderImgVw = (ImageView)findViewById(R.id.drawer_header_bg);

        mAvatarView.setOnClickListener(this);
        mUserName.setOnClickListener(this);
        mDrawerHeaderImgVw.setOnClickListener(this);

		// Only on first creation. After recreation the FragmentManager restores the fragments
		// itself, and adding another would stack a duplicate. Position 2 maps to the shop tab.
		if (savedInstanceState == null) {
			switchDrawerItem(2);
		}

        // DO REQUEST MY COLLECTIONS when launch APP
        DataManager.getInstance().requestMyCollections();

		// Runs after every push or pop so the toolbar icon matches the back stack depth.
		getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {
					@Override
					public void onBackStackChanged() {
						final FragmentManager fm = getSupportFragmentManager();
						final int backStackEntryCount = fm
								.getBackStackEntryCount();
                        LogUtil.i(TAG, "[onBackStackChanged] backStackEntryCount = " + backStackEntryCount);

						for (int i = 0; i < backStackEntryCount; i++) {
							FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
                            LogUtil.i(TAG, "[onBackStackChanged] i = " + i + ", entry = " + entry.getId());
						}

						// With pushed screens the drawer icon is hidden and an up arrow shows;
						// with none the drawer icon returns.
						if (backStackEntryCount > 0) {
							mDrawerToggle.setDrawerIndicatorEnabled(false);
						} else {
							mDrawerToggle.setDrawerIndicatorEnabled(true);
						}

						// Replaced on every change, so the captured backStackEntryCount is the
						// depth right after the latest change. For example, one pushed search
						// screen gives 1, and a tap on the arrow pops it.
						mDrawerToggle
								.setToolbarNavigationClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (backStackEntryCount > 0) {
											getSupportFragmentManager()
													.popBackStack();
										} else {
											mDrawerToggle.syncState();
										}
									}
								});
					}
				});

        // GET USER RSP
        requestUserRsp();

        LogUtil.d(TAG, "[onCreate] + END");
	}

    @Override
    public void onClick(View v) {
        // Tapping the header avatar or name opens row 4, the Me tab. A tap on the header
        // background is received but does nothing.
        if (v == mAvatarView || v == mUserName) {
            switchDrawerItem(4);
        } else if (v == mDrawerHeaderImgVw) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Calls destory on the shared ImageLoaderMgr when this activity goes away.
        ImageLoaderMgr.getInstance().destory();
    }

    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs after the view state has been restored, so the indicator matches whether the
		// drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle must see configuration changes to keep its icon in step.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Overrides the activity title so the value survives in mTitle for onDrawerClosed.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	public void showSearchTopicFragment(String tabName) {
		// An empty tab name does nothing. Otherwise tabName picks the container through
		// getDrawerContentIdByName, so the search screen replaces content only inside the calling
		// tab's container.
		if (!TextUtils.isEmpty(tabName)) {

			final int contentLayoutId = getDrawerContentIdByName(tabName);

			SearchTopicFragment searchCollectionFragment = SearchTopicFragment
					.newInstance(tabName);

			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(contentLayoutId, searchCollectionFragment,
					SearchTopicFragment.TAG);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// A back stack entry lets Back or the toolbar arrow return to the tab's previous
			// screen. commitAllowingStateLoss lets the commit run even after the state is saved,
			// but such a change may be lost on restore.
			transaction.addToBackStack(null);
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void showSearchDishFragment(String tabName) {
		// Unlike its siblings this one has no empty check. tabName must be non-null because
		// getDrawerContentIdByName calls equalsIgnoreCase on it.
		final int contentLayoutId = getDrawerContentIdByName(tabName);

		SearchDishFragment searchDishFragment = SearchDishFragment
				.newInstance(tabName);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(contentLayoutId, searchDishFragment,
				SearchDishFragment.TAG);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void showSearchDishResult(String tabName, String keyword,
			int searchType) {
		if (!TextUtils.isEmpty(tabName)) {
			final int contentLayoutId = getDrawerContentIdByName(tabName);

			Fragment dishMainFragment = DishMainFragment
					.getPostsMatchKeywordFragment(keyword, searchType);

			final FragmentManager manager = getSupportFragmentManager();

			FragmentTransaction transaction = manager.beginTransaction();
			// The result list is added under DishMainFragment.TAG, the same tag as the dish tab
			// itself, and no transition animation is set.
			transaction
					.replace(contentLayoutId, dishMainFragment, DishMainFragment.TAG);
			transaction.addToBackStack(null);
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void showSearchDishResult(String tabName,
			ArrayList<Integer> ingredientIdList) {
		// Needs a tab name and at least one ingredient id. An empty list opens nothing and sends
		// no tracking event.
		if (!TextUtils.isEmpty(tabName) && ingredientIdList != null
				&& !ingredientIdList.isEmpty()) {

			final int contentLayoutId = getDrawerContentIdByName(tabName);

			Fragment dishMainFragment = DishMainFragment
					.getPostsMatchIngredientsFragment(ingredientIdList);

			final FragmentManager manager = getSupportFragmentManager();

			FragmentTransaction transaction = manager.beginTransaction();
			transaction
					.replace(contentLayoutId, dishMainFragment, DishMainFragment.TAG);
			transaction.addToBackStack(null);
			transaction.commitAllowingStateLoss();

			DaltenoApp.getInstance().sendTrackScreen("DishList_FromIngredients");
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void showTopicProfileFragment(String tabName, Collection collection) {
		// A null collection opens nothing, since the profile fragment is built from it.
		if (!TextUtils.isEmpty(tabName) && collection != null) {
			final int contentLayoutId = getDrawerContentIdByName(tabName);

			TopicProfileFragment topicProfileFragment = TopicProfileFragment
					.newInstance(tabName, collection);

			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(contentLayoutId, topicProfileFragment,
					TopicProfileFragment.TAG);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.addToBackStack(null);
			transaction.commitAllowingStateLoss();
		}
	}

    @Override
    public void showUserProfileFragment(String tabName, int userId) {
        // A userId of 0 counts as no user. This entry is named UserProfileFragment.TAG, but
        // switchDrawerItem pops every entry whatever its name.
        if (!TextUtils.isEmpty(tabName) && userId != 0) {
            final int contentLayoutId = getDrawerContentIdByName(tabName);

            UserProfileFragment userProfileFragment =
                    UserProfileFragment.newInstance(tabName, userId);

            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(contentLayoutId, userProfileFragment,
                    UserProfileFragment.TAG);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(UserProfileFragment.TAG);
            transaction.commitAllowingStateLoss();
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        LogUtil.d(TAG, "[onActivityResult] after super, requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Each case takes the updated item from the result Intent and hands it to the fragment
        // currently registered under the tag it was added with. Only RESULT_OK with a non-null
        // Intent is acted on.
        switch (requestCode) {
            case DishMainFragment.REQ_DISH_PROFILE_FROM_DISH_MAIN:{
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Dish updatedDish = data.getParcelableExtra(DishProfileActivity.EXTRA_DATA);

                    DishMainFragment dishMainFragment = (DishMainFragment) getSupportFragmentManager()
                            .findFragmentByTag(DishMainFragment.TAG);
                    dishMainFragment.updateDishListItem(updatedDish);
                }
                break;
            }
            case TopicProfileFragment.REQ_DISH_PROFILE_FROM_TOPIC_PROFILE:{
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Dish updatedDish = data.getParcelableExtra(DishProfileActivity.EXTRA_DATA);

                    TopicProfileFragment topicProfileFragment = (TopicProfileFragment) getSupportFragmentManager()
                            .findFragmentByTag(TopicProfileFragment.TAG);
                    topicProfileFragment.updateDishListItem(updatedDish);
                }
                break;
            }
            case TopicProfileFragment.REQ_TOPIC_EDIT:{
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // A null collection extra skips the description refresh but still allows the
                    // deleted check below.
                    Collection updatedCollection = data.getParcelableExtra(TopicEditFragment.KEY_COLLECTION);
                    if (updatedCollection != null) {
                        TopicProfileFragment topicProfileFragment = (TopicProfileFragment) getSupportFragmentManager()
                                .findFragmentByTag(TopicProfileFragment.TAG);
                        topicProfileFragment.updateTopicDescription(updatedCollection);
                    }

                    // When the topic was deleted, Back pops the profile screen so a deleted topic
                    // is not left on screen.
                    boolean deleted = data.getBooleanExtra(TopicEditFragment.COLLECTION_DELETED, false);
                    if (deleted) {
                        onBackPressed();
                    }
                }
                break;
            }
        }
	}

	private void switchDrawerItem(int position) {
        LogUtil.d(TAG, "[switchDrawerItem] + BEGIN, position = " + position);

        // Position must be 0 to 4, because the title lookup at the end indexes the five-row list.
        // Row 3 maps to drawer_content_topic and TopicMainFragment.TAG.
        final int viewHolderId = getDrawerContentIdByPos(position);
		final String contentTag = getDrawerContentTagByPos(position);

		// always pop last Fragment BackStack first
		FragmentManager fm = getSupportFragmentManager();
        int backStackEntryCount = fm.getBackStackEntryCount();
        LogUtil.i(TAG, "[switchDrawerItem] before pop, getBackStackEntryCount " + backStackEntryCount);
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so screens pushed on the old
		// tab are gone. It runs immediately so the lookup below sees the popped state.
		if (backStackEntryCount > 0
				&& !TextUtils.isEmpty(mLastDrawerTabName)) {
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
        backStackEntryCount = fm.getBackStackEntryCount();
        LogUtil.i(TAG, "[switchDrawerItem] after pop, getBackStackEntryCount " + backStackEntryCount);

		// Each tab has its own container, so a fragment placed there earlier is reused instead of
		// created again.
		Fragment newFragment = fm.findFragmentById(viewHolderId);
        LogUtil.i(TAG, "[switchDrawerItem] new fragment = " + newFragment);
		FragmentTransaction ft = fm.beginTransaction();

		// New fragments are created, tagged and tracked only on a tab's first visit. Later visits
		// just reattach the existing one.
		if (newFragment == null) {
			String fragmentTag = null;

			if (DishMainFragment.TAG.equals(contentTag)) {
				newFragment = DishMainFragment.newInstance();
				fragmentTag = DishMainFragment.TAG;

				DaltenoApp.getInstance().sendTrackScreen("DishList_Home");
			} else if (IngredientMainFragment.TAG.equals(contentTag)) {
				newFragment = IngredientMainFragment.newInstance();
				fragmentTag = IngredientMainFragment.TAG;

				DaltenoApp.getInstance().sendTrackScreen("IngredientsView");
			} else if (ShopMainFragment.TAG.equals(contentTag)) {
				newFragment = ShopMainFragment.newInstance();
				fragmentTag = ShopMainFragment.TAG;

				DaltenoApp.getInstance().sendTrackScreen("ShopView");
			} else if (TopicMainFragment.TAG.equals(contentTag)) {
				newFragment = TopicMainFragment.newInstance();
				fragmentTag = TopicMainFragment.TAG;

				DaltenoApp.getInstance().sendTrackScreen("TopicList_Default");
			} else if (MeMainFragment.TAG.equals(contentTag)) {
				newFragment = MeMainFragment.newInstance();
				fragmentTag = MeMainFragment.TAG;

				DaltenoApp.getInstance().sendTrackScreen("UserProfile_Self");
			} else {
                LogUtil.e(TAG, "Error Tab Type");
            }

            LogUtil.i(TAG, "[switchDrawerItem] new fragment and do add fragment:" + newFragment);
			ft.add(viewHolderId, newFragment, fragmentTag);
		}

		// Every other fragment is detached except ImageCache.RetainFragment instances. Null slots
		// in the list are skipped.
		final ArrayList<Fragment> fragments = (ArrayList<Fragment>) fm
				.getFragments();

		if (fragments != null && !fragments.isEmpty()) {
			for (Fragment fragment : fragments) {
                LogUtil.i(TAG, "[switchDrawerItem] fragments = " + fragment);
                if (!(fragment instanceof ImageCache.RetainFragment) && fragment != null && fragment != newFragment) {
                    LogUtil.i(TAG, "[switchDrawerItem] detach old fragment = " + fragment);
					ft.detach(fragment);
				}
			}
		}

        // ONLY show one Fragment in the screen, use detach / attach
        LogUtil.i(TAG, "[switchDrawerItem] attach new fragment = " + newFragment);
		// With the others detached, only this tab's fragment keeps its view.
		ft.attach(newFragment);
		ft.commitAllowingStateLoss();

		// Runs the commit now, so the swap has finished before the row is checked, the drawer
		// closes and the title changes.
		fm.executePendingTransactions();

		mLastDrawerTabName = contentTag;

		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerLeftLayout);

		// Goes through the overridden setTitle, so mTitle holds the upper-cased row title for
		// onDrawerClosed.
		setTitle(mDrawerListObjList.get(position).title.toUpperCase());

        LogUtil.d(TAG, "[switchDrawerItem] + END");
	}

    private void requestUserRsp() {
        MeDataGetter.getMyUserRsp(new RequestSender.ResponseListener<UserRsp>(){
            @Override
            public void onResponse(UserRsp userRsp) {
                LogUtil.d(TAG, "[onResponse] userRsp = " + userRsp);

                // A null response is ignored and any earlier profile stays. A valid one is cached
                // in mUserRsp, persisted through PrefUtils, then shown.
                if (userRsp != null) {
                    mUserRsp = userRsp;
                    PrefUtils.saveUser(mUserRsp);
                    updateUserView();
                }
            }

            @Override
            public void onError(Exception error) {
                super.onError(error);
            }
        });
    }

    private void updateUserView() {
        if (mUserRsp != null) {
            // Requests the "S" preset of the profile image. URLs containing "user_badge" are
            // skipped, which leaves whatever avatar the header already shows.
            String avatarUrl = ApiUtils.getPresetImageUrl(mUserRsp.getProfile_image(), "S");
            LogUtil.d(TAG, "[updateUserView] avatarUrl = " + avatarUrl);
            if (!TextUtils.isEmpty(avatarUrl) && !avatarUrl.contains("user_badge")) {
                // In a Volley ImageRequest, max width and height of 0 mean the bitmap is not
                // scaled down. A failed load falls back to ic_avatar_default.
                ImageRequest request = new ImageRequest(avatarUrl,
                        new com.android.volley.Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                if (response != null && mAvatarView != null) {
                                    mAvatarView.setImageBitmap(response);
                                }
                            }
                        }, 0, 0, null,
                        new com.android.volley.Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                if (mAvatarView != null) {
                                    mAvatarView.setImageResource(R.drawable.ic_avatar_default);
                                }
                            }
                        });

                VolleyManager.getInstance(getApplicationContext()).addToRequestQueue(request);
            }

            String displayName = mUserRsp.getDisplay_name();
            LogUtil.d(TAG, "[updateUserView] displayName = " + displayName);
            // An empty display name leaves the header name text unchanged.
            if (!TextUtils.isEmpty(displayName) && mUserName != null) {
                mUserName.setText(displayName);
            }
        }
    }

	private void generateDrawerListObject() {
        // Clears first so a second call does not double the rows. Add order fixes positions: 0
        // dishes, 1 ingredients, 2 shop, 3 topics, 4 me.
        mDrawerListObjList.clear();

		DrawerListObj listObj1 = new DrawerListObj();
		listObj1.drawable = R.drawable.btn_tab_dishes;
		listObj1.title = getResources().getString(R.string.tab_dishes);
		mDrawerListObjList.add(listObj1);

		DrawerListObj listObj2 = new DrawerListObj();
		listObj2.drawable = R.drawable.btn_tab_ingredients;
		listObj2.title = getResources().getString(R.string.tab_ingredients);
		mDrawerListObjList.add(listObj2);

		DrawerListObj listObj3 = new DrawerListObj();
		listObj3.drawable = R.drawable.btn_tab_shop;
		listObj3.title = getResources().getString(R.string.tab_shop);
		mDrawerListObjList.add(listObj3);

		DrawerListObj listObj4 = new DrawerListObj();
		listObj4.drawable = R.drawable.btn_tab_topics;
		listObj4.title = getResources().getString(R.string.tab_topics);
		mDrawerListObjList.add(listObj4);

		DrawerListObj listObj5 = new DrawerListObj();
		listObj5.drawable = R.drawable.btn_tab_me;
		listObj5.title = getResources().getString(R.string.tab_me);
		mDrawerListObjList.add(listObj5);
	}

	/**
	 * Any position outside 0 to 4 falls back to the dish tag.
	 */
	private String getDrawerContentTagByPos(int position) {
		String contentTag = DishMainFragment.TAG;

		if (position == 0) {
			contentTag = DishMainFragment.TAG;
		} else if (position == 1) {
			contentTag = IngredientMainFragment.TAG;
		} else if (position == 2) {
			contentTag = ShopMainFragment.TAG;
		} else if (position == 3) {
			contentTag = TopicMainFragment.TAG;
		} else if (position == 4) {
			contentTag = MeMainFragment.TAG;
		}

		return contentTag;
	}

	/**
	 * The shop row uses drawer_content_bundle. Out-of-range positions fall back to the topic
	 * container, so position 7 would give the topic container with the dish tag.
	 */
	private int getDrawerContentIdByPos(int position) {
		int contentLayoutId = R.id.drawer_content_topic;

		if (position == 0) {
			contentLayoutId = R.id.drawer_content_dish;
		} else if (position == 1) {
			contentLayoutId = R.id.drawer_content_ingredient;
		} else if (position == 2) {
			contentLayoutId = R.id.drawer_content_bundle;
		} else if (position == 3) {
			contentLayoutId = R.id.drawer_content_topic;
		} else if (position == 4) {
			contentLayoutId = R.id.drawer_content_me;
		}

		return contentLayoutId;
	}

	/**
	 * Compares the name with each tab tag, ignoring case. Unknown names map to the topic
	 * container.
	 */
	private int getDrawerContentIdByName(String tabName) {
		int contentLayoutId = R.id.drawer_content_topic;

		if (tabName.equalsIgnoreCase(DishMainFragment.TAG)) {
			contentLayoutId = R.id.drawer_content_dish;
		} else if (tabName.equalsIgnoreCase(IngredientMainFragment.TAG)) {
			contentLayoutId = R.id.drawer_content_ingredient;
		} else if (tabName.equalsIgnoreCase(ShopMainFragment.TAG)) {
			contentLayoutId = R.id.drawer_content_bundle;
		} else if (tabName.equalsIgnoreCase(TopicMainFragment.TAG)) {
			contentLayoutId = R.id.drawer_content_topic;
		} else if (tabName.equalsIgnoreCase(MeMainFragment.TAG)) {
			contentLayoutId = R.id.drawer_content_me;
		}

		return contentLayoutId;
	}

	/**
	 * The icon resource and title shown for one drawer row.
	 */
	private static class DrawerListObj {
		private int drawable;
		private String title;
	}

	/**
	 * Reads mDrawerListObjList directly, so the rows follow that list's order. Item ids are the
	 * positions.
	 */
	private class DrawerListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDrawerListObjList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDrawerListObjList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			DrawerListItemViewHolder viewHolder = null;
			View view = convertView;

			if (convertView == null) {
				// Inflated without a parent, so the row root's layout parameters from XML are not
				// applied.
				view = mLayoutInflater.inflate(R.layout.drawer_list_item, null);

				viewHolder = new DrawerListItemViewHolder();
				viewHolder.imageView = (ImageView) view
						.findViewById(R.id.drawer_list_img);
				viewHolder.textView = (TextView) view
						.findViewById(R.id.drawer_list_title);

				// Stores the holder so a recycled row skips findViewById.
				view.setTag(viewHolder);
			} else {
				viewHolder = (DrawerListItemViewHolder) convertView.getTag();
			}

			final DrawerListObj listItemObj;

			// A position outside the list leaves the recycled row's old icon and title in place.
			if (mDrawerListObjList != null && position >= 0
					&& position < mDrawerListObjList.size()) {
				listItemObj = mDrawerListObjList.get(position);

				viewHolder.imageView.setImageResource(listItemObj.drawable);
				viewHolder.textView.setText(listItemObj.title);
			}

			return view;
		}
	}

	private static class DrawerListItemViewHolder {
		private ImageView imageView;
		private TextView textView;
	}
}
