/*
 * Tests the film content screen: a WebView with JavaScript on that loads the configured film site
 * and keeps the pages it links to inside itself.
 */
package com.almevo.film;

import android.app.Activity;
import android.webkit.WebView;

import com.almevo.ContentTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SecondActivityTest extends ContentTest {

    public SecondActivityTest() {
        super(MainActivity.class, SecondActivity.class);
    }

    @Test
    public void webViewLoadsFilmSiteAndKeepsLinksInside() {
        Activity content = openContent();
        WebView web = view(content, "wb_film");
        ShadowWebView shadow = shadowOf(web);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("http://m.supdy.com/", shadow.getLastLoadedUrl());
        // The client reports the link as handled and loads it into the same WebView itself, which
        // the last loaded URL then shows.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://m.supdy.com/movie/1.html"));
        assertEquals("http://m.supdy.com/movie/1.html", shadow.getLastLoadedUrl());
    }
}
