/*
 * Tests the dlvideo content screen. The user picks a platform, pastes a share link and presses
 * parse; the app asks a parser service and fills in the real video address. Download first needs
 * that address and the storage permission. It then enqueues the video with DownloadManager under a
 * name derived from its MD5, and shows an alert only when the broadcast for its own download id
 * arrives. The last test checks that destroying the screen drops the pending parse dialog and the
 * completion receiver.
 */
package com.almevo.dlvideo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.almevo.ContentTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SecondActivityTest extends ContentTest {

    /**
     * The link the user pastes. The server answers the parser request for it with VIDEO.
     */
    static final String SHARE = "http://files.example/share.html";
    static final String VIDEO = "http://files.example/video.mp4";

    public SecondActivityTest() {
        super(MainActivity.class, SecondActivity.class);
    }

    /**
     * Fills the source box and presses the parse button, as a user would.
     */
    static void parse(Activity content, String link) {
        ((EditText) view(content, "et_source_url")).setText(link);
        view(content, "bt_getvideo").performClick();
    }

    /** The id of the download that the content screen enqueued. */
    static long enqueuedId(Activity content) {
        Cursor enqueued = ((DownloadManager) content.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        // Assumes exactly one download has been enqueued. On an empty cursor, moveToFirst fails
        // and the read throws.
        enqueued.moveToFirst();
        return enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID));
    }

    static void waitForToast(String text) {
        // String.valueOf turns "no toast yet" into the text "null", so contains() does not throw
        // before the first toast.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text));
    }

    @Test
    public void parseShowsTheAddressFoundForTheChosenPlatform() {
        Activity content = openContent();
        view(content, "rb_kuaishou").performClick();
        // Choosing kuaishou clears the douyin choice.
        assertFalse(((RadioButton) view(content, "rb_douyin")).isChecked());
        String log = standInLog(() -> {
            parse(content, SHARE);
            waitFor(() -> text(content, "et_download_url").length() > 0);
        });
        assertEquals(VIDEO, text(content, "et_download_url"));
        // The platform picks the parser path, and the link is sent URL-encoded in the url
        // parameter.
        assertTrue(log.contains("GET http://video-parser.example/diy/kuaishou.php?url=" + URLEncoder.encode(SHARE, UTF_8)));

        parse(content, " ");
        // A blank link is rejected at once, before any request, so no wait is needed.
        assertEquals("视频地址不能为空", ShadowToast.getTextOfLatestToast());
        parse(content, "http://files.example/tools.html");
        waitForToast("解析错误，请联系管理员");
        parse(content, "http://files.example/missing.html");
        // For a link the server fails on, the toast carries the HTTP status.
        waitForToast("502");
    }

    @Test
    public void downloadAsksPermissionThenEnqueuesAndReportsCompletion() throws Exception {
        Activity content = openContent();
        view(content, "bt_download").performClick();
        // Download before any parse only shows a toast.
        assertEquals("请先解析视频，获取真是地址", ShadowToast.getTextOfLatestToast());
        parse(content, SHARE);
        waitFor(() -> VIDEO.equals(text(content, "et_download_url")));

        view(content, "bt_download").performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(content).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        content.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("没有下载权限，无法完成现在！", ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) content.getSystemService(Context.DOWNLOAD_SERVICE));
        // A denied permission must leave DownloadManager without a request.
        assertEquals(0, downloads.getRequestCount());

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(content, "bt_download").performClick();
        assertEquals(1, downloads.getRequestCount());
        long id = enqueuedId(content);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertEquals(VIDEO, request.getUri().toString());
        // The file name is the MD5 of the video address in lower-case hex. %032x restores the
        // leading zeros that BigInteger drops, so the name is always 32 digits long.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(VIDEO.getBytes(UTF_8))));
        File file = new File(Environment.getExternalStorageDirectory(), "download/" + md5 + ".mp4");
        assertEquals(Uri.fromFile(file), request.getDestination());

        // A completion for another id (id + 1) must be ignored: no alert appears.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals("视频下载完成。请到系统Download文件夹下获取视频！", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void leavingBeforeParseOrDownloadEndsDropsDialogAndReceiver() throws Exception {
        installQQ();
        // Built through a controller, unlike openContent, so the screen can be destroyed mid-way.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(second, passShareGate(startMain().get(), 0)).setup();
        Activity content = controller.get();
        parse(content, SHARE);
        waitFor(() -> VIDEO.equals(text(content, "et_download_url")));
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(content, "bt_download").performClick();
        long id = enqueuedId(content);

        // This parse fails on the server, so its progress dialog stays up until the answer comes.
        parse(content, "http://files.example/missing.html");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // The completion broadcast is sent after destroy. The unchanged latest dialog below shows
        // that no completion alert appeared.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
