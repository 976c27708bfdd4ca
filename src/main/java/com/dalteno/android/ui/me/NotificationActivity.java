/*
 * Notification screen: onCreate runs BaseActivity's setup and then inflates the notification
 * layout; nothing else happens at creation.
 */
package com.dalteno.android.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dalteno.android.R;
import com.dalteno.android.ui.BaseActivity;
import com.dalteno.android.ui.widget.TitleBar;

public class NotificationActivity extends BaseActivity
{
    private NotificationAdapter mAdapter;
    private View mEmptyView;
    private View mFooter;
    private ListView mListView;
    private int mTimeStamp;
    private TitleBar mTitleBar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
    }
}
