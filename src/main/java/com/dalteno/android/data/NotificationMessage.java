package com.dalteno.android.data;

import java.io.Serializable;

/**
 * One message of a Notification; Notification writes its list with Java serialization.
 */
public class NotificationMessage implements Serializable {
}
