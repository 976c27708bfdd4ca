/*
 * Shows the shop tab: a list of bundles for the stored zip code and bundle provider, under a
 * header with the provider name, zip code, shop banner text and a learn-more button. onViewCreated
 * reads the zip code, builds the zip code dialog and the list, then calls setupData. setupData
 * fetches the banner text when none is cached, and fetches the provider list when no provider id
 * is held; the default provider then triggers the bundle request. mRequestCount counts outstanding
 * requests, and checkRefreshStatus turns the swipe-refresh spinner on or off to match it. onResume
 * requests bundles again when the stored provider or zip code has changed.
 */
package com.dalteno.android.ui.Shop;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalteno.android.DaltenoApp;
import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.data.BannerTexts;
import com.dalteno.android.data.Bundle;
import com.dalteno.android.data.BundleProvider;
import com.dalteno.android.data.BundleProviderRsp;
import com.dalteno.android.data.BundleRsp;
import com.dalteno.android.data.Models.NewOrderCounter;
import com.dalteno.android.data.ZipCodeAvailableRsp;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.ShopDataGetter;
import com.dalteno.android.ui.BaseFragment;
import com.dalteno.android.util.BitmapUtil;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.PrefUtils;
import com.dalteno.android.util.StringUtil;
import com.dalteno.android.util.Utils;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;

/**
 * One onClick handles both the header views and the buttons of the zip code dialog, and onRefresh
 * serves the swipe gesture.
 */
public class ShopMainFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    public static final String TAG = ShopMainFragment.class.getSimpleName();

    private ListView mListView;
    private View mHeader;
    private RelativeLayout mFooter;
    private TextView mZipCodeTxtView;
    private EditText mZipCodeEdit;
    private TextView mZipCodeInvalidMsg;
    private TextView mProviderNameTxtView;
    private Dialog mZipCodeDialog;
    private Button mLearnMoreBtn;
    private TextView mShopTextTxtView;

    /**
     * Loaded from prefs in onViewCreated and onResume, and replaced by the dialog's save button;
     * it is sent as-is with each bundle request.
     */
    private String mZipCode;
    /**
     * Null until a provider is found in prefs or a default one comes from the server; setupData
     * treats null as the cue to fetch the provider list.
     */
    private String mProviderId;

    private BundleListAdapter mAdapter;
    /**
     * The list that item clicks index into, replaced by each non-empty bundle response.
     */
    private ArrayList<Bundle> mBundleList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressView mProgressView;
    /**
     * Raised before every request is sent and lowered once in both onResponse and onError, so the
     * spinner stays on until every request has answered.
     */
    private int mRequestCount = 0;
    /**
     * Null sends setupData to fetch banner texts; the banner response writes prefs but not this
     * field, so it only fills on the next loadListHeader.
     */
    private String mShopText;

    public static ShopMainFragment newInstance() {
        return new ShopMainFragment();
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "[onCreate] + BEGIN");

        // Needed for onCreateOptionsMenu to run and show the order-history item with its badge.
        setHasOptionsMenu(true);

        // Created once per fragment instance, so a recreated view is bound to the same adapter and
        // its data.
        mAdapter = new BundleListAdapter(getActivity(), ImageLoaderMgr.getInstance().getBundleImageFetcher());

        LogUtil.d(TAG, "[onCreate] + END");
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container,
                             android.os.Bundle savedInstanceState) {
        LogUtil.d(TAG, "[onCreateView] + BEGIN, savedInstanceState = " + savedInstanceState);

        getActivity().setTitle(getResources().getString(R.string.tab_shop).toUpperCase());

        LogUtil.d(TAG, "[onCreateView] + END");
        DaltenoApp.getInstance().sendTrackScreen("BundleListView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_shop, container, false);
    }

    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.d(TAG, "[onViewCreated] + BEGIN, savedInstanceState = " + savedInstanceState);

        // Read before the list is built, because loadListHeader shows it and setupData's bundle
        // request sends it.
        mZipCode = PrefUtils.getZipCode();

        // The dialog must exist before onClick can show it from the header's zip code view.
        setupZipCodeDialog();

        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.shop_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.com_text_color_green_light,
                android.R.color.holo_orange_dark, android.R.color.holo_red_dark);

        // Besides building the list, this starts the first data load through setupData.
        loadListView(view);

        LogUtil.d(TAG, "[onViewCreated] + END");
    }

    @Override
    public void onRefresh()  {
        LogUtil.d(TAG, "[onRefresh] + BEGIN");
        boolean isRefreshing = mSwipeRefreshLayout.isRefreshing();
        LogUtil.d(TAG, "[onRefresh] isRefreshing " + isRefreshing);

        // Acts only while the layout reports it is refreshing, which the swipe gesture sets before
        // calling this listener.
        if (isRefreshing) {
            setupData();
            // setupData always sends either the provider list or the bundle request, so the count
            // is above zero here and the spinner stays on.
            checkRefreshStatus();
        }

        LogUtil.d(TAG, "[onRefresh] + END");
    }

    @Override
    public void onClick(View view) {
        if (view == mZipCodeTxtView) {
            mZipCodeDialog.show();
        } else if (view.getId() == R.id.shop_zip_code_cancel_btn) {
            mZipCodeDialog.dismiss();
        } else if (view.getId() == R.id.shop_zip_code_save_btn) {
            mZipCode = mZipCodeEdit.getText().toString();

            // An empty entry does nothing and the dialog stays open; the stored zip code is
            // written before the list is requested.
            if (!StringUtil.isNullOrEmpty(mZipCode)) {
                // Writing prefs here means onResume later finds the same zip code and does not
                // request the list a second time.
                PrefUtils.setZipCode(mZipCode);
                mZipCodeDialog.dismiss();
                mZipCodeTxtView.setText(mZipCode);
                requestBundleList();
            }
        } else if (view == mProviderNameTxtView) {
            // On return, onResume compares the stored provider with the held id and reloads
            // bundles if it changed.
            Intent intent = new Intent(getActivity(), BundleProviderPickActivity.class);
            startActivity(intent);
        } else if (view == mLearnMoreBtn) {
            Intent intent = new Intent(getActivity(), LearnMoreActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shop_menu, menu);

        int newOrdCount = NewOrderCounter.getNewOrderCount();
        MenuItem item = menu.findItem(R.id.menu_item_shop_history);
        // The history icon must be a LayerDrawable with a layer id of R.id.ic_badge, or the cast
        // fails.
        BitmapUtil.setBadgeCount((LayerDrawable)item.getIcon(), newOrdCount, R.id.ic_badge);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_shop_history: {
                Intent intent = new Intent(getActivity(), BundleOrderHistoryActivity.class);
                getActivity().startActivity(intent);
                // The counter is cleared once history opens; invalidateOptionsMenu in onResume
                // redraws the badge on return.
                NewOrderCounter.resetNewOrderCount();
                break;
            }
        }

        // Every item, the handled history item included, still goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Snapshot of the values used for the last request, taken before prefs overwrite them.
        String zipCode = mZipCode, providerId = mProviderId;
        mZipCode = PrefUtils.getZipCode();
        // This also sets mProviderId from the stored provider, so the comparison below uses the ids held before.
        loadListHeader();

        // Rebuilds the menu so the badge shows the current new-order count.
        getActivity().invalidateOptionsMenu();

        BundleProvider provider = PrefUtils.getBundleProvider();
        // Example: provider A held and stored, zip changed from 1234 to 5678 in the dialog
        // elsewhere, so the list is requested again; with no stored provider nothing is requested
        // here and setupData's provider-list path fills it.
        if (provider != null &&
                (!provider.getId().equals(providerId) || !TextUtils.equals(mZipCode, zipCode))) {
            mProviderId = provider.getId();
            requestBundleList();
        }

    }

    /**
     * Calls setRefreshing only when the spinner state differs from what the count calls for.
     */
    protected void checkRefreshStatus() {
        LogUtil.d(TAG, "[checkRefreshStatus] mRequestCount = " + mRequestCount);
        if (mRequestCount > 0) {
            if (!mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        } else {
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void setupZipCodeDialog() {
        // setup dialog
        mZipCodeDialog = new Dialog(getActivity());
        // Removing the title must come before setContentView.
        mZipCodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mZipCodeDialog.setContentView(R.layout.dialog_shop_zipcode);

        mZipCodeEdit = (EditText) mZipCodeDialog
                .findViewById(R.id.shop_zip_code_edit);
        mZipCodeInvalidMsg = (TextView) mZipCodeDialog.findViewById(R.id.shop_zip_code_msg);
        final Button saveBtn = (Button) mZipCodeDialog.findViewById(R.id.shop_zip_code_save_btn);
        Button cancelBtn = (Button) mZipCodeDialog.findViewById(R.id.shop_zip_code_cancel_btn);

        saveBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        // On each show the field is filled with the current zip code and save is disabled; setText
        // fires the text watcher, which starts a fresh availability check for the filled-in code.
        mZipCodeDialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (!StringUtil.isNullOrEmpty(mZipCode)) {
                    mZipCodeEdit.setText(mZipCode);
                }
                saveBtn.setEnabled(false);
                mZipCodeInvalidMsg.setVisibility(View.INVISIBLE);
            }
        });

        mZipCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Any edit disables save and hides the error until the server answers for the new
                // text.
                saveBtn.setEnabled(false);
                mZipCodeInvalidMsg.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputedText = editable.toString();

                // Fewer than four non-space characters sends no request, so save stays disabled;
                // "123" stops here and "1234" is checked, though the text is sent untrimmed.
                if (inputedText.trim().length() < 4) {
                    return;
                }

                RequestSender.ResponseListener<ZipCodeAvailableRsp> listener = new RequestSender.ResponseListener<ZipCodeAvailableRsp>() {
                    @Override
                    public void onResponse(ZipCodeAvailableRsp response) {
                        // An answer for text the user has since changed is dropped.
                        if (!inputedText.equals(mZipCodeEdit.getText().toString())) {
                            return;
                        }
                        // An available zip code enables save, and an unavailable one shows the
                        // message and keeps save disabled.
                        if (response.IsAvailable()) {
                            mZipCodeInvalidMsg.setVisibility(View.INVISIBLE);
                            saveBtn.setEnabled(true);
                        } else {
                            mZipCodeInvalidMsg.setVisibility(View.VISIBLE);
                            saveBtn.setEnabled(false);
                        }

                    }

                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                    }
                };

                ShopDataGetter.zipcodeToServiceIsAvailable(listener, inputedText);
            }
        });

    }

    private void loadListView(View view) {
        mListView = (ListView)view.findViewById(R.id.shop_listview);

        // The header is built and filled before it is added, and header and footer both go in
        // before setAdapter, which older Android versions require.
        createListHeader();
        loadListHeader();
        mListView.addHeaderView(mHeader);

        //load footer
        mFooter = (RelativeLayout) mInflater.inflate(R.layout.common_loading_footer, null, false);
        mProgressView = (ProgressView) mFooter.findViewById(R.id.progress_pv_circular_inout_colors);
        // The footer's progress view starts hidden; the bundle response hides it again.
        mProgressView.setVisibility(View.GONE);
        mListView.addFooterView(mFooter);

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The row id, not pos, is the index into mBundleList, so the adapter's item id
                // must equal the bundle's index; header and footer rows come with a negative id
                // and are ignored, while pos would be one too high because of the header.
                if (id < 0 || id >= mBundleList.size()) {
                } else {
                    Bundle bundle = mBundleList.get((int)id);
                    // A bundle whose getSoldOut() is 1 does not open the detail page.
                    if (bundle.getSoldOut() != 1) {
                        // go to detail page
                        Intent intent =
                                new Intent(getActivity(), BundleDetailActivity.class);
                        intent.putExtra(BundleDetailActivity.EXTRA_DATA, bundle);
                        getActivity().startActivity(intent);
                    }
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Image loading pauses during a fling only before Honeycomb; any other scroll
                // state resumes it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    if (!Utils.hasHoneycomb()) {
                        ImageLoaderMgr.getInstance().getBundleImageFetcher().setPauseWork(true);
                    }
                } else {
                    ImageLoaderMgr.getInstance().getBundleImageFetcher().setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Runs last so the header views, footer and adapter that the responses update already
        // exist.
        setupData();
    }

    private void createListHeader() {
        // Inflated without a parent, since the ListView supplies the layout params when it adds
        // the header.
        mHeader = mInflater.inflate(R.layout.fragment_shop_list_header, null);
        mProviderNameTxtView = (TextView) mHeader.findViewById(R.id.shop_provider_name);
        mZipCodeTxtView = (TextView) mHeader.findViewById(R.id.shop_header_zip_code);
        mShopTextTxtView = (TextView) mHeader.findViewById(R.id.shop_header_text);
        mLearnMoreBtn = (Button) mHeader.findViewById(R.id.shop_header_learn_more_btn);

        mZipCodeTxtView.setOnClickListener(this);
        mProviderNameTxtView.setOnClickListener(this);
        mLearnMoreBtn.setOnClickListener(this);
    }

    /**
     * Besides filling the header, this sets mProviderId and mShopText from prefs, which decides
     * what setupData fetches; an empty zip code shows the enter-zip-code prompt.
     */
    private void loadListHeader() {
        BundleProvider provider = PrefUtils.getBundleProvider();

        if (provider != null) {
            mProviderId = provider.getId();
            mProviderNameTxtView.setText(provider.getName());
        }

        if (!StringUtil.isNullOrEmpty(mZipCode)) {
            mZipCodeTxtView.setText(mZipCode);
        } else {
            mZipCodeTxtView.setText(getActivity().getResources().getText(R.string.bundle_enter_zip_code));
        }

        mShopText = PrefUtils.getShopText();
        if (!StringUtil.isNullOrEmpty(mShopText)) {
            mShopTextTxtView.setText(mShopText);
        }
    }

    /**
     * Example on first launch with nothing stored: banner and provider list are sent, so the count
     * goes 0 to 2; each answer lowers it, and the default provider's bundle request raises it
     * again, so the spinner ends only after bundles arrive.
     */
    private void setupData() {
        if (mShopText == null) {
            RequestSender.ResponseListener<BannerTexts> listener = new RequestSender.ResponseListener<BannerTexts>() {
                @Override
                public void onResponse(BannerTexts response) {
                    LogUtil.i(TAG, "[onResponse] response = " + response);

                    mRequestCount--;
                    checkRefreshStatus();

                    String txt = response.getShopText();
                    mShopTextTxtView.setText(txt);
                    // Saved so that the next loadListHeader finds text and setupData skips the
                    // banner request.
                    PrefUtils.setShopText(txt);
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);

                    mRequestCount--;
                    checkRefreshStatus();
                }
            };

            mRequestCount++;
            checkRefreshStatus();

            ShopDataGetter.getBannerTexts(listener);
        }

        if (mProviderId == null) {
            RequestSender.ResponseListener<BundleProviderRsp> listener = new RequestSender.ResponseListener<BundleProviderRsp>() {
                @Override
                public void onResponse(BundleProviderRsp response) {
                    LogUtil.i(TAG, "[onResponse] response = " + response);

                    mRequestCount--;
                    checkRefreshStatus();

                    // Each provider flagged default is stored and requests bundles in turn, so
                    // with several the last one stays stored; with none, mProviderId stays null
                    // and the next refresh fetches the list again.
                    if (response != null && response.getData() != null) {
                        for (BundleProvider bp : response.getData()) {
                            if (bp.isDefault()) {
                                // save to pref
                                PrefUtils.setBundleProvider(bp);
                                mProviderId = bp.getId();
                                mProviderNameTxtView.setText(bp.getName());
                                requestBundleList();
                            }
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);

                    mRequestCount--;
                    checkRefreshStatus();
                }
            };

            mRequestCount++;
            checkRefreshStatus();

            ShopDataGetter.getProviderList(listener);
        } else {
            requestBundleList();
        }
    }

    /**
     * Sends the current mZipCode and mProviderId, either of which may still be null or empty.
     */
    private void requestBundleList() {
        RequestSender.ResponseListener<BundleRsp> mRspListener = new RequestSender.ResponseListener<BundleRsp>() {
            @Override
            public void onResponse(BundleRsp response) {
                LogUtil.i(TAG, "[onResponse] response = " + response);

                mRequestCount--;
                checkRefreshStatus();

                mBundleList = response.getData();
                mProgressView.setVisibility(View.GONE);

                // A null or empty result leaves the adapter and the shown rows unchanged.
                if (mBundleList == null || mBundleList.isEmpty()) {
                    // Clicks keep reading the bundles still shown.
                    mBundleList = mAdapter.getDataSource();
                } else {
                    // Only a non-empty result replaces the adapter data, and notifyDataSetChanged
                    // redraws the rows.
                    mAdapter.setDatasource(mBundleList);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);

                mRequestCount--;
                checkRefreshStatus();
            }
        };

        mRequestCount++;
        checkRefreshStatus();

        // The counter was raised just above, so the response or error here brings it back down.
        ShopDataGetter.getBundleList(mRspListener, mZipCode, mProviderId);
    }
}
