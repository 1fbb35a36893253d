package com.dg.android.common;

import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.dg.common.constant.DgtIntent;

/**
 * Helper object to check for Intent Support
 *
 */
public class IntentUtility {

    /**
     * Method to get current OS Version - SDK Version e.g. 3,4,5,6,7
     *
     * @return the SDK version of the running OS
     */
    public static int getOsVersionSdk() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Method to check for current version of the application is at least the required version.
     *
     * @param context
     * @param intent
     * @param requiredVersion
     * @return true if successful, false otherwise
     */
    public static boolean isRequiredVersion(Context context, Intent intent, int requiredVersion) {
        boolean isRequiredVersion = false;
        PackageManager pm = context.getPackageManager();
        try {
            String packageName = pm.resolveActivity(intent, 0).activityInfo.applicationInfo.packageName;
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            int foundVersionCode = packageInfo.versionCode;
            if (foundVersionCode >= requiredVersion) {
                isRequiredVersion = true;
            }

        } catch (NameNotFoundException nnfe) {
            // do nothing
        } catch (NullPointerException npe) {
            // do nothing
        }
        return isRequiredVersion;
    }


    /**
     * Method to get the current application version on the mobile
     *
     * @param context - context
     * @return string
     */
    public static String getCurrentVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (NameNotFoundException e) {
            return "n/a";
        } catch (NullPointerException npe) {
            return "n/a";
        }
    }

    /**
     * Method to get the current application version on the mobile
     *
     * @param context - context
     * @return int value of the version
     */
    public static int getCurrentVersion(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            return 0;
        } catch (NullPointerException npe) {
            return 0;
        }
    }

    /**
     * Method to launch an intent with a market fallback.
     *
     * @param activity           Currently running activity.
     * @param intent             Intent to launch.
     * @param requestCode        Request code; a negative value starts the activity without expecting a result.
     * @param marketPackageName  Package name for the app.
     */
    public static void intentLaunchWithMarketFallback(final Activity activity, final Intent intent, final int requestCode, final String marketPackageName) {
        if (isIntentAvailable(activity, intent)) {
            if (requestCode < 0) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } else {
            // open market intent instead
            Intent marketIntent = getMarketDownloadIntent(marketPackageName);
            if (isIntentAvailable(activity, marketIntent)) {
                activity.startActivity(marketIntent);
            } else {
                // toast failure
                Toast.makeText(activity, "Android Market not available.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Gets the Download Intent for a market package name.
     * @param marketPackageName Market package name.
     * @return Intent.
     */
    public static Intent getMarketDownloadIntent(final String marketPackageName) {
        String marketPackageDetails = DgtIntent.MARKET_PACKAGE_DETAILS_PREFIX + marketPackageName;
        Uri marketPackageUri = Uri.parse(marketPackageDetails);
        return new Intent(Intent.ACTION_VIEW, marketPackageUri);
    }

    /**
     * Method to check whether or not intent is available on phone if intent is not available then you
     * can launch market
     */
    public static boolean isIntentAvailable(final Context context, final Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static boolean isAppInstalledOrNot(Context context,
                                              String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore, app not installed
        }
        return installed;
    }
}
