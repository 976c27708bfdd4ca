package com.dalteno.android;

import android.os.Environment;

import java.io.File;

public class Constants {
    /**
     * The app's folder on external storage, ending with a separator.
     */
    public static final String APP_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "Dalteno" + File.separator;
}
