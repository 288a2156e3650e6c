package com.mibebex.ovbtools.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mibebex.ovbtools.R;

import java.util.Locale;

public class Icons {

    /**
     * The drawable flag_<code> of a country, or the placeholder flag when there is none.
     */
    public static Drawable getFlag(String countryCode, Context context) {
        int id = context.getResources().getIdentifier("flag_" + countryCode.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
        return context.getResources().getDrawable(id != 0 ? id : R.drawable.flag);
    }
}
