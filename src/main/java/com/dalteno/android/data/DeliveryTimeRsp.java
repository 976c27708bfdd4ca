package com.dalteno.android.data;

import java.util.ArrayList;

/**
 * The delivery days a provider offers for a zip code.
 */
public class DeliveryTimeRsp {

    private ArrayList<DeliveryTime> data;

    public ArrayList<DeliveryTime> getData() {
        return data;
    }

    /**
     * date is a day in unix seconds, sent as a string; available is 1 when it can be chosen.
     * dateString is the text the app formats from date for display.
     */
    public static class DeliveryTime {
        private String date;
        private int available;
        private transient String dateString;

        public String getDate() {
            return date;
        }

        public int getAvailable() {
            return available;
        }

        public String getDateString() {
            return dateString;
        }

        public void setDateString(String dateString) {
            this.dateString = dateString;
        }
    }
}
