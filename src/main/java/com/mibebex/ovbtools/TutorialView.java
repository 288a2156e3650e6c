/*
 * Shows an overlay explaining the menu and settings. It inflates its layout into itself, fills the
 * texts from localized strings and gives the TextViews directly inside the holder a light Roboto
 * face. Pressing OK removes the overlay from its parent.
 */
package com.mibebex.ovbtools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mibebex.ovbtools.tools.LanguageResourceManager;
import com.mibebex.ovbtools.tools.ViewHelper;

public class TutorialView extends FrameLayout {
    public TutorialView(Context context) {
        super(context);
        init();
    }

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Passing this as the parent attaches the layout to this view and returns this view, so
        // both root and findViewById search the inflated children.
        ViewGroup root = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_tutorial, this);

        ((TextView) root.findViewById(R.id.tutorial_menu)).setText(LanguageResourceManager.getInstance().resolve("tutorial_menu"));
        ((TextView) root.findViewById(R.id.tutorial_menu_desc)).setText(LanguageResourceManager.getInstance().resolve("tutorial_menu_description"));
        ((TextView) root.findViewById(R.id.tutorial_settings)).setText(LanguageResourceManager.getInstance().resolve("tutorial_settings"));
        ((TextView) root.findViewById(R.id.tutorial_settings_desc)).setText(LanguageResourceManager.getInstance().resolve("tutorial_settings_description"));

        Button okButton = (Button) findViewById(R.id.tutorial_ok);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewParent parent = getParent();
                // Nothing happens when the parent isn't a ViewGroup; otherwise the view is removed
                // and also hidden.
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(TutorialView.this);
                    setVisibility(GONE);
                }
            }
        });

        ViewGroup holder = (ViewGroup) findViewById(R.id.tutorial_holder);
        // Only direct children of the holder are styled; TextViews nested deeper keep their font.
        for (int i=0; i<holder.getChildCount(); ++i) {
            View v = holder.getChildAt(i);
            if (v instanceof TextView) {
                ViewHelper.setRobotoLight((TextView) v, getContext());
            }
        }
    }
}
