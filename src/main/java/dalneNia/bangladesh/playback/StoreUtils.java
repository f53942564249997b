package dalneNia.bangladesh.playback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * App store links: which store the device has, the app ids in a store sub-link, and opening a
 * store page with a web address to fall back on.
 */
public final class StoreUtils {
    private StoreUtils() {
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The package id of a sub-link such as "details?id=x", or "" when it names none. */
    public static String getAmazonAppId(String sublink) {
        int start = sublink.indexOf("id=");
        if (start < 0) {
            return "";
        }
        int end = sublink.indexOf('&', start);
        return sublink.substring(start + 3, end < 0 ? sublink.length() : end);
    }

    /** The Samsung Apps link of the sub-link's package, or "" when it names none. */
    public static String getSamsungAppId(Context context, String sublink) {
        String appId = getAmazonAppId(sublink);
        return appId.length() > 0 ? "samsungapps://ProductDetail/" + appId : "";
    }

    /** Opens the store app's page, or the web page when no app handles the store link. */
    public static void openStoreLink(Context context, String appUri, String webUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id="
                + context.getPackageName());
        return intent;
    }
}
