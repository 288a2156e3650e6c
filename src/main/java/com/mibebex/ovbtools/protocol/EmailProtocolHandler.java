/*
 * Hands mailto: URLs, unchanged, to an email app through ACTION_SENDTO.
 */
package com.mibebex.ovbtools.protocol;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class EmailProtocolHandler extends ProtocolHandler {

    public EmailProtocolHandler(Activity activity) {
        super(activity, "mailto:");
    }

    @Override
    protected Intent createIntent(String url) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
    }
}
