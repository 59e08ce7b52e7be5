package com.Solbera.PengabdiSetan;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens the configured store link in the available app store, with a web URL as fallback.
 *
 */
public class Market144083 {

    public Market144083() {
    }

    public void runIntent(Context activity) {
        String marketIntentLink = activity.getApplicationContext().getResources().getString(R.string.Market144083_sublink);

        if (StoreLinkUtils.isAmazonStore()) {
            String asin = StoreLinkUtils.extractAmazonId(marketIntentLink);
            // An empty extracted id means there is no usable ASIN, so a toast is shown instead of
            // a launch.
            if (asin.length() > 0) {
                StoreLinkUtils.openLink(activity, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            } else {
                Toast.makeText(activity, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLinkUtils.isAlternateStore()) {
            String marketIntentLink144083 = StoreLinkUtils.resolveAlternateStoreLink(activity, marketIntentLink);
            // Nothing opens and no message appears when the resolved link is null or empty.
            if ((marketIntentLink144083 != null) && (!(marketIntentLink144083.equals("")))) {
                StoreLinkUtils.openLink(activity, marketIntentLink144083, marketIntentLink144083);
            }
        } else {
            String fallbackUrl;
            if (marketIntentLink.startsWith("details?") || marketIntentLink.startsWith("developer?")) {
                fallbackUrl = "http://play.google.com/store/apps/" + marketIntentLink;
            } else if (marketIntentLink.startsWith("dev?")) {
                fallbackUrl = "https://play.google.com/store/apps/" + marketIntentLink;
            } else {
                fallbackUrl = "http://play.google.com/store/" + marketIntentLink;
            }
            StoreLinkUtils.openLink(activity, "market://" + marketIntentLink, fallbackUrl);
        }
    }
}
