/*
 * Hands sms: URLs, unchanged, to a messaging app through ACTION_SENDTO.
 */
package com.mibebex.ovbtools.protocol;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class SmsProtocolHandler extends ProtocolHandler {

    public SmsProtocolHandler(Activity activity) {
        super(activity, "sms:");
    }

    @Override
    protected Intent createIntent(String url) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
    }
}
