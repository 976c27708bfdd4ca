package com.dalteno.android.data;

/**
 * A meal-kit provider; the selected one is kept in PrefUtils as JSON.
 */
public class BundleProvider {

    private String id;
    private String name;
    private String logoUrl;
    private boolean isDefault;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
