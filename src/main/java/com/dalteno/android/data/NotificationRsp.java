package com.dalteno.android.data;

import java.util.ArrayList;

/**
 * One page of my notifications.
 */
public class NotificationRsp {

    private ArrayList<Notification> data;
}
