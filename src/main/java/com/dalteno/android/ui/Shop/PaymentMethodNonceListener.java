package com.dalteno.android.ui.Shop;

/**
 * Receives the result of requesting a Braintree payment method nonce, which is an identifier for a payment
 */
interface PaymentMethodNonceListener {
	void onPaymentMethodNonceSuccess(String nonce);
	void ondNonceError();
}
