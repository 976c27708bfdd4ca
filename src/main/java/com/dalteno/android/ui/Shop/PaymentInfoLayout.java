/*
 * Manages the checkout credit-card panel and turns its contents into a Braintree payment nonce.
 * The constructor binds the views, fills the month and year spinners, restores the saved card from
 * PrefUtils and sets the indicator text. openOrClose and doValidation toggle the panel and save
 * the card when the input is valid. requestPaymentNonce(true) fetches a client token and calls
 * Braintree.setup; onBraintreeSetupFinished registers this object and calls
 * requestPaymentNonce(false) to tokenize the card. onPaymentMethodNonce then saves the card and
 * forwards the nonce, and each failure along that path ends in the listener's ondNonceError.
 */
package com.dalteno.android.ui.Shop;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.models.CardBuilder;
import com.dalteno.android.R;
import com.dalteno.android.data.BraintreeTokenRes;
import com.dalteno.android.data.Models.CreditCardInfoModel;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.ShopDataGetter;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.PrefUtils;
import com.dalteno.android.util.StringUtil;

import java.text.MessageFormat;
import java.util.Calendar;

class PaymentInfoLayout implements
                            Braintree.PaymentMethodNonceListener,
                            Braintree.BraintreeSetupFinishedListener {

	public static final String TAG = PaymentInfoLayout.class.getSimpleName();
	/**
	 * Shown on the indicator when the panel is closed and no card number is entered; CLOSE_TXT is
	 * shown while the panel is open.
	 */
	static final String OPEN_TXT = "Set credit card";
	static final String CLOSE_TXT = "Save credit card";
	View mPaymentInfoLayout;
	TextView mPaymentInfoIndicator;
	EditText mCardNumberEdit;
	Spinner	 mMonthSpiner;
	Spinner  mYearSpinner;
	ImageView mCardIcon;
	EditText mCardCvvEdit;
	TextView mCardNumValidation;
	TextView mMonthValidation;
	TextView mYearValidation;
	TextView mCvvValidation;
	
	Activity mParent;
	boolean isVisible = false;
	/**
	 * Index 0 holds the "MM" placeholder, followed by the 12 months. yearArray holds "YYYY"
	 * followed by 15 years, and validation treats index 0 in either array as nothing chosen.
	 */
	String[] monthArray = new String[13];
	String[] yearArray = new String[16];
	String mBraintreeToken;
	PaymentMethodNonceListener mNonceListener;
	Braintree mBraintree;
	
	public PaymentInfoLayout(Activity parent, PaymentMethodNonceListener listener) {
		mParent = parent;
		mNonceListener = listener;
		mPaymentInfoLayout = parent.findViewById(R.id.bundle_checkout_payment_layout);
		mPaymentInfoIndicator = (TextView) parent.findViewById(R.id.bundle_checkout_pay_with_link);
		mCardNumberEdit = (EditText) parent.findViewById(R.id.bundle_checkout_payment_card_number);
		mMonthSpiner = (Spinner)parent.findViewById(R.id.bundle_payment_credit_card_month);
		mYearSpinner = (Spinner)parent.findViewById(R.id.bundle_payment_credit_card_year);
		mCardIcon = (ImageView)parent.findViewById(R.id.bundle_checkout_payment_card_icon);
		mCardCvvEdit = (EditText) parent.findViewById(R.id.bundle_payment_credit_card_cvv);
		mCardNumValidation = (TextView) parent.findViewById(R.id.bundle_payment_credit_no_invalid);
		mMonthValidation = (TextView) parent.findViewById(R.id.bundle_payment_month_validation);
		mYearValidation = (TextView) parent.findViewById(R.id.bundle_payment_year_validation);
		mCvvValidation = (TextView)parent.findViewById(R.id.bundle_payment_cvv_validation);
		
		monthArray[0] = "MM";
		for (int i = 1; i <= 12; i++) {
			// i / 10 is 0 only for 1 to 9, which gives "01" to "09"; 10, 11 and 12 are used as
			// they are.
			monthArray[i] = i / 10 == 0 ? MessageFormat.format("0{0}", i) : String.valueOf(i);
		}
		ArrayAdapter<String> monthAdp = new ArrayAdapter<String>(parent, android.R.layout.simple_spinner_item, monthArray);
		mMonthSpiner.setAdapter(monthAdp);
		
		yearArray[0] = "YYYY";
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// For a current year Y, the entries run from Y to Y+14.
		for (int i = 0; i < 15; i++) {
			yearArray[i + 1] = String.valueOf(year + i);
		}
		ArrayAdapter<String> yearAdp = new ArrayAdapter<String>(parent, android.R.layout.simple_spinner_item, yearArray);
		mYearSpinner.setAdapter(yearAdp);
		
		
		// The panel starts closed. readFromPref must run before updateIndicator so that the closed
		// indicator can show the restored, masked number.
		setVisible(false);

		readFromPref();
		updateIndicator();
		setCardIcon();
		
		// Only afterTextChanged acts. setCardIcon reads the card-number field, so an edit to
		// either watched field refreshes the icon from that number.
		TextWatcher txtWatcher = new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setCardIcon();
			}
		};
		
		mCardNumberEdit.addTextChangedListener(txtWatcher);
		mCardCvvEdit.addTextChangedListener(txtWatcher);
		AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		};
		mMonthSpiner.setOnItemSelectedListener(selectedListener);
		mYearSpinner.setOnItemSelectedListener(selectedListener);
	}
	
	@Override
	public void onPaymentMethodNonce(String paymentMethodNonce) {
		Log.d("onPaymentMethodNonce", String.valueOf(paymentMethodNonce));
		// A null nonce counts as failure; only a non-null nonce saves the card and reaches
		// onPaymentMethodNonceSuccess.
		if (paymentMethodNonce != null) {
			saveToPref();
			mNonceListener.onPaymentMethodNonceSuccess(paymentMethodNonce);
		} else {
			mNonceListener.ondNonceError();
		}
		
	}

	@Override
	public void onBraintreeSetupFinished(boolean setupSuccessful,
			Braintree b, String errorMessage, Exception exception) {
	    if (!setupSuccessful) {
	    	Log.e("Braintree", errorMessage);
	    	LogUtil.e(TAG, errorMessage);
	    	mNonceListener.ondNonceError();
	    } else {
	    	// Keeping the instance lets requestPaymentNonce(false) tokenize with it. This object
	    	// is added as a listener so that the resulting nonce comes back to
	    	// onPaymentMethodNonce.
	    	mBraintree = b;
	    	mBraintree.addListener(PaymentInfoLayout.this);
	    	requestPaymentNonce(false);
	    }
	}
    
    private void initBrainTree() {
    	RequestSender.ResponseListener<BraintreeTokenRes> responseListener = new RequestSender.ResponseListener<BraintreeTokenRes>() {
			
			@Override
			public void onResponse(BraintreeTokenRes response) {
				mBraintreeToken = response.getToken();
		        Log.d("token", mBraintreeToken);
		        Braintree.setup(mParent, mBraintreeToken, PaymentInfoLayout.this);
			}
			
			@Override
			public void onError(Exception e) {
				super.onError(e);
				Log.e("BrainTree", "Cannot not get token from server");
				Toast.makeText(mParent, "Network Error", Toast.LENGTH_SHORT).show();
				mNonceListener.ondNonceError();
			}
		};
		
		// Any earlier Braintree instance is dropped, so the one from the coming setup replaces it.
		if (mBraintree != null) {
			mBraintree = null;
		}
		ShopDataGetter.getBraintreeToken(responseListener);
    }
    

	
	private void setVisible(boolean visible) {
		isVisible = visible;
		mPaymentInfoLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		updateIndicator();
	}
	
	private CreditCardInfoModel toModel() {
		CreditCardInfoModel model = new CreditCardInfoModel();
		model.setCvv(mCardCvvEdit.getText().toString().trim());
		model.setCardNumber(mCardNumberEdit.getText().toString().trim());
		// Spinner positions index the same arrays the adapters were built from, so position 0
		// yields the placeholder "MM" or "YYYY".
		model.setMonth(monthArray[mMonthSpiner.getSelectedItemPosition()]);
		model.setYear(yearArray[mYearSpinner.getSelectedItemPosition()]);
		return model;
	}

	/**
	 * Set icon at the left of credit card number
	 * 
	 * This function will check vendor of credit card, and set corresponding icon to display
	 */
	private void setCardIcon() {
		String cardNum = mCardNumberEdit.getText().toString();		
		// StringUtil.GetCreditCardIcon picks the drawable from the number as typed, even when it
		// is empty or only partly entered.
		int iconId = StringUtil.GetCreditCardIcon(cardNum);		
		mCardIcon.setImageResource(iconId);
	}
	
	private void saveToPref() {
    	CreditCardInfoModel model = toModel();
    	// Only the expiry and the number's last four digits are kept; the CVV and full number never are.
    	model.setCvv(null);
    	model.setCardNumber(StringUtil.maskAtStart(model.getCardNumber(), '*', 4));
    	PrefUtils.setCreditCardInfo(model);
    }
    
    private void readFromPref() {
    	CreditCardInfoModel model = PrefUtils.getCreditCardInfo();
    	if (model != null) {
    		mCardNumberEdit.setText(model.getCardNumber());
    		mCardCvvEdit.setText(model.getCvv());
    		// Searches monthArray for the saved month. A null month skips the search and leaves 0.
    		// A value that isn't found runs i up to the array length, which is then reset to 0 and
    		// selects the placeholder. For example, a saved "03" selects position 3.
    		int i = 0;
    		if (model.getMonth() != null) {
	    		for (i = 0; i < monthArray.length; i++) {
	    			if (monthArray[i].equals(model.getMonth())) {
	    				break;
	    			}
	    		}
    		}
    		i = (i == monthArray.length) ? 0 : i;
    		mMonthSpiner.setSelection(i);
    		
    		// The year is restored the same way. A saved year earlier than the current year isn't
    		// in yearArray, so it falls back to the "YYYY" placeholder.
    		i = 0;
    		if (model.getYear() != null) {
	    		for (i = 0; i < yearArray.length; i++) {
	    			if (yearArray[i].equals(model.getYear())) {
	    				break;
	    			}
	    		}
    		}
    		i = (i == yearArray.length) ? 0 : i;
    		mYearSpinner.setSelection(i);
    	}
    	
    }
    
    private void updateIndicator() {
    	if (isVisible) {
    		mPaymentInfoIndicator.setText(CLOSE_TXT);
    	} else {
    		// When the panel is closed, the indicator shows the masked card number, or OPEN_TXT
    		// when the masked result is null or empty.
    		String cardNum = StringUtil.maskAtStart(mCardNumberEdit.getText().toString(), '*', 4);
    		mPaymentInfoIndicator.setText(StringUtil.isNullOrEmpty(cardNum) ? OPEN_TXT: cardNum);
    	}
    }
    
    public boolean isFieldValid() {
    	boolean result = true;
    	// All error labels are reset first so that errors from an earlier check don't linger. The
    	// card-number label collapses, while the other labels keep their space.
    	mCardNumValidation.setVisibility(View.GONE);
    	mYearValidation.setVisibility(View.INVISIBLE);
    	mMonthValidation.setVisibility(View.INVISIBLE);
    	mCvvValidation.setVisibility(View.INVISIBLE);
    	
    	CreditCardInfoModel model = toModel();
    	
    	// validate card number
		String cardNum = model.getCardNumber();
		// Every check runs even after one fails, so all invalid fields show their messages
		// together. A number must be 13 to 19 characters that pass StringUtil.isIntegers, so a
		// 12-digit number is rejected.
		if (StringUtil.isNullOrEmpty(cardNum)) {
			mCardNumValidation.setText(mParent.getResources().getText(R.string.bundle_payment_card_num_empty));
			mCardNumValidation.setVisibility(View.VISIBLE);
			result = false;
		} else if (cardNum.length() < 13 || cardNum.length() > 19 || !StringUtil.isIntegers(cardNum)) {
		// Normal length of credit num:
		// Maestro: 12-19
		// Master: 16
		// Visa: 13 and 16
		// American Express 15
		// J.C.B: 16
			mCardNumValidation.setText(mParent.getResources().getText(R.string.bundle_payment_card_num_invalid));
			mCardNumValidation.setVisibility(View.VISIBLE);
			result = false;
		}
		
		// validate CVV number
		String cardCvv = model.getCvv();
		// An empty CVV gets its own message. A CVV such as "12" or "12345" fails the length check
		// and shows the invalid message instead.
		if (StringUtil.isNullOrEmpty(cardCvv)) {
			mCvvValidation.setText(mParent.getResources().getText(R.string.bundle_payment_card_cvv_empty));
			mCvvValidation.setVisibility(View.VISIBLE);
			result = false;
		} else if (cardCvv.length() < 3 || cardCvv.length() > 4 || !StringUtil.isIntegers(cardCvv)) {
		// Normal length of CVV number:
		// 3 digits line on the back
		// Some american express cards with 4 digits line on the front
			mCvvValidation.setText(mParent.getResources().getText(R.string.bundle_payment_card_cvv_invalid));
			mCvvValidation.setVisibility(View.VISIBLE);
			result = false;
		}
		
		// Position 0 in either spinner means no month or year was picked.
		if (model.getMonth().equals(monthArray[0])) {
			mMonthValidation.setVisibility(View.VISIBLE);
			result = false;
		}
		
		if (model.getYear().equals(yearArray[0])) {
			mYearValidation.setVisibility(View.VISIBLE);
			result = false;
		}
    	
    	return result;
    }


	public void requestPaymentNonce(boolean init) {
		// true starts the full token, setup and tokenize chain; false tokenizes at once with the
		// current Braintree instance and the current fields.
		if (init) {
			Log.d("Braintree", "init Braintree");
			initBrainTree();
		} else {
	    	CreditCardInfoModel model = toModel();
			CardBuilder cardBuilder = new CardBuilder()
			                             .cardNumber(model.getCardNumber())
			                             .cvv(model.getCvv())
			                             .expirationYear(model.getYear())
			                             .expirationMonth(model.getMonth());
			try {
				Log.d("mBraintree.tokenize", MessageFormat.format("Card:{0} Cvv:{1}, Year:{2} Month:{3}", StringUtil.maskAtStart(model.getCardNumber(), '*', 4), "***", model.getYear(), model.getMonth()));
				mBraintree.tokenize(cardBuilder);
			} catch(Exception ex) {
				ex.printStackTrace();
				String error = ex.getMessage() == null ? ex.toString() : ex.getMessage();
				Log.e("Braintree", error);
				LogUtil.e("Braintree", error);
				mNonceListener.ondNonceError();
			}
	
		}
    }

	public void openOrClose() {
		// Closing the panel requires valid fields and then saves them; an invalid panel stays open
		// with its errors shown. Opening needs no check.
		if (isVisible) {
			if (isFieldValid()) {
				saveToPref();
				setVisible(false);
			}
		} else {
			setVisible(true);
		}
	}
	
	public boolean doValidation() {
		boolean result = true;
		// Unlike openOrClose, a failure forces the panel open so that the error labels can be
		// seen. The method returns whether the fields passed.
		if (isFieldValid()) {
			saveToPref();
			setVisible(false);
		} else {
			setVisible(true);
			result = false;;
		}
		
		return result;
	}

}
