/*
 * Downloads either a release APK or a study file from a home server into the app cache, checks it
 * against a published SHA-256 and size, and then opens it in a viewer or player or hands it to the
 * system installer. Every outcome is reported as a JSON object through Callback, and the main
 * download overload adds the hash and an install flag to each one. Network and hashing work run on
 * the calling thread. Only the final opening step is posted to the UI thread. One static
 * MediaPlayer is shared, so starting a new clip releases the previous one.
 */
package cn.elnonex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class UpdateHelper {
    /**
     * Receives each status object; the states sent here are downloading, verifying, cached,
     * permission, audio, ready and error.
     */
    public interface Callback { void send(JSONObject value); }

    /**
     * Holds at most one clip across calls; a new one is created only after stopAudio has released
     * the old one.
     */
    private static MediaPlayer audio;

    public static void stopAudio() {
        if (audio != null) try { audio.release(); } catch (Exception ignored) { }
        audio = null;
    }

    /**
     * Returns the installed version as a JSON string, or "{}" if the package lookup or JSON
     * building fails.
     */
    public static String info(Activity activity) {
        try {
            PackageInfo p = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            JSONObject out = new JSONObject();
            out.put("versionCode", p.versionCode);
            out.put("versionName", p.versionName);
            out.put("downloadProgress", true);
            return out.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Reads the file in 64 KiB chunks so large files are never held in memory whole, and returns
     * lowercase hex of 64 characters, the same form the expected-hash regex in download requires.
     */
    private static String hash(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) != -1) d.update(b, 0, n);
        }
        StringBuilder s = new StringBuilder();
        // Masking with 255 makes negative bytes print as two digits, so -1 becomes "ff".
        for (byte x : d.digest()) s.append(String.format("%02x", x & 255));
        return s.toString();
    }

    /**
     * Any exception thrown by the verifier propagates, and download turns it into an error result.
     */
    private static void checkApk(Activity activity, File apk) throws Exception {
        ApkUpdateVerifier.verify(activity.getPackageManager(), activity.getPackageName(), apk.getAbsolutePath());
    }

    /**
     * JSON errors and exceptions from the callback are swallowed, so reporting never aborts the
     * surrounding flow.
     */
    private static void result(Callback callback, String state, String message) {
        try {
            JSONObject out = new JSONObject();
            out.put("state", state);
            out.put("message", message);
            callback.send(out);
        } catch (Exception ignored) { }
    }

    private static void progress(Callback callback, String state, long done, long total) {
        try {
            JSONObject out = new JSONObject();
            out.put("state", state);
            out.put("downloadedBytes", done);
            out.put("totalBytes", total);
            // The total passed in is always expectedSize, which validation keeps above zero. For
            // example, 27,500,000 bytes of 55,000,000 gives 50.
            out.put("percent", (int) (done * 100 / total));
            out.put("message", state.equals("verifying") ? "下载完成，正在校验安装包…" : "正在下载更新");
            callback.send(out);
        } catch (Exception ignored) { }
    }

    public static void download(Activity activity, String baseUrl, String filePath, String expectedHash,
                                long expectedSize, String deviceToken, boolean isApk, Callback callback) {
        // Delegates with audioOnly false, so the file is opened after download rather than only
        // cached.
        download(activity, baseUrl, filePath, expectedHash, expectedSize, deviceToken, isApk, false, callback);
    }

    public static void download(Activity activity, String baseUrl, String filePath, String expectedHash,
                                long expectedSize, String deviceToken, boolean isApk,
                                boolean audioOnly, Callback callback) {
        // Wraps the caller's callback so that every result and progress object also carries the
        // expected hash and whether it is an install.
        Callback notify = out -> {
            try { out.put("sha256", expectedHash); out.put("install", isApk); }
            catch (Exception ignored) { }
            callback.send(out);
        };
        HttpURLConnection conn = null;
        try {
            // Size caps depend on the kind of file: 55,000,000 bytes for an APK, 100,000,000 for a
            // .pdf and 20,000,000 for anything else. A hash that is not 64 lowercase hex
            // characters is rejected.
            if (expectedHash == null || !expectedHash.matches("[a-f0-9]{64}") || expectedSize <= 0
                    || expectedSize > (isApk ? 55_000_000L
                            : (filePath != null && filePath.endsWith(".pdf") ? 100_000_000L : 20_000_000L)))
                throw new IOException("下载信息无效");
            // The path must embed the hash itself, for example "/releases/<hash>.apk" or
            // "/content/files/<hash>.mp3", so the cached file name is tied to its content.
            if (!filePath.matches(isApk ? "/releases/" + expectedHash + "\\.apk"
                    : "/content/files/" + expectedHash + "\\.(pdf|mp3|png|jpg|txt)"))
                throw new IOException("下载路径无效");
            URI endpoint = new URI(baseUrl);
            String host = endpoint.getHost(), protocol = endpoint.getScheme();
            if (host == null || endpoint.getUserInfo() != null || endpoint.getQuery() != null
                    || endpoint.getFragment() != null || !endpoint.getPath().isEmpty() && !endpoint.getPath().equals("/"))
                throw new IOException("家庭服务地址无效");
            // Plain HTTP is only accepted for localhost or loopback / site-local IPv4 hosts
            boolean local = host.equals("localhost") || (host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}") &&
                    (InetAddress.getByName(host).isLoopbackAddress() || InetAddress.getByName(host).isSiteLocalAddress()));
            if (!"https".equals(protocol) && !("http".equals(protocol) && local)) throw new IOException("外网下载需要HTTPS");
            File cacheDir = new File(activity.getCacheDir(), "downloads");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) throw new IOException("无法创建下载缓存");
            // Uses the last path segment, the hash plus its extension, as the cache name, so a
            // file already verified on disk can be reused.
            File out = new File(cacheDir, filePath.substring(filePath.lastIndexOf('/') + 1));
            // Sends an initial 0% update before any cached-file hashing, which can take a while.
            if (isApk) progress(notify, "downloading", 0, expectedSize);
            // A cached file with the expected size and hash is reused without downloading again
            if (!out.isFile() || out.length() != expectedSize || !hash(out).equals(expectedHash)) {
                // Requires 5,000,000 bytes of headroom, so a 30,000,000-byte file needs 35,000,000
                // usable bytes.
                if (cacheDir.getUsableSpace() < expectedSize + 5_000_000L) throw new IOException("设备空间不足，请先清理空间");
                URL url = new URL(baseUrl.replaceAll("/+$", "") + filePath);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                // Redirects are not followed, so any 3xx response fails the 200 check below.
                conn.setInstanceFollowRedirects(false);
                if (!deviceToken.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + deviceToken);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("下载失败，请检查网络或重新登录");
                // Writes to a .part file so that the final name only ever holds a verified file.
                File part = new File(cacheDir, out.getName() + ".part");
                long total = 0;
                DownloadProgress progress = new DownloadProgress(expectedSize);
                try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(part)) {
                    byte[] chunk = new byte[65536];
                    int n;
                    while ((n = in.read(chunk)) != -1) {
                        total += n;
                        // Aborts as soon as more bytes arrive than published, instead of reading
                        // an oversized body to the end.
                        if (total > expectedSize) throw new IOException("下载大小与发布信息不一致");
                        os.write(chunk, 0, n);
                        // DownloadProgress receives the byte count and the elapsed clock, and
                        // decides whether this chunk produces an update.
                        if (isApk && progress.shouldReport(total, SystemClock.elapsedRealtime()))
                            progress(notify, "downloading", total, expectedSize);
                    }
                }
                // The verifying update is sent only when the size matched, because a short body
                // fails right after.
                if (isApk && total == expectedSize) progress(notify, "verifying", total, expectedSize);
                if (total != expectedSize || !hash(part).equals(expectedHash)) {
                    part.delete();
                    throw new IOException("下载校验未通过，请重新下载");
                }
                // The old file is removed first because File.renameTo onto an existing target is
                // not reliable across platforms.
                if (out.exists() && !out.delete()) throw new IOException("无法替换下载缓存");
                if (!part.renameTo(out)) throw new IOException("无法保存下载文件");
            }
            // Audio-only requests end here with a cached result and never reach the UI thread.
            // This check runs after the download, so the file stays cached either way.
            if (audioOnly) {
                if (isApk || !filePath.endsWith(".mp3")) throw new IOException("只能缓存示范音频");
                result(notify, "cached", "音频已缓存");
                return;
            }
            if (isApk) {
                // Also sent when a cached APK was reused, so the verifying step is always reported
                // before the verifier runs.
                progress(notify, "verifying", expectedSize, expectedSize);
                checkApk(activity, out);
            }
            // The opening steps touch views and activities, so they run on the UI thread. That
            // runnable executes after the finally block has disconnected, and it never uses the
            // connection.
            activity.runOnUiThread(() -> {
                try {
                    // On Android 8 and later an app needs its own install permission. The settings
                    // page is opened and the user must tap update again.
                    if (isApk && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                        result(notify, "permission", "请允许叁册学习安装更新，然后返回应用再次点击更新。");
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                        return;
                    }
                    if (!isApk && out.getName().endsWith(".mp3")) {
                        stopAudio();
                        audio = MediaPlayer.create(activity, Uri.fromFile(out));
                        if (audio == null) throw new IOException("音频无法播放");
                        audio.start();
                        result(notify, "audio", "示范音频已缓存");
                        return;
                    }
                    if (!isApk && out.getName().endsWith(".txt")) {
                        // The buffer is sized from the file length. Reading in a loop is needed
                        // because read may return fewer bytes than requested.
                        byte[] textBytes = new byte[(int) out.length()];
                        try (InputStream in = new FileInputStream(out)) {
                            int offset = 0;
                            while (offset < textBytes.length) {
                                int read = in.read(textBytes, offset, textBytes.length - offset);
                                if (read == -1) break;
                                offset += read;
                            }
                        }
                        TextView text = new TextView(activity);
                        text.setText(new String(textBytes, "UTF-8"));
                        text.setTextSize(18);
                        text.setPadding(28, 24, 28, 24);
                        ScrollView scroll = new ScrollView(activity);
                        scroll.addView(text);
                        new AlertDialog.Builder(activity).setTitle("学习材料").setView(scroll)
                                .setPositiveButton("关闭", (dialog, item) -> {}).show();
                        result(notify, "ready", "课文已在应用内打开并缓存");
                        return;
                    }
                    if (!isApk && out.getName().endsWith(".pdf")) {
                        // Only the cache file name is passed; the receiving activity locates the
                        // file from it.
                        activity.startActivity(new Intent(activity, PdfStudyActivity.class)
                                .putExtra("file", out.getName()));
                        result(notify, "ready", "教材已在应用内打开，下载后可离线阅读");
                        return;
                    }
                    // Exposes the cached file through a content URI under the package name plus
                    // ".files", and the resolver supplies the MIME type. The read grant lets the
                    // installer or an external viewer open it.
                    Uri uri = Uri.parse("content://" + activity.getPackageName() + ".files/" + out.getName());
                    String mime = activity.getContentResolver().getType(uri);
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, mime)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                    result(notify, "ready", isApk ? "安装确认已打开，更新会保留原数据" : "材料已下载并缓存");
                } catch (Exception e) {
                    // Any failure while opening becomes an error whose message depends on whether
                    // it was an install.
                    result(notify, "error", isApk ? "无法打开系统安装页面，请检查安装权限" : "没有可打开此类型材料的应用，请安装对应阅读器后重试");
                }
            });
        } catch (Exception e) {
            // Validation messages pass through unchanged; an exception with no message gets a
            // generic retry text.
            result(notify, "error", e.getMessage() == null ? "下载失败，请稍后重试" : e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
