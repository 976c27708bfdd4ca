// Stand-in for the Braintree SDK (billing): answers unpaid (no payment nonce); only test code may set sPaid.
package com.braintreepayments.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.braintreepayments.api.models.CardBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Answers unpaid: tokenize gives the nonce listeners no payment nonce (null). Only test code may set
 * sPaid, which makes tokenize give a nonce; the app never sets it.
 */
public class Braintree {
    /** Test code only: true makes tokenize give a payment nonce. Tests reset it when done. */
    public static boolean sPaid;

    public interface Listener {
    }

    public interface PaymentMethodNonceListener extends Listener {
        void onPaymentMethodNonce(String paymentMethodNonce);
    }

    public interface BraintreeSetupFinishedListener {
        void onBraintreeSetupFinished(boolean setupSuccessful, Braintree braintree, String errorMessage,
                Exception exception);
    }

    private final List<Listener> mListeners = new ArrayList<Listener>();

    private Braintree() {
    }

    /** Answers later on the main thread; set-up fails without a client token. */
    public static void setup(Context context, final String clientToken,
            final BraintreeSetupFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(clientToken)) {
                    listener.onBraintreeSetupFinished(false, null, "No client token", null);
                } else {
                    listener.onBraintreeSetupFinished(true, new Braintree(), null, null);
                }
            }
        });
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void tokenize(CardBuilder cardBuilder) {
        final String nonce = sPaid ? UUID.randomUUID().toString() : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<Listener>(mListeners)) {
                    if (listener instanceof PaymentMethodNonceListener) {
                        ((PaymentMethodNonceListener) listener).onPaymentMethodNonce(nonce);
                    }
                }
            }
        });
    }
}
