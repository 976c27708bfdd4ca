// Stand-in for the Braintree SDK (billing): the card details handed to Braintree.tokenize (the stand-in keeps none).
package com.braintreepayments.api.models;

public class CardBuilder {
    public CardBuilder cardNumber(String cardNumber) {
        return this;
    }

    public CardBuilder cvv(String cvv) {
        return this;
    }

    public CardBuilder expirationYear(String expirationYear) {
        return this;
    }

    public CardBuilder expirationMonth(String expirationMonth) {
        return this;
    }
}
