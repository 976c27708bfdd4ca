/*
 * Manages the collapsible contact section of the checkout screen: four text fields, their error
 * labels and a header indicator. Fields are prefilled from saved preferences, and a valid form is
 * saved back and collapsed, while an invalid one stays or reopens with its error labels shown.
 * While open the indicator reads "Save Info"; when closed it shows the full name if the form is
 * valid, otherwise "Add Info". toModel snapshots the fields for validation, saving and the
 * checkout's order request.
 */
package com.dalteno.android.ui.Shop;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalteno.android.R;
import com.dalteno.android.data.Models.ContactInfoModel;
import com.dalteno.android.util.PrefUtils;
import com.dalteno.android.util.StringUtil;

import java.text.MessageFormat;

class ContactInfoLayout {
    static final String OPEN_TXT = "Save Info";
    static final String CLOSED_TXT = "Add Info";

    /**
     * Whether the form is expanded; only setVisible changes it, keeping it in step with the
     * layout's visibility and the indicator.
     */
    boolean isVisible = false;

    TextView mContactInfoIndicator;
    View mContactInfoLayout;
    EditText mFirstNameEdit;
    EditText mLastNameEdit;
    EditText mEmailEdit;
    EditText mPhoneEdit;
    TextView mFNameValidationTxtVw ;
    TextView mLNameValidationTxtVw;
    TextView mPhoneValidationTxtVw;
    TextView mEmailValidationTxtVw;

    public ContactInfoLayout(Activity parent){
        mContactInfoIndicator = (TextView)parent.findViewById(R.id.bundle_checkout_contact_link);
        mContactInfoLayout = parent.findViewById(R.id.bundle_checkout_contact_layout);

        mFirstNameEdit = (EditText)parent.findViewById(R.id.bundle_checkout_contact_first_name);
        mLastNameEdit = (EditText)parent.findViewById(R.id.bundle_checkout_contact_last_name);
        mEmailEdit = (EditText)parent.findViewById(R.id.bundle_checkout_contact_email);
        mPhoneEdit = (EditText)parent.findViewById(R.id.bundle_checkout_contact_phone);

        mFNameValidationTxtVw = (TextView)parent.findViewById(R.id.bundle_checkout_contact_first_name_invalid);
        mLNameValidationTxtVw = (TextView)parent.findViewById(R.id.bundle_checkout_contact_last_name_invalid);
        mPhoneValidationTxtVw = (TextView)parent.findViewById(R.id.bundle_checkout_contact_phone_invalid);
        mEmailValidationTxtVw = (TextView)parent.findViewById(R.id.bundle_checkout_contact_email_invalid);

        // Collapses first, then prefills; updateIndicator runs again after the prefill so the
        // closed header can show the loaded name instead of "Add Info".
        setVisible(isVisible);

        readFromPref();

        updateIndicator();
    }

    private void updateIndicator(){
        if(isVisible){
            mContactInfoIndicator.setText(OPEN_TXT);
        }else{
            // isValid(false) also hides every error label. A valid form has both names filled, so
            // getContactorName does not return null here.
            mContactInfoIndicator.setText(isValid(false) ? getContactorName() : CLOSED_TXT);
        }
    }

    /**
     * Requires non-empty first name, last name and phone, and an email that is non-empty and
     * passes StringUtil.validatingEmailAddress. All labels are hidden first; only with
     * showValidationResult true is each failing field's label shown again.
     */
    private boolean isValid(boolean showValidationResult){
        mFNameValidationTxtVw.setVisibility(View.GONE);
        mLNameValidationTxtVw.setVisibility(View.GONE);
        mPhoneValidationTxtVw.setVisibility(View.GONE);
        mEmailValidationTxtVw.setVisibility(View.GONE);

        boolean ok = true;
        ContactInfoModel tmpModel = toModel();
        if(StringUtil.isNullOrEmpty(tmpModel.getFirstName())){
            ok = false;

            if(showValidationResult){
                mFNameValidationTxtVw.setVisibility(View.VISIBLE);
            }
        }

        if(StringUtil.isNullOrEmpty(tmpModel.getLastName())){
            ok = false;

            if(showValidationResult){
                mLNameValidationTxtVw.setVisibility(View.VISIBLE);
            }
        }

        if(StringUtil.isNullOrEmpty(tmpModel.getPhone())){
            ok = false;

            if(showValidationResult){
                mPhoneValidationTxtVw.setVisibility(View.VISIBLE);
            }
        }

        // The empty check comes first, so validatingEmailAddress only ever sees non-empty text.
        if(StringUtil.isNullOrEmpty(tmpModel.getEmail()) || !StringUtil.validatingEmailAddress(tmpModel.getEmail())){
            ok = false;

            if(showValidationResult){
                mEmailValidationTxtVw.setVisibility(View.VISIBLE);
            }
        }

        return ok;
    }

    private String getContactorName(){
        ContactInfoModel tmpModel = toModel();
        String fname = tmpModel.getFirstName();
        String lname = tmpModel.getLastName();

        // Returns null when either name is empty.
        if(StringUtil.isNullOrEmpty(fname) || StringUtil.isNullOrEmpty(lname)){
            return null;
        }else{
            return MessageFormat.format("{0} {1}", fname, lname);
        }
    }

    private void setVisible(boolean visible){
        isVisible = visible;

        mContactInfoLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        updateIndicator();
    }

    private void readFromPref(){
        ContactInfoModel model = PrefUtils.getContactInfo();
        if(model != null){
            mFirstNameEdit.setText(model.getFirstName());
            mLastNameEdit.setText(model.getLastName());
            mEmailEdit.setText(model.getEmail());
            mPhoneEdit.setText(model.getPhone());
        }
    }

    private void saveToPref(){
        ContactInfoModel model = toModel();
        PrefUtils.setContactInfo(model);
    }

    public ContactInfoModel toModel(){
        ContactInfoModel model = new ContactInfoModel();
        model.setFirstName(mFirstNameEdit.getText().toString());
        model.setLastName(mLastNameEdit.getText().toString());
        model.setEmail(mEmailEdit.getText().toString());
        model.setPhone(mPhoneEdit.getText().toString());

        return model;
    }

    /**
     * Header toggle: an open form closes only when valid, saving it first; invalid input keeps it
     * open with its errors shown. A closed form simply opens.
     */
    public void openOrClose(){
        if(isVisible){
            if(isValid(true)){
                saveToPref();
                setVisible(false);
            }
        }else{
            setVisible(true);
        }
    }

    /**
     * Used by the checkout: unlike openOrClose, an invalid form is forced open so its error labels
     * can be seen, and valid input is saved and collapsed.
     */
    public boolean doValidation(){
        boolean ok = true;
        if(isValid(true)) {
            saveToPref();
            setVisible(false);
        }else{
            setVisible(true);
            ok = false;
        }
        return ok;
    }
}
