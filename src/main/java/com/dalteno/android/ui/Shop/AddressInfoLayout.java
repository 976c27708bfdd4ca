/*
 * Lets the user edit the checkout delivery address inside a collapsible section of the given
 * activity, with a link text that opens and closes it. The constructor fills the fields from saved
 * preferences and starts a server check of the zip code, and the answer sets isZipCodeValid.
 * isValid needs a non-empty street and city plus that flag. openOrClose and doValidation close the
 * section only after a passing check, saving the fields to preferences first, so the address is
 * restored the next time the screen is built. Each edit of the zip clears the flag until an answer
 * arrives for the current text.
 */
package com.dalteno.android.ui.Shop;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalteno.android.R;
import com.dalteno.android.data.Models.AddressInfoModel;
import com.dalteno.android.data.ZipCodeAvailableRsp;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.ShopDataGetter;
import com.dalteno.android.util.PrefUtils;
import com.dalteno.android.util.StringUtil;

import java.text.MessageFormat;

class AddressInfoLayout {

    /**
     * Indicator text while the section is closed and no street has been entered; CLOSE_TXT is
     * shown while it is open.
     */
    static final String OPEN_TXT = "Add Address";
    static final String CLOSE_TXT = "Save Address";
    TextView mAddressInfoIndicator;
    View mAddressInfoLayout;
    EditText mStreetAddrEdit;
    EditText mCityEdit;
    EditText mZipCodeEdit;
    EditText mInstructionEdit;
    TextView mAddressValidation;
    TextView mCityValidation;
    TextView mZipCodeValidation;
    /**
     * Starts false, so the section starts closed.
     */
    boolean isVisible = false;
    /**
     * Stays false until the server confirms the current zip, so a pending or failed check makes
     * isValid fail.
     */
    boolean isZipCodeValid = false;
    String zipCodeInvalidTxt;
    String zipCodeEmptyTxt;

    public AddressInfoLayout(Activity parent) {
        mAddressInfoIndicator = (TextView) parent.findViewById(R.id.bundle_checkout_address_link);
        mAddressInfoLayout = parent.findViewById(R.id.bundle_checkout_address_layout);
        mStreetAddrEdit = (EditText) parent.findViewById(R.id.bundle_checkout_street_address);
        mCityEdit = (EditText) parent.findViewById(R.id.bundle_checkout_address_city);
        mZipCodeEdit = (EditText) parent.findViewById(R.id.bundle_checkout_address_zip_code);
        mInstructionEdit = (EditText) parent.findViewById(R.id.bundle_checkout_address_instruction);
        mAddressValidation = (TextView) parent.findViewById(R.id.bundle_checkout_street_address_invalid);
        mCityValidation = (TextView) parent.findViewById(R.id.bundle_checkout_street_city_invalid);
        mZipCodeValidation = (TextView) parent.findViewById(R.id.bundle_checkout_street_zip_code_invalid);

        zipCodeInvalidTxt = parent.getResources().getString(R.string.bundle_zip_code_not_available);
        zipCodeEmptyTxt = parent.getResources().getString(R.string.bundle_address_zip_code_validation);

        // The fields are filled before the watcher below is attached, so these setText calls start
        // no check. The zip is checked explicitly just after.
        readFromPref();

        if (!StringUtil.isNullOrEmpty(mZipCodeEdit.getText().toString())) {
            validatingZipCode();
        }

        // Applies the closed state to the layout and sets the indicator from the street just
        // loaded.
        setVisible(isVisible);

        mZipCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                // Any edit drops the earlier answer, so a zip approved before the change cannot
                // pass isValid.
                isZipCodeValid = false;
                mZipCodeValidation.setText(zipCodeInvalidTxt);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                String newZipCode = mZipCodeEdit.getText().toString();
                // Only zips of four or more characters are sent, e.g. "123" sends nothing and the
                // flag stays false.
                if (newZipCode.length() > 3) {
                    validatingZipCode();
                }
            }
        });
    }

    private void setVisible(boolean visible) {
        isVisible = visible;
        mAddressInfoLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateIndicator();
    }

    private boolean isValid(boolean showValidation) {
        // All messages are hidden first so only current failures show. Every check runs instead of
        // returning early, so several messages can appear together.
        mAddressValidation.setVisibility(View.GONE);
        mCityValidation.setVisibility(View.GONE);
        mZipCodeValidation.setVisibility(View.GONE);

        boolean result = true;
        AddressInfoModel model = toModel();

        if (StringUtil.isNullOrEmpty(model.getStreetAddress())) {
            if (showValidation) {
                mAddressValidation.setVisibility(View.VISIBLE);
            }
            result = false;
        }

        if (StringUtil.isNullOrEmpty(model.getCity())) {
            if (showValidation) {
                mCityValidation.setVisibility(View.VISIBLE);
            }
            result = false;
        }

        // An entered zip still fails while its server answer is pending or negative.
        if (StringUtil.isNullOrEmpty(model.getZipCode()) || !isZipCodeValid) {
            if (showValidation) {
                mZipCodeValidation.setVisibility(View.VISIBLE);
            }
            result = false;
        }

        return result;
    }

    private String getAddressString() {
        String result = mStreetAddrEdit.getText().toString();
        // For example, a 25-character street becomes its first 18 characters plus "...", 21
        // characters in all.
        if (result.length() > 18) {
            result = MessageFormat.format("{0}...", result.substring(0, 18));
        }

        return result;
    }

    private void saveToPref() {

        AddressInfoModel model = toModel();
        PrefUtils.setAddressInfo(model);
    }

    private void readFromPref() {

        AddressInfoModel model = PrefUtils.getAddressInfo();

        if (model != null) {
            mStreetAddrEdit.setText(model.getStreetAddress());
            mZipCodeEdit.setText(model.getZipCode());
            mCityEdit.setText(model.getCity());
            mInstructionEdit.setText(model.getInstruction());

            // When the stored address has no zip, the zip saved on its own through
            // PrefUtils.setZipCode is used, as the bundle screen's zip dialog stores it. With
            // nothing stored at all, the fields keep their layout text.
            if (StringUtil.isNullOrEmpty(model.getZipCode())) {
                String zipCode = PrefUtils.getZipCode();
                if (!StringUtil.isNullOrEmpty(zipCode)) {
                    mZipCodeEdit.setText(zipCode);
                }
            }
        }
    }

    private void validatingZipCode() {

        // Final so the listener can compare the zip it asked about with the field's text when the
        // answer arrives.
        final String zipCode = mZipCodeEdit.getText().toString();

        RequestSender.ResponseListener<ZipCodeAvailableRsp> listener = new RequestSender.ResponseListener<ZipCodeAvailableRsp>() {
            @Override
            public void onResponse(ZipCodeAvailableRsp response) {
                // An answer for a zip the user has since changed is dropped.
                if (!zipCode.equals(mZipCodeEdit.getText().toString())) {
                    return;
                }
                isZipCodeValid = response.IsAvailable();
                // A positive answer puts back the empty-zip text and hides the message; a negative
                // one shows the not-available text.
                mZipCodeValidation.setText(isZipCodeValid ? zipCodeEmptyTxt : zipCodeInvalidTxt);
                mZipCodeValidation.setVisibility(isZipCodeValid ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                if (!zipCode.equals(mZipCodeEdit.getText().toString())) {
                    return;
                }
                // An error counts as not available, so saving stays blocked until a later check
                // succeeds.
                isZipCodeValid = false;
                mZipCodeValidation.setText(isZipCodeValid ? zipCodeEmptyTxt : zipCodeInvalidTxt);
                mZipCodeValidation.setVisibility(isZipCodeValid ? View.GONE : View.VISIBLE);
            }
        };

        ShopDataGetter.zipcodeToServiceIsAvailable(listener, zipCode);
    }

    private void updateIndicator() {
        if (isVisible) {
            mAddressInfoIndicator.setText(CLOSE_TXT);
        } else {
            // When closed, the link shows the shortened street, or OPEN_TXT if none was entered.
            String shortAddress = getAddressString();
            mAddressInfoIndicator.setText(StringUtil.isNullOrEmpty(shortAddress) ? OPEN_TXT : shortAddress);
        }
    }

    /**
     * Reads the current field text without validating; isValid and saveToPref both build on it.
     */
    public AddressInfoModel toModel() {

        AddressInfoModel model = new AddressInfoModel();
        model.setStreetAddress(mStreetAddrEdit.getText().toString());
        model.setZipCode(mZipCodeEdit.getText().toString());
        model.setCity(mCityEdit.getText().toString());
        model.setInstruction(mInstructionEdit.getText().toString());
        return model;
    }

    /**
     * Toggles the section. An open section stays open while any check fails, with the failing
     * messages shown.
     */
    public void openOrClose() {
        if (isVisible) {
            // save
            if (isValid(true)) {
                // save
                saveToPref();
                setVisible(false);
            }
        } else {
            setVisible(true);
        }
    }

    /**
     * Forces the check from outside the section. On failure the section is opened so the shown
     * messages can be seen, and false is returned.
     */
    public boolean doValidation() {
        boolean result = true;

        if (isValid(true)) {
            // save
            saveToPref();
            setVisible(false);
        } else {
            setVisible(true);
            result = false;
        }
        return result;
    }
}
