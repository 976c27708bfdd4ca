/*
 * Shows one bundle passed in the launching intent: its name and square image, its ingredients
 * picked out of the full ingredient list, its recipes fetched by bundle id, and a stepper over the
 * bundle's serving pricings. Buy or the price starts checkout for the selected pricing, but only
 * once a zip code is stored in preferences. Without one, a dialog asks for a zip, asks the server
 * whether it is served and enables Save only on a yes. Save stores the zip and then starts
 * checkout. The activity is the click listener for its own views and for the dialog buttons, and
 * it finishes when checkout returns RESULT_OK.
 */
package com.dalteno.android.ui.Shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalteno.android.DaltenoApp;
import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.data.Bundle;
import com.dalteno.android.data.Dish;
import com.dalteno.android.data.DishRsp;
import com.dalteno.android.data.Ingredient;
import com.dalteno.android.data.IngredientRsp;
import com.dalteno.android.data.ZipCodeAvailableRsp;
import com.dalteno.android.net.IngredientDataGetter;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.ShopDataGetter;
import com.dalteno.android.ui.widget.ExpandableHeightListView;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.DeviceUtil;
import com.dalteno.android.util.PrefUtils;
import com.dalteno.android.util.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class BundleDetailActivity extends Activity implements View.OnClickListener{

    public static final String EXTRA_DATA = "extra_data";
    private static final String TAG = BundleDetailActivity.class.getSimpleName();
    /**
     * Request code that ties the checkout result back to onActivityResult.
     */
    private static final int REQUEST_CHECKOUT = 1001;

    private Bundle mBundle;

    // view
    private ImageView mBackImage;
    private TextView mTitleTxtVw;

    private ImageView mMainImage;

    private TextView mIngHeaderTxtVw;
    private ExpandableHeightListView mIngListVw;

    private TextView mRecipeHeader;
    private ExpandableHeightListView mRecipeListVw;

    private TextView mMinusBtn;
    private TextView mAddBtn;
    private TextView mPeopleCountTxt;

    private TextView mBuyBtn;
    private TextView mPriceTxt;

    private Dialog mZipCodeDialog;
    private EditText mZipCodeEdit;
    /**
     * Index into servingPricings of the shown serving. The stepper and the clamps before each read
     * keep it between 0 and size minus one.
     */
    private int mServingIndex = 0;
    /**
     * Filled from the bundle on the first bindServing call and null until then, which the add
     * button checks.
     */
    private     ArrayList<HashMap<String, String>> servingPricings;


    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup layout
        loadLayout();

        // Built once here so onClick can show it whenever Buy is pressed without a stored zip.
        setupZipCodeDialog();

        // fetch data
        mBundle = getIntent().getParcelableExtra(EXTRA_DATA);

        // bind
        bindBundleData();

        // The bundle must already be read from the intent, because binding and this request both
        // use it, the request through its id.
        requestRecipeData();

        DaltenoApp.getInstance().sendTrackScreen("BundleDetailView");
    }

    @Override
    public void onClick(View view) {
        // Back closes the screen without setting a result.
        if (view == mBackImage) {
            finish();
        } else if (view == mMinusBtn) {
            //adjust serving
            if (mServingIndex > 0) {
                mServingIndex--;
                bindServing();
            }
        } else if (view == mAddBtn) {
            //adjust serving
            if (servingPricings!= null && mServingIndex < servingPricings.size() -1) {
                mServingIndex++;
                bindServing();
            }
        } else if (view == mBuyBtn || view == mPriceTxt) {
            // A zip stored earlier, through this dialog or through PrefUtils elsewhere, skips the
            // dialog and goes straight to checkout.
            String zipCode = PrefUtils.getZipCode();
            if (StringUtil.isNullOrEmpty(zipCode)) {
                mZipCodeDialog.show();
            }
            else {
                startCheckOut();
            }

        }

        // Dialog buttons are matched by id because their views are local to setupZipCodeDialog.
        // This chain is separate from the one above, which matches none of them.
        if (view.getId() == R.id.shop_zip_code_cancel_btn) {
            // cancel
            mZipCodeDialog.dismiss();
        } else if (view.getId() == R.id.shop_zip_code_save_btn) {
            // save zip code
            String zipCode = mZipCodeEdit.getText().toString();
            // Save is enabled only after the server said yes for the current text, so the zip
            // stored here has passed that check.
            PrefUtils.setZipCode(zipCode);
            mZipCodeDialog.dismiss();
            startCheckOut();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK from checkout closes this screen too. Any other result leaves the user here
        // to try again.
        if (requestCode == REQUEST_CHECKOUT) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    private void setupZipCodeDialog() {
        // The null guard keeps a second call from building a second dialog and watcher.
        if (mZipCodeDialog == null) {

            mZipCodeDialog = new Dialog(this);
            mZipCodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mZipCodeDialog.setContentView(R.layout.dialog_shop_zipcode);

            mZipCodeEdit = (EditText) mZipCodeDialog.findViewById(R.id.shop_zip_code_edit);

            final TextView zipCodeInvalidMsg = (TextView) mZipCodeDialog.findViewById(R.id.shop_zip_code_msg);

            final Button saveBtn = (Button) mZipCodeDialog.findViewById(R.id.shop_zip_code_save_btn);
            final Button cancelBtn = (Button) mZipCodeDialog.findViewById(R.id.shop_zip_code_cancel_btn);

            saveBtn.setOnClickListener(this);
            cancelBtn.setOnClickListener(this);

            mZipCodeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Every showing starts with Save disabled and the message hidden, whatever an
                    // earlier showing left behind.
                    saveBtn.setEnabled(false);
                    saveBtn.setTextColor(Color.GRAY);

                    zipCodeInvalidMsg.setVisibility(View.INVISIBLE);
                }
            });

            mZipCodeEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Any edit disables Save until a yes arrives for the new text, so a zip
                    // approved before the edit cannot be saved.
                    saveBtn.setEnabled(false);
                    saveBtn.setTextColor(Color.GRAY);
                    zipCodeInvalidMsg.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String inputedText = editable.toString();
                    // Leading and trailing spaces don't count toward the four characters, e.g. "
                    // 123 " sends nothing. The text that is sent and later compared is the
                    // untrimmed one.
                    if (inputedText.trim().length() >= 4) {
                        RequestSender.ResponseListener<ZipCodeAvailableRsp> listener = new RequestSender.ResponseListener<ZipCodeAvailableRsp>() {
                            @Override
                            public void onResponse(ZipCodeAvailableRsp response) {
                                // An answer for text the user has since changed is dropped.
                                if (!inputedText.equals(mZipCodeEdit.getText().toString())) {
                                    return;
                                }
                                // A yes enables Save in the green text colour; a no shows the
                                // message and keeps Save disabled.
                                if (response.IsAvailable()) {
                                    zipCodeInvalidMsg.setVisibility(View.INVISIBLE);
                                    saveBtn.setEnabled(true);
                                    saveBtn.setTextColor(getResources().getColor(R.color.com_text_color_green_light));
                                } else {
                                    zipCodeInvalidMsg.setVisibility(View.VISIBLE);
                                    saveBtn.setEnabled(false);
                                    saveBtn.setTextColor(Color.GRAY);
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                // On error Save stays disabled from beforeTextChanged and the
                                // message stays hidden.
                                super.onError(e);
                            }
                        };

                        ShopDataGetter.zipcodeToServiceIsAvailable(listener, inputedText);
                    }
                }
            });
        }
    }

    private void startCheckOut() {

        // Without pricings there is no serving to buy, as bindServing shows none.
        if (servingPricings == null || servingPricings.isEmpty()) {
            return;
        }
        // Clamps the index again before reading, e.g. 5 with three pricings becomes 2.
        if (mServingIndex <= 0 ) {
            mServingIndex = 0;
        } else if (mServingIndex >= servingPricings.size()) {
            mServingIndex = servingPricings.size() - 1;
        }

        HashMap<String, String> srvPrice = servingPricings.get(mServingIndex);
        Intent intent = new Intent(this, CheckOutActivity.class);
        intent.putExtra(CheckOutActivity.BUNDLE, mBundle);
        intent.putExtra(CheckOutActivity.SERVING_PRICE, srvPrice);
        // The outcome comes back in onActivityResult under REQUEST_CHECKOUT.
        startActivityForResult(intent, REQUEST_CHECKOUT);

        DaltenoApp.getInstance().sendTrackEvent("ui_action", "Click_Bundle_BuyButton", mBundle.getId());
    }

    private void loadLayout() {
        setContentView(R.layout.activity_bundle_detail);

        mBackImage = (ImageView) findViewById(R.id.bundle_detail_back_img);
        mTitleTxtVw = (TextView) findViewById(R.id.bundle_detail_title);

        mMainImage = (ImageView) findViewById(R.id.bundle_detail_main_image);

        mIngHeaderTxtVw = (TextView)findViewById(R.id.bundle_detail_ingredient_header);
        mIngListVw = (ExpandableHeightListView) findViewById(R.id.bundle_detail_ingredient_list);

        mRecipeHeader = (TextView)findViewById(R.id.bundle_detail_recipe_header);
        mRecipeListVw = (ExpandableHeightListView) findViewById(R.id.bundle_detail_recipe_list);

        mMinusBtn = (TextView)findViewById(R.id.bundle_detail_minus_btn);
        mAddBtn = (TextView)findViewById(R.id.bundle_detail_add_btn);
        mPeopleCountTxt = (TextView) findViewById(R.id.bundle_detail_peoples_count);
        mBuyBtn = (TextView) findViewById(R.id.bundle_detail_buy_btn);
        mPriceTxt = (TextView) findViewById(R.id.bundle_detail_price);

        // The stepper buttons get this listener later, in bindBundleData, and only when a bundle
        // was passed.
        mBackImage.setOnClickListener(this);
        mBuyBtn.setOnClickListener(this);
        mPriceTxt.setOnClickListener(this);
    }

    private void bindBundleData() {
        // With no bundle the screen keeps its layout content and the stepper buttons stay without
        // listeners.
        if (mBundle != null) {

            mTitleTxtVw.setText(mBundle.getName());

            // set image 1:1
            int screenWidth = DeviceUtil.getDisplayPoint(this).x;
            // For example, a screen 1080 wide gives an image 1080 tall and, being over 400, the
            // "L" preset below.
            ViewGroup.LayoutParams lp = mMainImage.getLayoutParams();
            lp.height = screenWidth;
            mMainImage.setLayoutParams(lp);

            String presetSize = screenWidth > 400 ? "L" : "M";

            String imgUrl = ApiUtils.getPresetImageUrl(mBundle.getDetailImageUrl(), presetSize);
            ImageLoaderMgr.getInstance().getBundleImageFetcher().loadImage(imgUrl, mMainImage);

            // The count comes from the bundle's id list, before the server list below is matched
            // against it.
            mIngHeaderTxtVw.setText(MessageFormat.format("Get these {0} ingredients", mBundle.getIngredients().size()));

            // get ingredient img url
            IngredientDataGetter.getIngredientList(0,0, new RequestSender.ResponseListener<IngredientRsp>() {
                @Override
                public void onResponse(IngredientRsp response) {
                    // The format keeps a %s placeholder between the first and last path parts, on the image server.
                    String urlFormat = ApiUtils.getPresetImageUrl(ApiUtils.MAIN_IMG_URL + response.getImagePathFirst() + "%s" + response.getImagePathLast(), "S");

                    // Keeps only the server ingredients whose id is in the bundle's list, in
                    // server order. Ids the server doesn't return give no row, so the rows can
                    // number fewer than the header says.
                    ArrayList<Ingredient> bundleIngs = new ArrayList<Ingredient>();
                    for (Ingredient ing : response.getUpdateIngredients()) {
                        if (mBundle.getIngredients().contains(ing.getId())) {
                            bundleIngs.add(ing);
                        }
                    }

                    IngredientListAdapter adp = new IngredientListAdapter(BundleDetailActivity.this
                            , ImageLoaderMgr.getInstance().getIngredientImageFetcher()
                            , urlFormat);

                    adp.setDatasource(bundleIngs);

                    mIngListVw.setExpanded(true);
                    mIngListVw.setAdapter(adp);
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                }
            });

            // Shows the first pricing, loading servingPricings from the bundle on this first call.
            bindServing();

            mMinusBtn.setOnClickListener(this);
            mAddBtn.setOnClickListener(this);
        }
    }

    private void bindServing() {
        // Loaded once; later calls reuse the same list, so the stepper's bounds stay fixed.
        if (servingPricings == null) {
            servingPricings = mBundle.getServingPricings();
        }
        // A missing or empty list leaves the people count, the price and the button backgrounds as
        // laid out.
        if (servingPricings != null && servingPricings.size() != 0) {
            if ( mServingIndex <= 0 ) {
                mServingIndex = 0;
            } else if (mServingIndex >= servingPricings.size()) {
                mServingIndex = servingPricings.size() - 1;
            }

            // Each pricing is a map read through the "servings" and "bundlePrice" keys, e.g. a
            // bundlePrice of "59" shows as "$59".
            HashMap<String, String> item = servingPricings.get(mServingIndex);

            mPeopleCountTxt.setText(item.get("servings"));
            mPriceTxt.setText(MessageFormat.format("${0}", item.get("bundlePrice")));

            // Each end of the list gets the disabled border: with three pricings, minus looks
            // disabled at index 0 and add at index 2. With one pricing, both do.
            mMinusBtn.setBackgroundResource(mServingIndex == 0 ? R.drawable.adjust_serving_count_button_disable_border
                    : R.drawable.adjust_serving_count_button_border);
            mAddBtn.setBackgroundResource(mServingIndex == servingPricings.size() - 1? R.drawable.adjust_serving_count_button_disable_border
                    : R.drawable.adjust_serving_count_button_border);
        }
    }


    private void requestRecipeData() {

        // On error nothing is bound and the recipe header keeps its layout text.
        RequestSender.ResponseListener<DishRsp> listener = new RequestSender.ResponseListener<DishRsp>() {
            @Override
            public void onResponse(DishRsp response) {
                // A null data list is skipped inside bindRecipeData.
                bindRecipeData(response.getData());
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
            }
        };
        ShopDataGetter.getBundleDishs(listener, mBundle.getId());
    }

    /**
     * dishList is final so the click listener reads the same list that fills the adapter.
     */
    private void bindRecipeData(final ArrayList<Dish> dishList) {
        if (dishList != null) {
            RecipeListAdapter adp = new RecipeListAdapter(this, ImageLoaderMgr.getInstance().getBundleImageFetcher());
            adp.setDatasource(dishList);
            mRecipeListVw.setExpanded(true);
            mRecipeListVw.setAdapter(adp);

            mRecipeListVw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Positions outside the dish list open nothing.
                    if (position >= 0 && position < dishList.size()) {
                        // Each dish opens in the web detail screen with its URL and the bundle's
                        // name as extras.
                        String lUrl = dishList.get(position).getlUrl();
                        Intent intent = new Intent(BundleDetailActivity.this, DishDetailWebActivity.class);
                        intent.putExtra(DishDetailWebActivity.BUNDLE_NAME, mBundle.getName());
                        intent.putExtra(DishDetailWebActivity.DISH_URL, lUrl);
                        startActivity(intent);
                    }
                }
            });

            mRecipeHeader.setText(MessageFormat.format("Make these {0} recipes", dishList.size()));
        }
    }
}
