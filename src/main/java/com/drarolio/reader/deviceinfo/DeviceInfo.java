/*
 * Collects display and app facts from an Activity into a snapshot when the object is built, and
 * toJSONObject turns that snapshot into nested "device" and "sizes" objects. The private
 * constructor calls the public probe methods one after another, and each probe queries the
 * Activity again on its own. The size probes start from rawScreenSize, which reports the real
 * display with the short side as x. The landscape and portrait sizes then subtract the status bar
 * height and the navigation bar height. The getters only return stored fields, so the values
 * reflect the window state at construction time.
 */
package com.drarolio.reader.deviceinfo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    public static enum DeviceOrientation{LANDSCAPE, PORTRAIT};
    public static enum DeviceResolutionType{HD, SD};
    public static enum DeviceType{SMARTPHONE, TABLET};

    private static final String AMAZON_DEVICE = "Amazon";
    /**
     * Compared against the average of xdpi and ydpi in deviceResolutionType; only values strictly
     * above it count as HD.
     */
    private static final int HD_THRESHOLD = 200;

    public static DeviceInfo fromActivity(Activity activity) {
        return new DeviceInfo(activity);
    }

    public static String packageName(Activity activity) {
        return activity.getApplicationContext().getPackageName();
    }

    public static String getMarketPlatform() {
        // Exact, case-sensitive match on the manufacturer string; every other manufacturer is
        // reported as the Google store.
        return android.os.Build.MANUFACTURER.equals(AMAZON_DEVICE) ? "amazon-appstore" : "google-playstore";
    }

    private Point rawScreenSize;
    private float scale;
    private DeviceType type;
    private DeviceResolutionType resolutionType;

    private Point portraitScreenSize;
    private Point landscapeScreenSize;
    private String appId;
    private String appVersion;
    private String deviceId;

    private DeviceInfo(Activity activity) {
        this.type = deviceType(activity);
        this.resolutionType = deviceResolutionType(activity);
        this.scale = scale(activity);
        this.landscapeScreenSize = landscapeScreenSize(activity);
        this.portraitScreenSize = portraitScreenSize(activity);
        this.rawScreenSize = rawScreenSize(activity);
        this.appId = packageName(activity);
        try {
            // Looks up the version name of the app's own package; a NameNotFoundException is
            // wrapped unchecked, so construction fails rather than leaving appVersion unset.
            this.appVersion = activity.getPackageManager().getPackageInfo(appId, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        this.deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject deviceInfo = new JSONObject();
        JSONObject sizeInfo = new JSONObject();
        // The nested objects are attached before they are filled; JSONObject keeps the references,
        // so the later puts still show up in result.
        result.put("device", deviceInfo);
        result.put("sizes", sizeInfo);

        Point rawSize = getRawScreenSize();
        Point landscapeSize = getLandscapeScreenSize();
        Point portraitSize = getPortraitScreenSize();

        sizeInfo.put("raw", pointToJSON(rawSize));
        sizeInfo.put("landscape", pointToJSON(landscapeSize));
        sizeInfo.put("portrait", pointToJSON(portraitSize));

        // Lowercased with Locale.ENGLISH so that, for example, TABLET always becomes "tablet"
        // whatever the device locale is.
        deviceInfo.put("type", getType().toString().toLowerCase(Locale.ENGLISH));
        deviceInfo.put("resolutionType", getResolutionType().toString().toLowerCase(Locale.ENGLISH));
        deviceInfo.put("scale", getScale());
        deviceInfo.put("platform", "android");
        deviceInfo.put("platformVersion", Build.VERSION.RELEASE);
        deviceInfo.put("marketPlatform", DeviceInfo.getMarketPlatform());
        deviceInfo.put("appId", appId);
        deviceInfo.put("appVersion", appVersion);
        deviceInfo.put("deviceId", deviceId);
        return result;
    }

    public Point getLandscapeScreenSize() {
        return landscapeScreenSize;
    }

    public Point getPortraitScreenSize() {
        return portraitScreenSize;
    }

    public Point getRawScreenSize() {
        return rawScreenSize;
    }

    public float getScale() {
        return scale;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceResolutionType getResolutionType() {
        return resolutionType;
    }

    public Point rawScreenSize(Activity activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();

        // getRealSize includes the system bars; the result is then reordered short side first, so
        // a 1920x1080 landscape display gives (1080, 1920) in either orientation.
        display.getRealSize(point);
        return new Point(Math.min(point.x,point.y), Math.max(point.x, point.y));
    }

    public float scale(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.density;
    }

    public DeviceType deviceType(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        int screenLayout = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // SMALL and NORMAL size classes count as phones; LARGE, XLARGE and an undefined size class
        // all fall to TABLET.
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL || screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            return DeviceType.SMARTPHONE;
        } else {
            return DeviceType.TABLET;
        }
    }

    public DeviceResolutionType deviceResolutionType(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // For example, an xdpi of 220 and a ydpi of 200 average to 210, which is HD; an average of
        // exactly 200 is SD.
        float averageDpi = (metrics.xdpi + metrics.ydpi) / 2;

        if (averageDpi > HD_THRESHOLD) {
            return DeviceResolutionType.HD;
        } else {
            return DeviceResolutionType.SD;
        }
    }

    public Point landscapeScreenSize(Activity activity) {
        Point rawSize = rawScreenSize(activity);
        // Swaps the normalized raw size so that width is the long side and height is the short
        // side.
        int width = rawSize.y;
        int height = rawSize.x;
        int virtualKeysHeight = softMenuSize(activity);
        int statusBarHeight = statusbarSize(activity);

        // On phones the navigation bar is taken off the width and the status bar off the height;
        // on tablets both come off the height. For raw (1080, 1920), a 126 px bar and a 63 px
        // status bar, a phone gets (1794, 1017) and a tablet gets (1920, 891).
        if (deviceType(activity) == DeviceType.SMARTPHONE) {
            width -= virtualKeysHeight;
            height -= statusBarHeight;
        } else {
            height -= statusBarHeight + virtualKeysHeight;
        }

        return new Point(width, height);
    }

    public Point portraitScreenSize(Activity activity) {
        Point rawSize = rawScreenSize(activity);
        int width = rawSize.x;
        int height = rawSize.y;
        int virtualKeysHeight = softMenuSize(activity);
        int statusBarHeight = statusbarSize(activity);

        // Both bars come off the long side, so raw (1080, 1920) with 63 and 126 gives (1080,
        // 1731).
        height -= statusBarHeight + virtualKeysHeight;

        return new Point(width, height);
    }

    public int statusbarSize(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        int screenLayout = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // XLARGE screens report 0 without looking up any resource.
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return 0;
        }

        int result = 0;
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

        // getIdentifier returns 0 when the platform dimen is not found, and the size then stays 0.
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    // Size of the navigation bar, taken as the part of the real screen outside the visible window frame
    public int softMenuSize(Activity activity) {
        Point realSize = rawScreenSize(activity);
        Resources resources = activity.getResources();
        Window window = activity.getWindow();
        int orientation = resources.getConfiguration().orientation;

        Rect appUsableSize = new Rect();
        // Fills the visible frame, which excludes the system bars; its right and bottom edges
        // serve as the usable width and height.
        window.getDecorView().getWindowVisibleDisplayFrame(appUsableSize);

        int usableWidth = appUsableSize.right;
        int usableHeight = appUsableSize.bottom;
        // rawScreenSize is short side first, so the values are swapped back to match the current
        // orientation.
        int realWidth = orientation == Configuration.ORIENTATION_LANDSCAPE ? realSize.y : realSize.x;
        int realHeight = orientation == Configuration.ORIENTATION_LANDSCAPE ? realSize.x : realSize.y;

        // In landscape the bar can sit on the side or at the bottom, so width is checked first. A
        // 1920x1080 screen whose frame ends at right 1794 gives 126.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (usableWidth < realWidth) {
                return realWidth - usableWidth;
            } else if (usableHeight < realHeight) {
                return realHeight - usableHeight;
            } else {
                return 0;
            }
        } else {
            // In portrait only the bottom edge is compared, so 1920 minus a frame bottom of 1794
            // gives 126.
            if (usableHeight < realHeight) {
                return realHeight - usableHeight;
            } else {
                return 0;
            }
        }
    }

    protected Object invokeMethod(Class<?> clazz, Object target, String method, Class<?>[] parameterTypes, Object[] args) {
        try {
            // getDeclaredMethod finds only methods declared on clazz itself, not inherited ones.
            // Any failure, including an exception thrown by the invoked method, is rethrown as a
            // RuntimeException.
            Method screenMethod = clazz.getDeclaredMethod(method, parameterTypes);

            screenMethod.setAccessible(true);
            return screenMethod.invoke(target, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected JSONObject pointToJSON(Point point) throws JSONException {
        JSONObject result = new JSONObject();

        // The Point's x is written as width and its y as height.
        result.put("width", point.x);
        result.put("height", point.y);
        return result;
    }
}
