package com.dalteno.android.data;

import java.util.ArrayList;

/**
 * One order of the order history. createTime is in unix seconds, sent as a string; status is
 * 2 confirmed, 3 on the way, 4 cancelled or 5 delivered.
 */
public class BundleOrderDetail {

    private String createTime;
    private int status;
    private String detailLink;
    private ArrayList<BundleDetails> bundles;

    public String getCreateTime() {
        return createTime;
    }

    public int getStatus() {
        return status;
    }

    public String getDetailLink() {
        return detailLink;
    }

    public ArrayList<BundleDetails> getBundles() {
        return bundles;
    }

    public static class BundleDetails {
        private String bundleName;
        private String bundleImageLink;

        public String getBundleName() {
            return bundleName;
        }

        public String getBundleImageLink() {
            return bundleImageLink;
        }
    }
}
