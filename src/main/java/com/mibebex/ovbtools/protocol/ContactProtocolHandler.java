/*
 * Turns a contact: URL into an insert request for a contacts app, filling name, phone and email
 * from the URL's query parameters.
 */
package com.mibebex.ovbtools.protocol;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * contact://add?name=..&amp;phone=..&amp;email=.. offers the contact to the contacts app.
 */
public class ContactProtocolHandler extends ProtocolHandler {

    public ContactProtocolHandler(Activity activity) {
        super(activity, "contact:");
    }

    @Override
    protected Intent createIntent(String url) {
        Uri uri = Uri.parse(url);
        // A query parameter missing from the URL gives a null extra, and that field stays empty in
        // the contacts app.
        return new Intent(ContactsContract.Intents.Insert.ACTION)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                .putExtra(ContactsContract.Intents.Insert.NAME, uri.getQueryParameter("name"))
                .putExtra(ContactsContract.Intents.Insert.PHONE, uri.getQueryParameter("phone"))
                .putExtra(ContactsContract.Intents.Insert.EMAIL, uri.getQueryParameter("email"));
    }
}
