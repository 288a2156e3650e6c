/*
 * Returns a copy of a Uri with every query parameter named key removed and the others rebuilt in
 * order.
 */
package com.mibebex.ovbtools.tools;

import android.net.Uri;

import java.util.Set;

public class UriHelper {

    public static Uri removeUriParameter(Uri uri, String key) {
        Set<String> params = uri.getQueryParameterNames();
        Uri.Builder newUri = uri.buildUpon().clearQuery();
        for (String param : params) {
            if (!param.equals(key)) {
                // getQueryParameter returns only the first value, so a parameter repeated in the
                // query keeps just its first value.
                newUri.appendQueryParameter(param, uri.getQueryParameter(param));
            }
        }
        return newUri.build();
    }

}
