package com.dalteno.android.util;

import com.dalteno.android.R;

import java.text.MessageFormat;

public class StringUtil {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String setDefaultValueIfNullOrEmpty(String s, String defaultValue) {
        return isNullOrEmpty(s) ? defaultValue : s;
    }

    /**
     * Fills {0} of the MessageFormat pattern with value, or with defaultValue when value is null
     * or empty.
     */
    public static String format(String pattern, String value, String defaultValue) {
        return MessageFormat.format(pattern, setDefaultValueIfNullOrEmpty(value, defaultValue));
    }

    /**
     * Replaces every character but the last visibleCount with mask: ("123456789", '*', 3) gives
     * "******789". Null, empty and short strings come back unchanged.
     */
    public static String maskAtStart(String s, char mask, int visibleCount) {
        if (s == null || s.length() <= visibleCount) {
            return s;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = s.length() - visibleCount; i > 0; i--) {
            builder.append(mask);
        }
        return builder.append(s.substring(s.length() - visibleCount)).toString();
    }

    /**
     * True for an address of the form name@domain.tld.
     */
    public static boolean validatingEmailAddress(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /**
     * True when s is made of digits only.
     */
    public static boolean isIntegers(String s) {
        return !isNullOrEmpty(s) && s.matches("[0-9]+");
    }

    /**
     * Removes every trailing occurrence of suffix.
     */
    public static String trimEnd(String s, String suffix) {
        if (s == null || isNullOrEmpty(suffix)) {
            return s;
        }
        while (s.endsWith(suffix)) {
            s = s.substring(0, s.length() - suffix.length());
        }
        return s;
    }

    /**
     * The first character in upper case, or 0 for a null or empty string.
     */
    public static char getFirstCharUpperCase(String s) {
        return isNullOrEmpty(s) ? 0 : Character.toUpperCase(s.charAt(0));
    }

    /**
     * The icon of the card's vendor, told by the number's leading digits.
     */
    public static int GetCreditCardIcon(String cardNumber) {
        if (isNullOrEmpty(cardNumber)) {
            return R.drawable.ic_card_unknown;
        } else if (cardNumber.startsWith("4")) {
            return R.drawable.ic_card_visa;
        } else if (cardNumber.matches("5[1-5].*|2[2-7].*")) {
            return R.drawable.ic_card_master;
        } else if (cardNumber.matches("3[47].*")) {
            return R.drawable.ic_card_amex;
        } else if (cardNumber.matches("6011.*|65.*")) {
            return R.drawable.ic_card_discover;
        }
        return R.drawable.ic_card_unknown;
    }
}
