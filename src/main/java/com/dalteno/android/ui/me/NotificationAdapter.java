package com.dalteno.android.ui.me;

/**
 * Adapter of the notification screen's list; NotificationActivity only declares a field of it.
 */
public class NotificationAdapter {
}
