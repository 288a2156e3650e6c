package com.mibebex.ovbtools.protocol;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.mibebex.ovbtools.tools.LanguageResourceManager;

import java.util.Locale;

/**
 * Handles the links of one protocol that a page opens, by starting the matching app.
 */
public abstract class ProtocolHandler {
    protected final Activity activity;
    private final String prefix;

    protected ProtocolHandler(Activity activity, String prefix) {
        this.activity = activity;
        this.prefix = prefix;
    }

    /**
     * @return true when the url is of this protocol and so has been handled
     */
    public boolean handle(String url) {
        if (!url.toLowerCase(Locale.ROOT).startsWith(prefix)) {
            return false;
        }
        try {
            activity.startActivity(createIntent(url));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, LanguageResourceManager.getInstance().resolve("error_no_app") + url, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    protected abstract Intent createIntent(String url);
}
