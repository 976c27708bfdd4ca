/*
 * Holds the provider list that the reply carries under the key data.
 */
package com.dalteno.android.data;

import java.util.ArrayList;

public class BundleProviderRsp {

    private ArrayList<BundleProvider> data;

    public ArrayList<BundleProvider> getData() {
        return data;
    }
}
