/*
 * Hosts TopicEditFragment for the Collection passed under KEY_COLLECTION, adding it to the layout
 * container in onCreate with an open transition and a back-stack entry. Pressing back finishes the
 * activity directly instead of popping that entry.
 */
package com.dalteno.android.ui.topics;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dalteno.android.R;
import com.dalteno.android.data.Collection;

public class TopicEditActivity extends ActionBarActivity {

    public static final String KEY_COLLECTION = "key_collection";
    public static final String KEY_DISH = "key_dish";

    private Collection mCollection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_edit);

        mCollection = getIntent().getParcelableExtra(KEY_COLLECTION);
        TopicEditFragment topicEditFragment = TopicEditFragment.newInstance(mCollection);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.topic_edit_fragment_layout, topicEditFragment,
                TopicEditFragment.FRAGMENT_TAG);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets the transaction go through even if the activity state has
        // already been saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
