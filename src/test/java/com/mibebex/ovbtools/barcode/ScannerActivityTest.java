/*
 * Drives the barcode scanner screen under Robolectric. Each scan call starts a fresh
 * ScannerActivity, types a code, submits it and reads back the Intent the screen launched. After
 * logging in through openMain, the tests check three things: a known code passes its settings on
 * to ManageDocumentsActivity, other codes give a toast or a link back into MainActivity, and no
 * live-decoding licence is loaded.
 */
package com.mibebex.ovbtools.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mibebex.ovbtools.AppTest;
import com.mibebex.ovbtools.MainActivity;
import com.mibebex.ovbtools.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ScannerActivityTest extends AppTest {

    /**
     * Starts the scanner with a title extra, which the first test expects to be passed on
     * unchanged to the next screen. setup() takes the activity through create, start and resume.
     */
    static ScannerActivity startScanner() {
        return Robolectric.buildActivity(ScannerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class).putExtra("title", "Unterlagen scannen"))
                .setup().get();
    }

    /** Types the code, sends it with the upload button or the keyboard's Go and returns what the scanner started. */
    static Intent scan(String code, boolean keyboard) {
        ScannerActivity scanner = startScanner();
        EditText input = (EditText) scanner.findViewById(R.id.scanner_code);
        input.setText(code);
        if (keyboard) {
            // Uses the keyboard's submit path instead of the upload button, so both ways of
            // sending a code are covered across the tests.
            input.onEditorAction(EditorInfo.IME_ACTION_GO);
        } else {
            scanner.findViewById(R.id.scanner_upload).performClick();
        }
        // Lets pending main-thread work run before the result is read. getNextStartedActivity
        // returns null when the scanner started nothing, and the toast cases rely on that.
        idle();
        return shadowOf(scanner).getNextStartedActivity();
    }

    @Test
    public void typedCodeOpensManageDocumentsWithTheClientsSettings() {
        openMain("de", USER, PASSWORD);
        Intent manage = scan("DE-3000", false);
        assertEquals(ManageDocumentsActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals("Erika Mustermann", manage.getStringExtra("client"));
        assertTrue(manage.getStringExtra("text").contains("<b>Unterlagen</b>"));
        assertEquals("DE-3000", manage.getStringExtra("barcode"));
        assertEquals("Unterlagen scannen", manage.getStringExtra("title"));
        // The -1 defaults make these checks fail when an int extra is missing, rather than passing
        // on a default of 0.
        assertEquals(0, manage.getIntExtra("only_one_page", -1));
        assertEquals(0, manage.getIntExtra("skip_upload_page", -1));
        assertTrue(manage.getBooleanExtra("edge_detection", false));
        assertEquals(0, manage.getIntExtra("square_cropping", -1));
        assertEquals("Analyse", manage.getStringExtra("left_button_text"));
        assertEquals("Sonstige Unterlagen", manage.getStringExtra("right_button_text"));
    }

    @Test
    public void keyboardGoAnswersNoPermissionLinkAndUnknownCodes() {
        openMain("de", USER, PASSWORD);
        // DE-1000 is answered only by the permission toast. DE-2000 reopens MainActivity on the
        // client's link with menu id 1. An unknown code starts nothing and shows a toast naming
        // it.
        assertNull(scan("DE-1000", true));
        assertEquals("Keine Berechtigung für diesen Kunden", ShadowToast.getTextOfLatestToast());

        Intent main = scan("DE-2000", true);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(backend.url("/client.php?id=7"), main.getStringExtra("link"));
        assertEquals(1, main.getIntExtra("menu_id", 0));

        assertNull(scan("XX-9", true));
        assertEquals("Unknown barcode XX-9", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveDecodingNeverGetsALicenceFromTheServerOrTheCache() throws Exception {
        // The scanner is expected neither to set mLicense nor to create the temp file in the app's
        // files directory. Writing a few bytes there first checks that an existing file is not
        // taken as a licence either.
        File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "temp");
        assertNull(startScanner().mLicense);
        assertFalse(cached.exists());

        Files.write(cached.toPath(), new byte[]{1, 2, 3, 4});
        assertNull(startScanner().mLicense);
    }
}
