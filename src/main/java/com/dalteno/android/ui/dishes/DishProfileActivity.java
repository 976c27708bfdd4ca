/*
 * Shows one dish that the launching Intent passes under EXTRA_DATA: its owner's name, name,
 * ingredient names, pick count and a large image, plus header buttons for back, recipe link and
 * share. The floating action button toggles whether the dish is picked. If DataManager reports it
 * as picked, a removal request goes through TopicDataGetter. Otherwise a dialog lets the user
 * choose an existing collection or create one. Each successful save, remove or create response
 * replaces mDish with the returned dish, updates DataManager's cached collections, sets
 * mHasChanged and refreshes the pick count and button through updatePickedStatus. finish() hands a
 * changed dish back to the caller as the activity result.
 */
package com.dalteno.android.ui.dishes;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteno.android.DataManager;
import com.dalteno.android.DaltenoApp;
import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.data.Collection;
import com.dalteno.android.data.CollectionDishRsp;
import com.dalteno.android.data.CollectionRsp;
import com.dalteno.android.data.Dish;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.TopicDataGetter;
import com.dalteno.android.ui.BaseActivity;
import com.dalteno.android.ui.common.AddTopicDialogFragment;
import com.dalteno.android.ui.common.EditTopicDialogFragment;
import com.dalteno.android.ui.common.ShareDialogFragment;
import com.dalteno.android.ui.web.DishWebActivity;
import com.dalteno.android.ui.widget.RecyclingImageView;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.ImageWorker;
import com.dalteno.android.util.LogUtil;
import com.rey.material.widget.FloatingActionButton;

import org.json.JSONObject;

import java.util.List;

public class DishProfileActivity extends BaseActivity implements View.OnClickListener,
        EditTopicDialogFragment.OnEditTopicDialogActionListener, AddTopicDialogFragment.OnCollectionSelectListener {

    /**
     * Intent extra key for both the incoming Dish and the Dish returned by finish() as the result.
     */
    public static final String EXTRA_DATA = "extra_data";
    private static final String TAG = DishProfileActivity.class.getSimpleName();
    private ImageView mIconBack;
    private ImageView mIconLink;
    private ImageView mIconShare;
    private TextView mUserName;
    private TextView mDishName;
    private TextView mIngredients;
    private TextView mPickCount;
    /**
     * Null when the launching Intent has no EXTRA_DATA, which is why most setup steps check it.
     * After each successful save, remove or create response it holds the dish the server returned.
     */
    private Dish mDish;

    private FloatingActionButton mFloatingActionBtn;
    private ImageView mImageView;
    /**
     * Set after a successful pick change. finish() sets RESULT_OK with the dish only when this is
     * true, so a visit with no change leaves the default result.
     */
    private boolean mHasChanged;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_dish_profile);

        mDish = getIntent().getParcelableExtra(EXTRA_DATA);

        mIconBack = (ImageView) findViewById(R.id.dish_profile_header_back);
        mIconBack.setOnClickListener(this);
        mIconLink = (ImageView) findViewById(R.id.dish_profile_header_link);
        mIconLink.setOnClickListener(this);
        // When a dish is present, getPostType() must not return null, because equalsIgnoreCase is
        // called on it.
        if (mDish != null && mDish.getPostType().equalsIgnoreCase("I")) {
            mIconLink.setImageResource(R.drawable.ic_share_instagram);
        }
        mIconShare = (ImageView) findViewById(R.id.dish_profile_header_share);
        mIconShare.setOnClickListener(this);
        mUserName = (TextView) findViewById(R.id.dish_profile_header_name);
        if (mDish != null) {
            // getUser() must not be null for a present dish.
            mUserName.setText(mDish.getUser().getName());
        }
        mImageView = (RecyclingImageView) findViewById(R.id.dish_profile_image);
        mImageView.setOnClickListener(this);
        mDishName = (TextView) findViewById(R.id.dish_profile_name);
        if (mDish != null) {
            mDishName.setText(mDish.getName());
        }
        mIngredients = (TextView) findViewById(R.id.dish_profile_ingredients);
        if (mDish != null) {
            // The list must not be null, since it is iterated. Each name is followed by a space,
            // so "Egg" and "Flour" give "Egg Flour ".
            List<Dish.Ingredient> list = mDish.getIngredients();
            String ingredientStr = "";
            for (Dish.Ingredient ingredient : list) {
                ingredientStr += ingredient.getName() + " ";
            }
            mIngredients.setText(ingredientStr);
        }
        mPickCount = (TextView) findViewById(R.id.dish_profile_pickcount);
        if (mDish != null) {
            // A pick count of 3 shows "3 picks".
            mPickCount.setText(mDish.getPickCount() + " picks");
        }

        mFloatingActionBtn = (FloatingActionButton) findViewById(R.id.dish_profile_floating_action_btn);
        mFloatingActionBtn.setOnClickListener(this);

        // Sets the button's first morph state. With a null dish this does nothing.
        updatePickedStatus(mDish);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Takes the longer display side in either orientation. For example, 1080x1920 gives 1920,
        // so imageH is 960.
        int screenWidth = height > width ? height : width;
        int imageH = screenWidth / 2;


        // The placeholder is set on the shared fetcher before loadImage so that it applies to this
        // load.
        ImageLoaderMgr.getInstance().getDishImageFetcher().setLoadingImage(R.drawable.loading_dish);

        // square image: height follows the screen width
        ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
        // This uses widthPixels for the current orientation, while the decode size below uses half
        // the longer side.
        lp.height = width;

        // The decode target is an imageH square, for example 960x960 on a 1080x1920 display.
        ImageLoaderMgr.getInstance().getDishImageFetcher().setImageSize(imageH, imageH);
        if (mDish != null) {
            String imageUrl = ApiUtils.getPresetImageUrl(mDish.getiUrl(), "L");
            ImageLoaderMgr.getInstance().getDishImageFetcher().loadImage(imageUrl, mImageView);
        }
        DaltenoApp.getInstance().sendTrackScreen("DishCloseUp");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        if (mHasChanged) {
            // The caller gets the dish back only when a pick change succeeded.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_DATA, mDish));
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mImageView != null) {
            // Cancels any pending load into this view and drops its drawable, so the destroyed
            // activity's view no longer holds the image.
            ImageWorker.cancelWork(mImageView);
            mImageView.setImageDrawable(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation goes to the parent activity through NavUtils.
                NavUtils.navigateUpFromSameTask(this);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dish_profile_header_back:
                finish();
                break;
            case R.id.dish_profile_header_share: {
                ShareDialogFragment dialog = ShareDialogFragment.newInstance(ShareDialogFragment.MODULE_DISH, mDish, null, null);
                dialog.show(getSupportFragmentManager(), ShareDialogFragment.FRAGMENT_TAG);
                break;
            }
            case R.id.dish_profile_header_link: {
                if (mDish != null) {
                    // Opens DishWebActivity with the whole dish under "key_dish" only when a
                    // recipe URL exists. A null dish or an empty URL shows a "Link Error" toast
                    // instead.
                    String url = mDish.getRecipeURL();
                    if (!TextUtils.isEmpty(url)) {
                        Intent intent = new Intent(this, DishWebActivity.class);
                        intent.putExtra("key_dish", mDish);
                        startActivity(intent);
                        DaltenoApp.getInstance().sendTrackScreen("WebpageFromDishCloseUp");
                    } else {
                        Toast.makeText(this, "Link Error", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "Link Error", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.dish_profile_floating_action_btn: {

                // The picked check reads DataManager's cache, which the response handlers below
                // keep up to date. Picked means a removal request; not picked means the collection
                // chooser.
                if (DataManager.getInstance().isDishPicked(mDish)) {
                    TopicDataGetter.removeCollectionPost(mDish,
                            new RequestSender.ResponseListener<CollectionDishRsp>() {
                                @Override
                                public void onResponse(CollectionDishRsp response) {
                                    LogUtil.d(TAG, "[onResponse] response = " + response);
                                    // Marks the result as changed before the cache and view
                                    // updates so that finish() returns the new dish.
                                    mHasChanged = true;
                                    Collection data = response.getCollection();
                                    DataManager.getInstance().updateMyCollections(data);
                                    Dish dish = response.getDish();
                                    // The server's dish replaces mDish, so the pick count and the
                                    // next picked check use its data.
                                    mDish = dish;
                                    updatePickedStatus(mDish);
                                }
                            });
                } else {
                    showAddToDialog(mDish);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClickNewTopic(Dish dish) {
        // Opens the dialog for naming a new collection. Its outcome comes back through onEditDone.
        EditTopicDialogFragment dialog = EditTopicDialogFragment.newInstance(dish, null);
        dialog.show(getSupportFragmentManager(), EditTopicDialogFragment.FRAGMENT_TAG);
    }

    @Override
    public void onClickExistTopic(Dish dish,Collection collection) {
        // Saves the dish into the chosen collection. The response is handled like the removal
        // path, updating the cached collection and the shown dish.
        TopicDataGetter.saveCollectionPost(dish, collection,
                new RequestSender.ResponseListener<CollectionDishRsp>() {
                    @Override
                    public void onResponse(CollectionDishRsp response) {
                        LogUtil.d(TAG, "[onResponse] response = " + response);
                        mHasChanged = true;
                        Collection data = response.getCollection();
                        DataManager.getInstance().updateMyCollections(data);
                        Dish dish = response.getDish();
                        mDish = dish;
                        updatePickedStatus(mDish);
                    }
                }
        );
    }

    @Override
    public void onEditDone(final int mode, final Dish dish, final Collection collection) {
        // MODE_ADD creates a collection holding the dish; MODE_DELETE deletes the given collection;
        // any other mode does nothing.
        if (mode == MODE_ADD) {
            // A new collection goes into the cache with addMyCollections rather than
            // updateMyCollections, because the cache does not hold it yet.
            TopicDataGetter.createNewCollection(dish, collection,
                    new RequestSender.ResponseListener<CollectionDishRsp>() {
                        @Override
                        public void onResponse(CollectionDishRsp response) {
                            LogUtil.d(TAG, "[onResponse] response = " + response);
                            mHasChanged = true;
                            Collection data = response.getCollection();
                            DataManager.getInstance().addMyCollections(data);
                            Dish dish = response.getDish();
                            mDish = dish;
                            updatePickedStatus(mDish);
                        }
                    }
            );
        } else if (mode == MODE_DELETE) {
            // collection must not be null here. Unlike the other handlers, this one neither sets
            // mHasChanged nor replaces mDish. It only drops the collection from the cache after
            // the server responds.
            TopicDataGetter.removeCollection(collection.getId(),
                    new RequestSender.ResponseListener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LogUtil.d(TAG, "[onResponse] response = " + response);
                            DataManager.getInstance().removeMyCollections(collection);
                        }
                    }
            );
        }
    }

    /**
     * When the collection cache is empty, the user's collections are fetched first and stored, and
     * then the chooser is shown with that list, even if it is empty. Otherwise the cached list is
     * used directly. commitAllowingStateLoss lets the dialog be added after the asynchronous
     * response even if state was already saved. The isFinishing check skips it for an activity
     * that is closing.
     */
    private void showAddToDialog(final Dish dish) {
        if (DataManager.getInstance().getMyCollections().size() == 0) {
            TopicDataGetter.getMyCollection(
                    new RequestSender.ResponseListener<CollectionRsp>() {
                        @Override
                        public void onResponse(CollectionRsp response) {
                            DataManager.getInstance().setMyCollections(response.getData());
                            if (DishProfileActivity.this != null && !DishProfileActivity.this.isFinishing()) {
                                AddTopicDialogFragment dialog = AddTopicDialogFragment.newInstance(dish, response.getData());
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.add(dialog, AddTopicDialogFragment.FRAGMENT_TAG)
                                        .commitAllowingStateLoss();
                            }
                        }

                        // Only delegates, so no chooser appears when the fetch fails.
                        @Override
                        public void onError(Exception error) {
                            super.onError(error);
                        }
                    });
        } else {
            if (DishProfileActivity.this != null && !DishProfileActivity.this.isFinishing()) {
                AddTopicDialogFragment dialog = AddTopicDialogFragment.newInstance(dish, DataManager.getInstance().getMyCollections());
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(dialog, AddTopicDialogFragment.FRAGMENT_TAG)
                        .commitAllowingStateLoss();
            }
        }

    }

    /**
     * A null dish does nothing. Otherwise the count text is refreshed and the button animates to
     * state 1 when DataManager reports the dish as picked, or to state 0 when it does not.
     */
    private void updatePickedStatus(Dish dish) {
        if (dish != null) {
            if (mPickCount != null) {
                mPickCount.setText(dish.getPickCount() + " picks");
            }
            if (mFloatingActionBtn != null) {
                if (DataManager.getInstance().isDishPicked(dish)) {
                    mFloatingActionBtn.setLineMorphingState(1, true);
                } else {
                    mFloatingActionBtn.setLineMorphingState(0, true);
                }
            }
        }
    }
}
