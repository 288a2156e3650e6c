package com.mibebex.ovbtools.tools;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves a text key: the terms the server sent at login first, then the string resource of the
 * same name, then the key itself.
 */
public class LanguageResourceManager {
    private static LanguageResourceManager instance;
    private Context context;
    private Map<String, String> values = new HashMap<String, String>();

    private LanguageResourceManager(Context context) {
        this.context = context;
    }

    public static void createInstance(Context context) {
        instance = new LanguageResourceManager(context);
    }

    public static LanguageResourceManager getInstance() {
        return instance;
    }

    public void setValues(Map<String, String> terms) {
        values = terms != null ? terms : new HashMap<String, String>();
    }

    public String resolve(String key) {
        String value = values.get(key);
        if (value != null) {
            return value;
        }
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : key;
    }
}
