/*
 * Drives the bridge's file downloads end to end. Each test puts bytes in the server's folder,
 * calls downloadFile or prefetchFile, waits for the network thread with settle, then checks the
 * last update or cache event and the activity that was started. Text opens in a dialog, PDFs in
 * PdfStudyActivity, and images through the files provider. APKs go through verification and the
 * install-permission screen.
 */
package cn.elnonex.academy;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.elnonex.common.PdfStudyActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends Harness {
    /** Downloads a file of the server's folder as the page would, and returns the last update event. */
    JSONObject download(String name, byte[] data, boolean apk) throws Exception {
        // put returns the download path and the sha256 of the bytes; downloadFile receives both
        // along with the exact length.
        String[] file = put(name, data);
        bridge.downloadFile(serve(), file[0], file[1], data.length, "token", apk);
        settle();
        return last("update");
    }

    /** An APK made by aapt from a manifest with this package and versionCode. */
    byte[] apk(String packageName, int versionCode) throws Exception {
        // Needs aapt on the PATH and the framework.res system property set. A nonzero exit fails
        // the test here rather than later.
        File dir = folder.newFolder(), manifest = new File(dir, "AndroidManifest.xml"), out = new File(dir, "app.apk");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionCode + ".0\"/>");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I", System.getProperty("framework.res"),
                "-F", out.getPath()).inheritIO().start().waitFor());
        return Files.readAllBytes(out.toPath());
    }

    @Test public void textOpensInADialog() throws Exception {
        assertEquals("ready", download("lesson.txt", "An apple a day.".getBytes(StandardCharsets.UTF_8), false).getString("state"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An apple a day.", ((TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0)).getText().toString());
    }

    @Test public void pdfOpensItsPagesInTheStudyActivity() throws Exception {
        // The bytes declare two Page objects, and two page views are expected below.
        byte[] pdf = "%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 200 100] >> endobj\n2 0 obj << /Type /Page >> endobj\n".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("ready", download("book.pdf", pdf, false).getString("state"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfStudyActivity.class.getName(), started.getComponent().getClassName());
        PdfStudyActivity reader = Robolectric.buildActivity(PdfStudyActivity.class, started).setup().get();
        // The content frame holds the ScrollView, whose only child is the pages layout.
        LinearLayout pages = (LinearLayout) ((ScrollView) ((android.view.ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(2, pages.getChildCount());
    }

    @Test public void imageOpensAViewerThroughTheProvider() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        assertEquals("ready", download("picture.png", png, false).getString("state"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The viewer gets a URI made of the provider's authority, then the file's sha256 and
        // extension, not the original name. Reading that URI back through the resolver must give
        // the same bytes.
        assertEquals("content://cn.elnonex.academy.files/" + put("picture.png", png)[1] + ".png", view.getData().toString());
        assertArrayEquals(png, activity.getContentResolver().openInputStream(view.getData()).readAllBytes());
    }

    @Test public void apkUpdateIsVerifiedThenAsksPermissionThenInstalls() throws Exception {
        byte[] apk = apk("cn.elnonex.academy", 2);
        // The first download stops at permission because the app may not yet request package
        // installs. The next started activity is the unknown-sources settings screen.
        assertEquals("permission", download("update.apk", apk, true).getString("state"));
        List<JSONObject> events = events("update");
        assertEquals("downloading", events.get(0).getString("state"));
        assertTrue(events.stream().anyMatch(event -> event.optString("state").equals("verifying")));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        // Once installs are allowed, the same download goes straight to ready and starts an
        // installer intent with the APK MIME type.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("ready", download("update.apk", apk, true).getString("state"));
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test public void verifierRefusesAnotherPackageOrAnOlderVersion() throws Exception {
        // A different package is refused first. versionCode 1 equals the installed manifest's
        // version, which counts as not newer.
        assertEquals("安装包不属于叁册学习", download("other.apk", apk("cn.other.app", 2), true).getString("message"));
        assertEquals("安装包版本不高于当前版本", download("same.apk", apk("cn.elnonex.academy", 1), true).getString("message"));
    }

    @Test public void wrongHashKeepsNoFile() throws Exception {
        // The stand-in serves a file by its name too, so this one's content doesn't match its name.
        String wrong = "0".repeat(64);
        put(wrong + ".txt", "text".getBytes(StandardCharsets.UTF_8));
        // The expected hash does not match the served bytes, so the check fails and the downloads
        // folder must be left empty.
        bridge.downloadFile(serve(), "/content/files/" + wrong + ".txt", wrong, 4, "", false);
        settle();
        assertEquals("下载校验未通过，请重新下载", last("update").getString("message"));
        assertEquals(0, new File(activity.getCacheDir(), "downloads").list().length);
    }

    @Test public void prefetchedAudioPlaysByItsKey() throws Exception {
        String[] file = put("word.mp3", new byte[]{1, 2, 3});
        bridge.prefetchFile("w1", serve(), file[0], file[1], 3, "");
        settle();
        assertEquals("w1", last("cache").getString("id"));
        assertEquals("cached", last("cache").getString("state"));
        // Passing the sha256 as the last argument plays the prefetched file. Idling two seconds
        // lets the one-second playback set up in Harness run to done.
        bridge.playLearningAudio(AudioTest.ID, "", "", 0.85, file[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("done", last("learningAudio").getString("state"));
    }
}
