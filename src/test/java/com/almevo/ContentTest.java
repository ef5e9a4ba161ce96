/*
 * Tests the content screen of the apps whose SecondActivity hosts a MainFragment. Each test
 * reaches the screen through the share gate with the app's config: first with the notice and ad
 * present, then with their keys removed, in which case both views must be GONE.
 */
package com.almevo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The content screen of the apps with a MainFragment: notice bar and ad, each hidden when absent. */
public abstract class ContentTest extends AppTest {

    protected ContentTest(Class<? extends Activity> main, Class<? extends Activity> second) {
        super(main, second);
    }

    @Test
    public void contentShowsNoticeAndAd() {
        Activity content = openContent();
        assertEquals(View.VISIBLE, view(content, "ly_notice").getVisibility());
        assertEquals(config("notice"), text(content, "tv_boardcast"));
        ImageView ad = view(content, "im_ad");
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The ad image loads asynchronously, so the test waits for the drawable before clicking.
        waitFor(() -> ad.getDrawable() != null);
        ad.performClick();
        // A click on the ad opens ad_url1 with ACTION_VIEW.
        assertStarted(Intent.ACTION_VIEW, config("ad_url1"));
    }

    @Test
    public void contentHidesAbsentNoticeAndAd() throws Exception {
        for (String key : new String[] {"notice", "ad_image1", "ad_url1"}) {
            config().remove(key);
        }
        // Removing the keys edits only the in-memory copy; save() makes the server drop them
        // before MainActivity fetches the config.
        save();
        Activity content = openContent();
        assertEquals(View.GONE, view(content, "ly_notice").getVisibility());
        assertEquals(View.GONE, view(content, "im_ad").getVisibility());
    }
}
