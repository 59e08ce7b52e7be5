package com.Solbera.PengabdiSetan;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

/**
 * Store link helpers. Which store the build targets is the store_target setting in res/values.
 */
public final class StoreLinkUtils {

    private StoreLinkUtils() {
    }

    /**
     * Falls back to "google" when the application's resources are not available yet, so no store
     * check touches null resources.
     */
    private static String storeTarget() {
        Resources resources = AndromoApplication.getAppResources();
        return resources == null ? "google" : resources.getString(R.string.store_target);
    }

    public static boolean isAmazonStore() {
        return "amazon".equals(storeTarget());
    }

    public static boolean isAlternateStore() {
        return "alternate".equals(storeTarget());
    }

    /** The id after "id=" in a details?id= link, or an empty string when there is none. */
    public static String extractAmazonId(String link) {
        // Only the first "id=" counts, and the id runs to the next '&' or to the end. For example,
        // "details?id=a.b&x=1" gives "a.b".
        int start = link.indexOf("id=");
        if (start < 0) {
            return "";
        }
        int end = link.indexOf('&', start);
        return end < 0 ? link.substring(start + 3) : link.substring(start + 3, end);
    }

    /** The alternate store's link for this app, or null when no alternate link is set. */
    public static String resolveAlternateStoreLink(Context context, String link) {
        String template = context.getString(R.string.alternate_store_link);
        // An empty alternate_store_link means there is no alternate store. Otherwise the template
        // is formatted with the extracted id as its one argument.
        return template.length() == 0 ? null : String.format(template, extractAmazonId(link));
    }

    /** Opens uri, or fallbackUri when no app on the device handles uri. */
    public static void openLink(Context context, String uri, String fallbackUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Checks for a handler first, since starting an intent that no activity resolves throws
        // ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri));
        }
        context.startActivity(intent);
    }
}
