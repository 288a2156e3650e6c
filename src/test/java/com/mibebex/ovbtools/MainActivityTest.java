package com.mibebex.ovbtools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void loginShowsTheServersMenuAndLoadsTheWebItem() {
        Intent main = logIn("de", USER, PASSWORD);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle();
        WebView web = (WebView) activity.findViewById(R.id.web_webview);
        System.out.println("URL " + shadowOf(web).getLastLoadedUrl());
        System.out.println("TITLE " + activity.getTitle());
    }
}
