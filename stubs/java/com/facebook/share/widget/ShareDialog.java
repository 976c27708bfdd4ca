// Stand-in for the Facebook SDK (a sign-in service): shares a link as a plain Android share does (ACTION_SEND, the link as text).
package com.facebook.share.widget;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Fragment mFragment;

    public ShareDialog(Fragment fragment) {
        mFragment = fragment;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.getContentDescription());
        intent.putExtra(Intent.EXTRA_TEXT, String.valueOf(content.getContentUrl()));
        mFragment.startActivity(intent);
    }
}
