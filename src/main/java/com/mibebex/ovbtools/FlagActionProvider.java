/*
 * Builds the action bar view for the current country: its flag on a button that opens a popup
 * menu. Each of the menu's five items is passed to a FlagActionHandler method. Item titles are set
 * at runtime from LanguageResourceManager, replacing those in the menu resource.
 */
package com.mibebex.ovbtools;

import android.content.Context;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.core.view.ActionProvider;

import com.mibebex.ovbtools.tools.DataManager;
import com.mibebex.ovbtools.tools.Icons;
import com.mibebex.ovbtools.tools.LanguageResourceManager;
import com.mibebex.ovbtools.tools.ViewHelper;

public class FlagActionProvider extends ActionProvider {

    private Context context;
    private FlagActionHandler actionHandler;

    /**
     * Leaves actionHandler null; only the two-argument constructor connects menu clicks to a
     * handler.
     */
    public FlagActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    public FlagActionProvider(FlagActionHandler handler, Context context) {
        super(context);
        this.context = context;
        this.actionHandler = handler;
    }

    @Override
    public View onCreateActionView() {

        // Reads the current country from DataManager, so one must be set before the action view is
        // created; with a null code the button shows no flag.
        String country_code = DataManager.getInstance().getCurrentCountry().country_code;

        FrameLayout fv = new FrameLayout(context);
        fv.setBackgroundResource(R.drawable.actionbar_selector);
        // Padding is given in dp and converted to pixels, 7 dp left and right and 12 dp top and
        // bottom, while the button's own padding of 5 is raw pixels.
        fv.setPadding(ViewHelper.dp2px(7, context), ViewHelper.dp2px(12, context),
                ViewHelper.dp2px(7, context), ViewHelper.dp2px(12, context));

        ImageButton btn = new ImageButton(context);

        if (country_code != null) {
            btn.setImageDrawable(Icons.getFlag(country_code, context));
        }
        btn.setPadding(5, 5, 5, 5);
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btn.setAdjustViewBounds(true);
        // Removing the button's background lets the frame's actionbar_selector show the pressed
        // state.
        btn.setBackgroundDrawable(null);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        fv.addView(btn, flp);

        fv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Anchored to the flag button, so the popup opens beside it; it is built once here and
        // shown again on each click.
        final PopupMenu menu = new PopupMenu(context, btn);
        menu.inflate(R.menu.flag);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_choose_country) {
                    actionHandler.chooseCountry();
                } else if (item.getItemId() == R.id.menu_logout) {
                    actionHandler.logout();
                } else if (item.getItemId() == R.id.menu_tutorial) {
                    actionHandler.showTutorial();
                } else if (item.getItemId() == R.id.menu_settings) {
                    actionHandler.showSettings();
                } else if (item.getItemId() == R.id.menu_notifications) {
                    actionHandler.showMessages();
                }
                // Returns false in all cases, so no item click is reported as handled.
                return false;
            }
        });
        // Each lookup uses an id that must exist in R.menu.flag; findItem returns null for a
        // missing one.
        menu.getMenu().findItem(R.id.menu_choose_country).setTitle(LanguageResourceManager.getInstance().resolve("menu_choose_country"));
        menu.getMenu().findItem(R.id.menu_logout).setTitle(LanguageResourceManager.getInstance().resolve("menu_logout"));
        menu.getMenu().findItem(R.id.menu_tutorial).setTitle(LanguageResourceManager.getInstance().resolve("menu_tutorials"));
        menu.getMenu().findItem(R.id.menu_settings).setTitle(LanguageResourceManager.getInstance().resolve("menu_settings"));
        menu.getMenu().findItem(R.id.menu_notifications).setTitle(LanguageResourceManager.getInstance().resolve("menu_notifications"));

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });
        return fv;
    }

    @Override
    public boolean hasSubMenu() {
        // Returning true tells the framework this provider offers its own submenu for the item.
        return true;
    }

    public interface FlagActionHandler {
        void chooseCountry();

        void logout();

        void showMessages();

        void showTutorial();

        void showSettings();
    }
}
