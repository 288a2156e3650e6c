/*
 * Static helpers for Android views: unit conversion between dp, sp and pixels, building the app's
 * own dialogs, soft keyboard control, a font loader, and a clickable action bar title. The dialog
 * helpers share one pattern: no title bar and a transparent window background, so the inflated
 * layout draws the visible frame. addDialogButton builds its button bar lazily inside a container
 * and keeps the next button index in a view tag, so repeated calls append buttons to the same row.
 * setActionBarTitleClickable relies on sp2px and setRobotoLight to style the title view it
 * installs.
 */
package com.mibebex.ovbtools.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mibebex.ovbtools.R;

import org.junit.Assert;

public class ViewHelper {

    public static int dp2px(int dp, Context c) {
        // Scales by densityDpi / 160, so 10 dp on a 480 dpi screen gives 30 px; the cast truncates
        // toward zero.
        return (int)(dp * (c.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int px2dp(int px, Context c) {
        // Inverse of dp2px: 30 px at 480 dpi gives 10 dp, with fractions dropped.
        return (int)(px / (c.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public static Dialog showWorkingDialog(Context c, CharSequence message) {
        Dialog d = new Dialog(c);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE); //no title bar
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.setContentView(R.layout.dialog_working);
        d.setTitle(null);

        TextView messageTextView = (TextView)d.findViewById(R.id.dialog_message);
        // A null message hides the text view entirely, leaving only the rest of the working
        // layout.
        if (message != null) {
            messageTextView.setText(message);
        } else {
            messageTextView.setVisibility(View.GONE);
        }
        // The dialog is shown here and returned so the caller can dismiss it when the work ends.
        d.show();
        return d;
    }

    public static Dialog addDialogButton(final Dialog dialog, CharSequence buttontext, DialogInterface.OnClickListener listener) {
        // Only works for dialogs whose content contains a view with the dialog_buttonsholder id.
        ViewGroup buttonHolder = (ViewGroup) dialog.findViewById(R.id.dialog_buttonsholder);
        return addDialogButton(dialog, buttonHolder, buttontext, listener);
    }

    public static Dialog addDialogButton(final Dialog dialog, ViewGroup buttonContainer, CharSequence buttontext, final DialogInterface.OnClickListener clickListener) {
        LinearLayout buttonRow;
        int buttonId;
        // An empty container gets the whole bar built once: a vertical layout holding a 1 px ruler
        // and a RelativeLayout that wraps the horizontal button row.
        if (buttonContainer.getChildCount() == 0) {
            LinearLayout linearLayout = new LinearLayout(buttonContainer.getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            buttonRow = new LinearLayout(buttonContainer.getContext());
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonId = 0;
            // The row's tag holds the index the next button will get, starting at 0.
            buttonRow.setTag(Integer.valueOf(buttonId));
            RelativeLayout buttonRowWrapper = new RelativeLayout(buttonContainer.getContext());
            buttonRowWrapper.addView(buttonRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View horizontalRuler = new View(buttonContainer.getContext());
            horizontalRuler.setBackgroundResource(R.color.BACKGROUND_DARK_GRAY);
            linearLayout.addView(horizontalRuler, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            linearLayout.addView(buttonRowWrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            buttonContainer.addView(linearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // Later calls reach the row by fixed child positions, so the container must hold
            // exactly the structure built above; otherwise these JUnit asserts throw
            // AssertionError.
            Assert.assertEquals(1, buttonContainer.getChildCount());
            ViewGroup linearLayout = (ViewGroup)buttonContainer.getChildAt(0);
            Assert.assertEquals(2, linearLayout.getChildCount());
            ViewGroup buttonRowWrapper = (ViewGroup) linearLayout.getChildAt(1);
            buttonRow = (LinearLayout) buttonRowWrapper.getChildAt(0);
            buttonId = (Integer) buttonRow.getTag();
        }
        Assert.assertNotNull(buttonRow);
        // A 1 px vertical divider goes before every button except the first.
        if (buttonRow.getChildCount() > 0) {
            View verticalRuler = new View(buttonContainer.getContext());
            verticalRuler.setBackgroundResource(R.color.BACKGROUND_DARK_GRAY);
            buttonRow.addView(verticalRuler, new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        LayoutInflater layoutInflater = (LayoutInflater)buttonContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Button button = (Button)layoutInflater.inflate(R.layout.dialog_button, null);

        button.setText(buttontext);
        // The button keeps its own index while the row's tag moves on, so the first button reports
        // 0 and the second 1.
        button.setTag(Integer.valueOf(buttonId));
        buttonRow.setTag(Integer.valueOf(++buttonId));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the listener runs, and the button's index is
                // passed as the listener's which argument.
                dialog.dismiss();
                if (clickListener != null) clickListener.onClick(dialog, (Integer) view.getTag());
            }
        });
        // Zero width with weight 1 makes all buttons in the row share its width equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f);
        layoutParams.gravity = Gravity.CENTER;
        buttonRow.addView(button, layoutParams);
        return dialog;
    }

    /**
     * The dialog is returned unshown; the custom view is placed full width inside the layout's
     * dialog_content area.
     */
    public static Dialog createCustomDialog(View customContent) {
        final Dialog d = new Dialog(customContent.getContext());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE); //no title bar
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.setContentView(R.layout.dialog_general);
        d.setTitle(null);

        ViewGroup dialogContent = (ViewGroup) d.findViewById(R.id.dialog_content);
        dialogContent.addView(customContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return d;
    }

    /**
     * Sizes the dialog window to its content and centers it; the same params are applied through
     * setLayout and setAttributes.
     */
    public static void wrap(Dialog d) {
        WindowManager.LayoutParams params = d.getWindow().getAttributes();
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        d.getWindow().setLayout(params.width, params.height);
        d.getWindow().setGravity(Gravity.CENTER);
        d.getWindow().setAttributes(params);
    }

    /**
     * Focus and the forced keyboard request run 500 ms later on the main thread, not at once.
     */
    public static void showKeyboard(final View v, final Context context) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                v.requestFocus();
                imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
            }
        };
        Handler h = new Handler(context.getMainLooper());
        h.postDelayed(r, 500);
    }

    public static void hideKeyboard(final IBinder windowToken, final Context context) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden now and again 500 ms later, so one shown after the first call is
        // hidden too.
        imm.hideSoftInputFromWindow(windowToken, 0);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(windowToken, 0);
            }
        };
        Handler h = new Handler(context.getMainLooper());
        h.postDelayed(r, 500);
    }

    public static void setRobotoLight(TextView textView, Context context) {
        // Loads the font from the app's assets on every call, so the Roboto-Light.ttf asset must
        // exist.
        Typeface font = Typeface.createFromAsset(context.getResources().getAssets(), "Roboto-Light.ttf");
        textView.setTypeface(font);
    }

    public static int sp2px(int sp, Context context) {
        // scaledDensity includes the user's font scale, so 16 sp at scaledDensity 3 gives 48 px.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public static void setActionBarTitleClickable(AppCompatActivity activity, View.OnClickListener listener){
        ActionBar actionBar = activity.getSupportActionBar();
        String title;
        try {
            PackageManager pm = activity.getPackageManager();
            // The title comes from the activity's label resource; if the activity cannot be found,
            // the method returns and leaves the action bar unchanged.
            ActivityInfo ai = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            title = activity.getResources().getString(ai.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        TextView textView = new TextView(activity);
        // Size is given in pixels from sp2px so the title follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.sp2px(16, activity));
        ViewHelper.setRobotoLight(textView, activity);
        textView.setText(title);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(activity.getResources().getColor(R.color.ACTIONBAR_TEXTCOLOR));
        textView.setBackgroundResource(R.drawable.actionbar_selector);
        // The built-in title is turned off and the TextView is shown as the custom view, so the
        // listener receives clicks on the title.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(textView);
        textView.setOnClickListener(listener);
    }
}
