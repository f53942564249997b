/*
 * Opens an app-store page for a sublink read from a string resource, choosing the Amazon store,
 * Samsung Apps or Google Play from StoreUtils' device checks in that order. Successful opens are
 * logged to Analytics, and the Market category is closed and cleared at the end of every branch.
 */
package dalneNia.bangladesh.playback;

import android.content.Context;
import android.widget.Toast;

public class Market26898 {

    public void runIntent( Context context){
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market26898_sublink);

        // Amazon is checked first, so a device passing both checks goes to the Amazon store.
        if (StoreUtils.isAmazonDevice()) {
            String appId = StoreUtils.getAmazonAppId(sublink);
            // An empty Amazon id shows a toast instead of opening anything.
            if (appId.length() > 0) {
                String appUri = "amzn://apps/" + appId;
                String webUri = "http://www.amazon.com/gp/mas/dl/" + appId;
                StoreUtils.openStoreLink(context, appUri, webUri);
                Analytics.trackEvent("Market", appUri, null);
                Analytics.trackStoreEvent("Market", "Amazon", null);
                Analytics.flush();
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreUtils.isSamsungDevice()) {
            String appId = StoreUtils.getSamsungAppId(context, sublink);
            // A null or empty Samsung id opens nothing and shows no message.
            if (appId != null && !appId.equals("")) {
                // The same value is passed as both the app link and the fallback link.
                StoreUtils.openStoreLink(context, appId, appId);
                Analytics.trackEvent("Market", appId, null);
                Analytics.trackStoreEvent("Market", "Samsung Apps", null);
                Analytics.flush();
            }
        } else {
            String appUri = "market://" + sublink;
            String webUri = sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink;
            StoreUtils.openStoreLink(context, appUri, webUri);
            Analytics.trackEvent("Market", appUri, null);
            Analytics.trackStoreEvent("Market", "Google Play", null);
            Analytics.flush();
        }
        Analytics.endCategory("Market");
        Analytics.clear();
    }
}
