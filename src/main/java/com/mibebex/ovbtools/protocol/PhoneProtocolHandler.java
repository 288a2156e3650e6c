/*
 * Hands tel: URLs to the dialer through ACTION_DIAL, which fills in the number without calling.
 */
package com.mibebex.ovbtools.protocol;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PhoneProtocolHandler extends ProtocolHandler {

    public PhoneProtocolHandler(Activity activity) {
        super(activity, "tel:");
    }

    @Override
    protected Intent createIntent(String url) {
        return new Intent(Intent.ACTION_DIAL, Uri.parse(url));
    }
}
