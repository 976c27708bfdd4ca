// Stand-in for the Facebook SDK (a sign-in service): a link to share.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Holds only a link and a description; unlike the SDK's class, it extends no shared content base
 * type.
 */
public final class ShareLinkContent {
    private final Uri mContentUrl;
    private final String mContentDescription;

    private ShareLinkContent(Builder builder) {
        mContentUrl = builder.mContentUrl;
        mContentDescription = builder.mContentDescription;
    }

    public Uri getContentUrl() {
        return mContentUrl;
    }

    public String getContentDescription() {
        return mContentDescription;
    }

    public static final class Builder {
        private Uri mContentUrl;
        private String mContentDescription;

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            mContentDescription = contentDescription;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
