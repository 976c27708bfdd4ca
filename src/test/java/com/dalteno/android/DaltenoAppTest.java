/*
 * Runs the app's start several times under Robolectric, changing the stored version between runs.
 */
package com.dalteno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalteno.android.util.DeviceUtil;
import com.dalteno.android.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DaltenoApp's start through VersionManager: a first launch, no change, an upgrade. */
@RunWith(RobolectricTestRunner.class)
public class DaltenoAppTest {
    @Test
    public void firstLaunchStoresVersionAndOnlyAnUpgradeWipesPrefs() {
        DaltenoApp app = (DaltenoApp) RuntimeEnvironment.getApplication();
        // The installed version code is read from the package; the test expects it to be 1.4.1.
        int version = DeviceUtil.getVersionCode(app);
        // Robolectric started the app on empty prefs: a first launch.
        assertEquals(VersionManager.VERSION_CODE_1_4_1, version);
        assertEquals(version, PrefUtils.getAppVersion());

        PrefUtils.saveToken("kept");
        // A second start with the stored version unchanged must leave the saved token alone.
        app.onCreate();
        assertEquals("kept", PrefUtils.getToken());

        // Lowering the stored version to 1.4 makes the next start look like an upgrade.
        PrefUtils.setAppVersion(VersionManager.VERSION_CODE_1_4);
        app.onCreate();
        // After the upgrade start the token is gone, the stored version is current again and the
        // filter type reads 1.
        assertNull(PrefUtils.getToken());
        assertEquals(version, PrefUtils.getAppVersion());
        assertEquals(1, PrefUtils.getFilterType());
    }
}
