/*
 * Compares the version code stored in preferences with the running one and tells the listener
 * whether this is a new install, an upgrade or no change. The stored code is updated only in the
 * first two cases. The listener may be null, and then only the stored code is updated.
 */
package com.dalteno.android;

import com.dalteno.android.util.PrefUtils;

public class VersionManager {

    /**
     * Stored value meaning no version has been saved yet; checkVersions treats it as a new
     * install.
     */
    public static final int VERSION_UNKNOWN = 0;
    public static final int VERSION_CODE_1_0 = 1;
    public static final int VERSION_CODE_1_1 = 2;
    public static final int VERSION_CODE_1_2 = 12;
    public static final int VERSION_CODE_1_3 = 13;
    public static final int VERSION_CODE_1_4 = 14;
    public static final int VERSION_CODE_1_4_1 = 141;

    private static final VersionManager INSTANCE = new VersionManager();

    public static VersionManager getInstance() {
        return INSTANCE;
    }

    private VersionManager() {}

    public void checkVersions(int currentVersionCode,
            OnAppVersionChangeListener listener) {
        int oldVersionCode = PrefUtils.getAppVersion();

        if (oldVersionCode == VERSION_UNKNOWN) {
            // 1.new install
            if(listener != null) {
                listener.onAppNewInstall(currentVersionCode);
            }

            // Saved after the callback, so a listener that reads the stored version during the
            // callback still sees the old value.
            PrefUtils.setAppVersion(currentVersionCode);
        } else {
            // 2.use the old version
            if(currentVersionCode > oldVersionCode) {
                // 3.upgrade
                if(listener != null) {
                    listener.onAppUpgrade(oldVersionCode, currentVersionCode);
                }
                PrefUtils.setAppVersion(currentVersionCode);
            } else {
                // 4.no change
                if (listener != null) {
                    // A downgrade also lands here; with 141 stored and 14 running, the stored code
                    // stays 141.
                    listener.onAppNoChange(currentVersionCode);
                }
            }
        }
    }

    public interface OnAppVersionChangeListener {
        void onAppNewInstall(int currentVersionCode);
        void onAppUpgrade(int oldVersionCode, int newVersionCode);
        void onAppNoChange(int currentVersionCode);
    }
}
