// Stand-in for the Facebook SDK (a sign-in service): profile change watcher; the code only declares one.
package com.facebook;

public abstract class ProfileTracker {
}
