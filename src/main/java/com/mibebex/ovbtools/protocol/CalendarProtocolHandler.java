/*
 * Turns a calendar: URL into an insert request for a calendar app, taking the event title and its
 * begin and end from the URL's query parameters.
 */
package com.mibebex.ovbtools.protocol;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * calendar://add?title=..&amp;begin=..&amp;end=.. (times in ms since 1970) offers the event to the
 * calendar app.
 */
public class CalendarProtocolHandler extends ProtocolHandler {

    public CalendarProtocolHandler(Activity activity) {
        super(activity, "calendar:");
    }

    @Override
    protected Intent createIntent(String url) {
        Uri uri = Uri.parse(url);
        return new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, uri.getQueryParameter("title"))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Long.parseLong(uri.getQueryParameter("begin")))
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Long.parseLong(uri.getQueryParameter("end")));
    }
}
