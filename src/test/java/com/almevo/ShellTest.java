/*
 * Tests the MainActivity shell that every app's subclass runs with its own activity classes. Each
 * test edits this app's config entry, saves it, starts MainActivity and checks the result. The
 * checks cover the fetch request, the visible buttons, the failure toast, the optional alert, how
 * leaving during a load behaves, the share counter that gates the content screen, and the QQ card
 * intents. Toasts, dialogs and started intents accumulate within one test, which is why later
 * checks read the latest ones or count them.
 */
package com.almevo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonNull;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell that the three apps share: MainActivity's config, alert, share gate and QQ cards. */
public abstract class ShellTest extends AppTest {

    /**
     * The full card intent data is this prefix, then a QQ number, then the card type and source
     * parameters.
     */
    static final String CARD = "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=";

    protected ShellTest(Class<? extends Activity> main, Class<? extends Activity> second) {
        super(main, second);
    }

    @Test
    public void startShowsConfig() {
        // A one-element array because a lambda cannot assign a local variable.
        Activity[] started = new Activity[1];
        String log = standInLog(() -> started[0] = startMain().get());
        assertTrue(log.contains("POST https://control."));
        // Example: for com.almevo.film the request must carry
        // sub_bundle=film&bundle=com.almevo.film.
        assertTrue(log.contains("sub_bundle=" + bundle.substring(bundle.lastIndexOf('.') + 1) + "&bundle=" + bundle));
        Activity activity = started[0];
        for (String button : new String[] {"bt_contact", "bt_join", "bt_share"}) {
            assertEquals(View.VISIBLE, view(activity, button).getVisibility());
        }
        assertEquals("您已经分享 0/" + config("share_count") + "次", text(activity, "tvShareCount"));
        // No toast means the config loaded without the failure message.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void configFailureLeavesButtonsHidden() throws Exception {
        // Two failure shapes follow: first the entry is missing, then it is JSON null. Each must
        // show the failure toast and leave the buttons INVISIBLE rather than GONE.
        configs.remove(bundle);
        save();
        Activity activity = startMain().get();
        assertEquals("加载配置失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, view(activity, "bt_share").getVisibility());

        configs.add(bundle, JsonNull.INSTANCE);
        save();
        activity = startMain().get();
        // Two toasts in total, because toasts accumulate within a test and each failed start adds
        // one.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(View.INVISIBLE, view(activity, "bt_share").getVisibility());
    }

    @Test
    public void configWithoutCountOrAlertKeysNeedsNoShare() throws Exception {
        config().remove("share_count");
        config().remove("is_alert");
        save();
        Activity activity = startMain().get();
        assertEquals("您已经分享 0/0次", text(activity, "tvShareCount"));
        // Without is_alert, no AlertDialog is shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // With share_count absent the gate needs 0 shares, so the first click opens the content
        // screen.
        view(activity, "bt_share").performClick();
        assertEquals(second.getName(), nextStarted().getComponent().getClassName());

        // This removal is not saved by itself; the set() calls below save the whole entry, removal
        // included.
        config().remove("is_alert_cancel");
        set("share_count", "三次");
        set("is_alert", "1");
        activity = startMain().get();
        // A share_count that is not a number also counts as 0.
        assertEquals("您已经分享 0/0次", text(activity, "tvShareCount"));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // With is_alert_cancel absent, the alert has no visible cancel button.
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        view(activity, "bt_share").performClick();
        assertEquals(second.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void leavingWhileConfigLoadsDropsItsDialogAndAnswer() throws Exception {
        set("is_alert", "1");
        // Built without startMain's wait, so the config request is still in flight and its
        // progress dialog is showing.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main).create().start().resume();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // The sleep gives the request time to finish and the idle delivers any queued report. The
        // latest dialog being unchanged proves that no alert appeared after destroy.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void controlOpenZeroOpensContentAtOnce() throws Exception {
        set("control_open", "0");
        startMain();
        assertEquals(second.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void alertShowsContentAndJoinsGroup() throws Exception {
        installQQ();
        set("is_alert", "1");
        set("alert_content", "欢迎使用");
        set("is_alert_cancel", "1");
        startMain();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("欢迎使用", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // With is_alert_cancel 1 the cancel button is shown. Its value 0 below hides it again.
        assertEquals(View.VISIBLE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens the group card for group_qq.
        assertStarted(Intent.ACTION_VIEW, CARD + config("group_qq") + "&card_type=group&source=qrcode");

        set("is_alert_cancel", "0");
        startMain();
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void shareGateCountsSharesThenOpensContent() {
        ActivityController<? extends Activity> controller = startMain();
        view(controller.get(), "bt_share").performClick();
        // Without QQ installed, a click only shows a toast and starts nothing.
        assertEquals("没有安装QQ，请先去安装QQ!", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        installQQ();
        view(controller.get(), "bt_share").performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent aimed at QQ's JumpActivity that carries share_content.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", send.getComponent().getClassName());
        assertEquals(config("share_content"), send.getStringExtra(Intent.EXTRA_TEXT));
        // The count on screen is updated only after a pause and resume, so the test returns to the
        // activity as a user would after sharing.
        controller.pause().resume();
        String once = "您已经分享 1/" + config("share_count") + "次";
        assertEquals(once, text(controller.get(), "tvShareCount"));

        Activity activity = startMain().get();
        // A new MainActivity instance still shows one share, so the count outlives the activity.
        assertEquals(once, text(activity, "tvShareCount"));
        Intent content = passShareGate(activity, 1);
        // Each pair maps an extra of the content intent to the config key its value comes from.
        String[][] extras = {{"GroupQQ", "group_qq"}, {"WebURL", "home_url"}, {"Notice", "notice"},
                {"imageURL", "ad_image1"}, {"clickURL", "ad_url1"}};
        for (String[] extra : extras) {
            assertEquals(config(extra[1]), content.getStringExtra(extra[0]));
        }
    }

    @Test
    public void contactAndJoinOpenQQCards() throws Exception {
        installQQ();
        Activity activity = startMain().get();
        view(activity, "bt_contact").performClick();
        assertStarted(Intent.ACTION_VIEW, CARD + config("cs_qq") + "&card_type=person&source=qrcode");
        view(activity, "bt_join").performClick();
        assertStarted(Intent.ACTION_VIEW, CARD + config("group_qq") + "&card_type=group&source=qrcode");

        set("cs_qq", " ");
        activity = startMain().get();
        view(activity, "bt_contact").performClick();
        assertEquals("功能未开放", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    /** WXActivity, in the apps that have one: black status bar, and its frame takes focus on touch. */
    protected static void checkWXActivity(Class<? extends Activity> wx) {
        Activity activity = Robolectric.setupActivity(wx);
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
        View frame = view(activity, "framelayout_wx");
        assertFalse(frame.hasFocus());
        // A touch at (1, 1) must give the frame focus.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(frame.hasFocus());
    }
}
