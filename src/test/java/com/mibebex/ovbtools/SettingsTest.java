/*
 * Checks the notification-hours radio group on the settings screen. The first selection comes from
 * the server. A click stores the new value locally and sends it to the server. A send that fails
 * is retried later. The test makes sends fail by redirecting the update action to a path the
 * backend does not serve, then points the backend back and lets the retry run.
 */
package com.mibebex.ovbtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;

import com.mibebex.ovbtools.OVBToolsApplication.NotificationAcceptance;
import com.mibebex.ovbtools.tools.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class SettingsTest extends AppTest {

    @Test
    public void notificationHoursAreReadFromServerStoredAndSentWithRetry() {
        logIn("de", USER, PASSWORD);
        // The server value is set before the activity is built, so the first checked button can
        // only come from the server.
        Server.getInstance().updateAvailableTime(NotificationAcceptance.BETWEEN_9_18);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        assertEquals("Einstellungen", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RadioButton always = (RadioButton) activity.findViewById(R.id.settings_notif_always);
        RadioButton from8To20 = (RadioButton) activity.findViewById(R.id.settings_notif_8_20);
        RadioButton from9To18 = (RadioButton) activity.findViewById(R.id.settings_notif_9_18);
        RadioButton never = (RadioButton) activity.findViewById(R.id.settings_notif_never);
        assertTrue(from9To18.isChecked() && !always.isChecked() && !from8To20.isChecked() && !never.isChecked());

        from8To20.performClick();
        idle();
        assertEquals(NotificationAcceptance.BETWEEN_8_20, DataManager.getInstance().getNotificationAcceptance());
        assertEquals(NotificationAcceptance.BETWEEN_8_20, Server.getInstance().getAvailableTime());

        // From here sends fail, so the local value changes while the server keeps BETWEEN_8_20.
        Server.getInstance().setActionURL(Server.ACTION_UPDATE_AVAIL_TIME, backend.url("/missing.php"));
        never.performClick();
        idle();
        assertEquals(NotificationAcceptance.NEVER, DataManager.getInstance().getNotificationAcceptance());
        assertEquals(NotificationAcceptance.BETWEEN_8_20, Server.getInstance().getAvailableTime());
        backend.pointAt(Server.getInstance());
        // Two seconds of main-looper time give the pending retry room to run against the restored
        // backend.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(NotificationAcceptance.NEVER, Server.getInstance().getAvailableTime());

        // A failed value whose retry is still waiting does not overwrite a newer choice.
        Server.getInstance().setActionURL(Server.ACTION_UPDATE_AVAIL_TIME, backend.url("/missing.php"));
        from9To18.performClick();
        idle();
        backend.pointAt(Server.getInstance());
        always.performClick();
        idle();
        // A retry for 9–18 may still be pending here, but ALWAYS was chosen last and must be what
        // the server ends with.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(NotificationAcceptance.ALWAYS, Server.getInstance().getAvailableTime());
    }
}
