/*
 * Lets the user choose when push notifications are accepted, from four radio buttons, and keeps
 * the choice both in DataManager and on the server. The view first checks the locally stored
 * value. Each onStart then fetches the server's value in the background, checks its button and
 * only afterwards attaches the change listener, so the first checks made in code send nothing. A
 * change stores the new value locally and posts it, retrying every two seconds while the screen is
 * alive and the choice is unchanged.
 */
package com.mibebex.ovbtools;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mibebex.ovbtools.tools.DataManager;
import com.mibebex.ovbtools.tools.LanguageResourceManager;

public class SettingsFragment extends Fragment {
    /**
     * Kept so the background callbacks can still find the radio buttons after onCreateView
     * returns.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        TextView tv = (TextView) rootView.findViewById(R.id.settings_notiftype);
        tv.setText(LanguageResourceManager.getInstance().resolve("settings_notif_accept"));

        RadioButton rb = (RadioButton) rootView.findViewById(R.id.settings_notif_always);
        rb.setText(LanguageResourceManager.getInstance().resolve("settings_notif_always"));
        RadioButton rb8_20 = (RadioButton) rootView.findViewById(R.id.settings_notif_8_20);
        rb8_20.setText(LanguageResourceManager.getInstance().resolve("settings_notif_8_20"));
        RadioButton rb9_18 = (RadioButton) rootView.findViewById(R.id.settings_notif_9_18);
        rb9_18.setText(LanguageResourceManager.getInstance().resolve("settings_notif_9_18"));
        RadioButton rbNever = (RadioButton) rootView.findViewById(R.id.settings_notif_never);
        rbNever.setText(LanguageResourceManager.getInstance().resolve("settings_notif_never"));


        OVBToolsApplication.NotificationAcceptance curValue= DataManager.getInstance().getNotificationAcceptance();

        // When nothing is stored, ALWAYS is shown.
        if (curValue==null || curValue == OVBToolsApplication.NotificationAcceptance.ALWAYS ){
            rb.setChecked(true);
        }else if (curValue == OVBToolsApplication.NotificationAcceptance.BETWEEN_8_20 ) {
            rb8_20.setChecked(true);
        }else if (curValue == OVBToolsApplication.NotificationAcceptance.BETWEEN_9_18 ) {
            rb9_18.setChecked(true);
        }else if (curValue == OVBToolsApplication.NotificationAcceptance.NEVER ) {
            rbNever.setChecked(true);
        }


        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        getSettings();
    }

    /**
     * Posts the value off the main thread; after a failure it schedules itself again 2000 ms
     * later.
     */
    private void updateAvailableTime(final OVBToolsApplication.NotificationAcceptance acceptance) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return Server.getInstance().updateAvailableTime(acceptance);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                // retry after a short delay while the screen is still shown and no newer value was chosen
                if (getActivity() != null && !getActivity().isFinishing() && !aBoolean) {
                    new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The stored value is read when the retry runs, so a newer choice made
                            // during the delay ends this retry chain and the newer choice's own
                            // call takes over.
                            if (acceptance == DataManager.getInstance().getNotificationAcceptance()) {
                                updateAvailableTime(acceptance);
                            }
                        }
                    }, 2000);
                }
            }
        }.execute();
    }

    /**
     * Maps the checked button id to its acceptance value, stores it, then sends it; an id outside
     * the four buttons gives null.
     */
    private void setSettingsWatcher(){
        ((RadioGroup) rootView.findViewById(R.id.settings_notiftypegrp))
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        OVBToolsApplication.NotificationAcceptance acceptance = null;

                        if (checkedId == R.id.settings_notif_always) {
                            acceptance = OVBToolsApplication.NotificationAcceptance.ALWAYS;
                        } else if (checkedId == R.id.settings_notif_8_20) {
                            acceptance = OVBToolsApplication.NotificationAcceptance.BETWEEN_8_20;
                        } else if (checkedId == R.id.settings_notif_9_18) {
                            acceptance = OVBToolsApplication.NotificationAcceptance.BETWEEN_9_18;
                        } else if (checkedId == R.id.settings_notif_never) {
                            acceptance = OVBToolsApplication.NotificationAcceptance.NEVER;
                        }
                        DataManager.getInstance().setNotificationAcceptance(acceptance);
                        updateAvailableTime(acceptance);
                    }
                });
    }

    /**
     * Runs on every onStart. A failed fetch returns null, which checks ALWAYS, the same fallback
     * onCreateView uses.
     */
    public void getSettings(){
        new  AsyncTask<Void, Void, OVBToolsApplication.NotificationAcceptance>(){

            @Override
            protected OVBToolsApplication.NotificationAcceptance doInBackground(Void... params) {
                return Server.getInstance().getAvailableTime();
            }

            @Override
            protected void onPostExecute(OVBToolsApplication.NotificationAcceptance value) {
                RadioButton rb = (RadioButton) rootView.findViewById(R.id.settings_notif_always);
                RadioButton rb8_20 = (RadioButton) rootView.findViewById(R.id.settings_notif_8_20);
                RadioButton rb9_18 = (RadioButton) rootView.findViewById(R.id.settings_notif_9_18);
                RadioButton rbNever = (RadioButton) rootView.findViewById(R.id.settings_notif_never);
                if (value==null || value == OVBToolsApplication.NotificationAcceptance.ALWAYS ){
                    rb.setChecked(true);
                }else if (value == OVBToolsApplication.NotificationAcceptance.BETWEEN_8_20 ) {
                    rb8_20.setChecked(true);
                }else if (value == OVBToolsApplication.NotificationAcceptance.BETWEEN_9_18 ) {
                    rb9_18.setChecked(true);
                }else if (value == OVBToolsApplication.NotificationAcceptance.NEVER ) {
                    rbNever.setChecked(true);
                }
                // Attached only after the server value is applied, so that first setChecked call
                // doesn't trigger a store and upload.
                setSettingsWatcher();
            }

        }.execute();
    }
}
