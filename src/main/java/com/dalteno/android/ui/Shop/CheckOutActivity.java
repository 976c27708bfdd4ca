/*
 * Runs the bundle checkout screen. It reads the bundle and a map of price strings from the
 * launching intent, shows the name and prices, and fills the delivery-day spinner from a server
 * request. Three collapsible sections (contact, address, payment) open and close from their header
 * bars. Placing an order disables the controls, validates all three sections and asks the payment
 * section for a nonce; the nonce comes back through onPaymentMethodNonceSuccess, which builds and
 * sends the order request. The response handler re-enables the controls and shows a success or
 * failure dialog, and success finishes the screen with RESULT_OK.
 */
package com.dalteno.android.ui.Shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalteno.android.DaltenoApp;
import com.dalteno.android.R;
import com.dalteno.android.data.Bundle;
import com.dalteno.android.data.BundleOrderRsp;
import com.dalteno.android.data.DeliveryTimeRsp;
import com.dalteno.android.data.Models.AddressInfoModel;
import com.dalteno.android.data.Models.BundleOrderRequest;
import com.dalteno.android.data.Models.ContactInfoModel;
import com.dalteno.android.data.Models.GaTransactionItem;
import com.dalteno.android.data.Models.NewOrderCounter;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.ShopDataGetter;
import com.dalteno.android.util.PrefUtils;
import com.dalteno.android.util.StringUtil;
import com.dalteno.android.volley.DateUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class CheckOutActivity extends Activity implements View.OnClickListener, PaymentMethodNonceListener {
    public static final String BUNDLE = "bundle";
    /**
     * Extra key for a HashMap<String, String>; this class reads its "bundlePrice", "deliveryFee",
     * "total" and "servings" entries.
     */
    public static final String SERVING_PRICE = "serving_price";
    private static final String TAG = CheckOutActivity.class.getSimpleName();

    private ImageView mBackImg;

    private View mContactInfoBar;
    private View mAddressBar;
    private View mPaymentBar;

    private ContactInfoLayout mContactInfoView;
    private AddressInfoLayout mAddressInfoView;
    private PaymentInfoLayout mPaymentInfoView;

    private TextView mBundleNameTxt;
    private TextView mBundlePriceTxt;
    private TextView mDeliveryFeeTxt;
    private TextView mTaxTxt;
    private TextView mTotalTxt;
    private Spinner mDeliverySpn;

    private Button mPlaceOrderBtn;
    private ProgressBar mProgress;

    private Bundle mBundle;
    private HashMap<String, String> mServingPrice;

    /**
     * Delivery days in server order, indexed the same way as the spinner positions; it stays null
     * until a delivery-time response with data arrives.
     */
    private DeliveryTimeRsp.DeliveryTime[] mDeliveryTimeArray;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Either extra may be absent: loadData skips nulls, but placingOrder needs both the bundle
        // and the "servings" entry of the map.
        mBundle = getIntent().getParcelableExtra(BUNDLE);
        mServingPrice = (HashMap<String, String>) getIntent().getSerializableExtra(SERVING_PRICE);

        // Views must be bound before the delivery request's callback and loadData write to them.
        setLayout();

        loadDeliveryTime();

        loadData();
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState){
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onClick(View view){
        // Back leaves without an order and reports RESULT_CANCELED to the caller.
        if(view == mBackImg){
            setResult(RESULT_CANCELED);
            finish();
        }else if(view == mContactInfoBar){
            mContactInfoView.openOrClose();
        }else if(view == mAddressBar){
            mAddressInfoView.openOrClose();
        }else if(view == mPaymentBar){
            mPaymentInfoView.openOrClose();
        }else if(view == mPlaceOrderBtn){
            // Controls are locked first; checkOrderData on failure, or a nonce or order callback
            // later, unlocks them through afterPlaceOrder.
            beforePlaceOrder();
            checkOrderData();
            // The tracking event is sent on every click, whether or not validation passes.
            DaltenoApp.getInstance().sendTrackEvent("ui_action", "Click_Bundle_PlaceOrderButton", "Credit Card");
        }
    }

    /**
     * The three section helpers look up their own views in the inflated layout, so they can only
     * be built after setContentView.
     */
    private void setLayout(){
        setContentView(R.layout.activity_bundle_checkout);

        mBackImg = (ImageView)findViewById(R.id.bundle_checkout_back_img);

        mContactInfoBar = findViewById(R.id.bundle__checkout_contact_bar);
        mAddressBar = findViewById(R.id.bundle_checkout_address_bar);
        mPaymentBar = findViewById(R.id.bundle_checkout_payment_bar);

        mDeliverySpn = (Spinner)findViewById(R.id.bundle_checkout_delivery_link);
        mBundleNameTxt = (TextView)findViewById(R.id.bundle_checkout_bundle_name);
        mBundlePriceTxt = (TextView)findViewById(R.id.bundle_checkout_bundle_price);
        mDeliveryFeeTxt = (TextView)findViewById(R.id.bundle_checkout_bundle_delivery_fee);
        mTotalTxt = (TextView)findViewById(R.id.bundle_checkout_bundle_total);

        mPlaceOrderBtn = (Button)findViewById(R.id.bundle_checkout_bundle_place_order_btn);

        mProgress = (ProgressBar)findViewById(R.id.bundle_checkout_progress);
        mProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.com_text_color_green_light), PorterDuff.Mode.MULTIPLY);

        mBackImg.setOnClickListener(this);

        mContactInfoView = new ContactInfoLayout(this);
        mAddressInfoView = new AddressInfoLayout(this);
        // The activity is passed as the nonce listener, so payment results come back through
        // onPaymentMethodNonceSuccess and ondNonceError.
        mPaymentInfoView = new PaymentInfoLayout(this, this);

        mContactInfoBar.setOnClickListener(this);
        mAddressBar.setOnClickListener(this);
        mPaymentBar.setOnClickListener(this);

        mPlaceOrderBtn.setOnClickListener(this);
    }

    private void loadData(){
        // Each label is set only when its source is present; otherwise the layout's text stays.
        if(mBundle != null){
            mBundleNameTxt.setText(mBundle.getName());
        }

        if(mServingPrice != null){
            String tmpl = "$ {0}";
            mBundlePriceTxt.setText(StringUtil.format(tmpl, mServingPrice.get("bundlePrice"), "0"));
            mDeliveryFeeTxt.setText(StringUtil.format(tmpl, mServingPrice.get("deliveryFee"), "0"));
            mTotalTxt.setText(StringUtil.format(tmpl, mServingPrice.get("total"), "0"));
        }
    }

    /**
     * Requests delivery days for the saved bundle provider and zip code together with the local
     * GMT offset, then builds the spinner inside the response callback.
     */
    private void loadDeliveryTime(){
        String providerId = PrefUtils.getBundleProvider().getId();
        String zip = PrefUtils.getZipCode();
        RequestSender.ResponseListener<DeliveryTimeRsp> listener = new RequestSender.ResponseListener<DeliveryTimeRsp>(){
            @Override
            public void onResponse(DeliveryTimeRsp response){
                // With no data the spinner stays empty and mDeliveryTimeArray stays null, which
                // later makes placingOrder report a failed order.
                if(response == null || response.getData() == null){
                    return;
                }

                SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMM d");
                ArrayList<DeliveryTimeRsp.DeliveryTime> dataArray = response.getData();
                mDeliveryTimeArray = new DeliveryTimeRsp.DeliveryTime[dataArray.size()];
                int firstAvailablePos = -1;
                for (int i = 0;i < dataArray.size();i++){
                    DeliveryTimeRsp.DeliveryTime item = dataArray.get(i);
                    // Each item gets a day-name, month and day label that DeliveryDateAdapter
                    // shows as its row text.
                    item.setDateString(DateUtils.formatUnixTime(item.getDate(), formatter));
                    if(firstAvailablePos == -1 && item.getAvailable() == 1){ //set the first available delivery date
                        firstAvailablePos = i;
                    }
                    mDeliveryTimeArray[i] = item;
                }
                DeliveryDateAdapter adp = new DeliveryDateAdapter(CheckOutActivity.this, android.R.layout.simple_spinner_item, mDeliveryTimeArray);
                mDeliverySpn.setAdapter(adp);
                // The first available day is preselected, or position 0 when none is available;
                // for availability flags [0, 0, 1, 1] position 2 is selected.
                mDeliverySpn.setSelection(firstAvailablePos < 0 ? 0 : firstAvailablePos);
            }

            @Override
            public void onError(Exception exception){
                // Errors go only to the base listener; the spinner keeps whatever it had.
                super.onError(exception);
            }
        };
        ShopDataGetter.getDeliveryTime(listener, providerId, zip, DateUtils.getLocalGMTOffset());
    }

    @Override
    public void onPaymentMethodNonceSuccess(String paymentMethodNonce) {
        Log.d("onPayMethodNonceSuccess", paymentMethodNonce);
        placingOrder(paymentMethodNonce);
    }

    @Override
    public void ondNonceError() {
        afterPlaceOrder();
    }

    private void beforePlaceOrder() {
        mBackImg.setEnabled(false);
        mPlaceOrderBtn.setEnabled(false);
        mPlaceOrderBtn.setBackgroundResource(R.drawable.place_order_button_disabled_bg);

        mProgress.setVisibility(View.VISIBLE);
    }

    private void afterPlaceOrder() {
        mBackImg.setEnabled(true);
        mPlaceOrderBtn.setEnabled(true);
        mPlaceOrderBtn.setBackgroundResource(R.drawable.place_order_button_bg);

        mProgress.setVisibility(View.GONE);
    }

    /**
     * Uses &= instead of && so all three validations run, letting each section show its own error
     * labels even when an earlier one failed.
     */
    private void checkOrderData() {
        boolean valid = true;
        valid &= mContactInfoView.doValidation();
        valid &= mAddressInfoView.doValidation();
        valid &= mPaymentInfoView.doValidation();

        if(valid) {
            // Controls stay locked until the payment section answers through one of the listener
            // callbacks.
            mPaymentInfoView.requestPaymentNonce(true);
        }else {
            afterPlaceOrder();
        }
    }

    /**
     * Builds the order from the contact and address sections, the selected delivery day, the saved
     * zip code, the bundle and the payment nonce, then sends it; the listener unlocks the controls
     * and shows the result dialog.
     */
    private void placingOrder(String payNonce){
        ContactInfoModel contactModel = mContactInfoView.toModel();
        AddressInfoModel addressModel = mAddressInfoView.toModel();

        int channelCode = 4;

        BundleOrderRequest reqParams = new BundleOrderRequest();

        reqParams.setEmail(contactModel.getEmail());
        reqParams.setPhone(contactModel.getPhone());
        reqParams.setFirstName(contactModel.getFirstName());
        reqParams.setLastName(contactModel.getLastName());
        reqParams.setChannel(channelCode);

        reqParams.setShippingAddressCity(addressModel.getCity());
        reqParams.setShippingAddressInstructions(addressModel.getInstruction());
        reqParams.setShippingAddressStreet1(addressModel.getStreetAddress());
        reqParams.setShippingAddressZipcode(addressModel.getZipCode());

        long gmtOffset = DateUtils.getLocalGMTOffset();
        int idx = mDeliverySpn.getSelectedItemPosition();
        // With no delivery day to pick (its request failed, is pending or listed none) the order fails.
        if (mDeliveryTimeArray == null || idx < 0) {
            afterPlaceOrder();
            showOrderResultDialog(false, null);
            return;
        }
        String dateStr = mDeliveryTimeArray[idx].getDate(); //shift the selected date by the local GMT offset to get UTC
        // For example, a date string of "86400" and an offset of 3600 give 82800.0.
        double deliveryTimeUTC = Double.valueOf(dateStr) - gmtOffset;

        reqParams.setDeliveryTimeUTC(deliveryTimeUTC);

        reqParams.setDeliveryTimeGMTOffset(gmtOffset);

        reqParams.setZipcode(PrefUtils.getZipCode());

        // Servings is parsed from the map string; Integer.valueOf throws on null or non-numeric
        // text.
        BundleOrderRequest.Bundle bundle = new BundleOrderRequest.Bundle(mBundle.getId(), Integer.valueOf(mServingPrice.get("servings")), mBundle.getProviderId());

        reqParams.addBundle(bundle);

        reqParams.setPaymentWay(1);

        reqParams.setPaymentNonce(payNonce);

        RequestSender.ResponseListener<BundleOrderRsp> listener = new RequestSender.ResponseListener<BundleOrderRsp>() {
            @Override
            public void onResponse(BundleOrderRsp response) {
                afterPlaceOrder();
                // An error code of 0 means success; any other value is logged with the server
                // message and shown as a failed order.
                if (response.getError() == 0) {
                    //Google Analytics
                    GaTransactionItem item = new GaTransactionItem();
                    item.OrderId = response.getOrderId();
                    item.ItemName = mBundle.getName();
                    item.ItemCategory = "Bundle";
                    // Price and quantity are parsed from the same map strings that loadData
                    // displayed.
                    item.Price = Double.valueOf(mServingPrice.get("total"));
                    item.Quantity = Long.valueOf(mServingPrice.get("servings"));
                    DaltenoApp.getInstance().sendItem(item);

                    showOrderResultDialog(true, response.getOrderNo());
                } else {
                    Log.d("newBundleOrder Fail", response.getError() + " : " + response.getMessage());
                    showOrderResultDialog(false,null);
                }
            }

            @Override
            public void onError(Exception exception) {
                super.onError(exception);
                afterPlaceOrder();
                showOrderResultDialog(false,null);
            }
        };

        ShopDataGetter.newBundleOrder(listener, reqParams);
    }

    /**
     * On success it increments the new-order counter and puts the order number into the
     * confirmation text; that dialog's OK closes the screen with RESULT_OK. The failure dialog's
     * OK only dismisses, leaving the form open so the user can try again.
     */
    private void showOrderResultDialog(boolean isSuccess, String foodiePassNo){
        if(isSuccess){
            NewOrderCounter.addOrderCount();
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Order Confirmation")
                                    .setMessage(MessageFormat.format(getString(R.string.bundle_order_confirm), foodiePassNo))
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            closeActivity();
                                        }
                                    }).create();
            dialog.show();
            dialog.getWindow().getAttributes();
            TextView msgTxtVw = (TextView) dialog.findViewById(android.R.id.message);
            msgTxtVw.setTextSize(15f);
        }else{
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Order Failed")
                                    .setMessage(getString(R.string.bundle_order_failed))
                                    .setIcon(android.R.drawable.stat_notify_error)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    }).create();
            dialog.show();
            dialog.getWindow().getAttributes();
            TextView msgTxtVw = (TextView) dialog.findViewById(android.R.id.message);
            msgTxtVw.setTextSize(15f);
        }
    }

    private void closeActivity(){
        setResult(RESULT_OK);
        finish();
    }
}
