package com.drarolio.reader.utils;

import android.app.Activity;
import android.content.Context;

import java.io.File;

public class Utils {

    /**
     * The library folder that the plugins work in.
     */
    public static File getBaseDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * The folder whose files the FileProvider shares, as res/xml/file_paths.xml names it.
     */
    public static File getSharingDir(Activity activity) {
        return new File(activity.getCacheDir(), "sharing");
    }
}
