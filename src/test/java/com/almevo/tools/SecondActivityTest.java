/*
 * Tests the tools content screen, which has no MainFragment and so extends AppTest directly: it
 * must load home_url.
 */
package com.almevo.tools;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.almevo.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SecondActivityTest extends AppTest {

    public SecondActivityTest() {
        super(MainActivity.class, SecondActivity.class);
    }

    @Test
    public void contentShowsTheWebPage() {
        Activity content = openContent();
        // The WebView has no id, so it is found as the only child of the content frame that
        // setContentView filled.
        WebView web = (WebView) ((ViewGroup) content.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(config("home_url"), shadowOf(web).getLastLoadedUrl());
    }
}
