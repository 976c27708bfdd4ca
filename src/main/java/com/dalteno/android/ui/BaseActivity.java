package com.dalteno.android.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * The AppCompat base of the app's own activities.
 */
public class BaseActivity extends AppCompatActivity {
}
