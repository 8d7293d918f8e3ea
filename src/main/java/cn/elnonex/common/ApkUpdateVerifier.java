/*
 * Checks a downloaded APK before it may be installed. The package name must match, the versionCode
 * must be strictly higher than the installed one, and the two sets of signing certificates must be
 * equal. A failed check throws an IOException with a message for the page.
 */
package cn.elnonex.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Accepts a downloaded APK only as a newer build of this app, signed as the installed one.
 */
final class ApkUpdateVerifier {
    static void verify(PackageManager manager, String packageName, String apkPath) throws Exception {
        PackageInfo apk = manager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (apk == null || !packageName.equals(apk.packageName)) throw new IOException("安装包不属于叁册学习");
        PackageInfo installed = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        if (apk.versionCode <= installed.versionCode) throw new IOException("安装包版本不高于当前版本");
        if (!signers(installed.signatures).equals(signers(apk.signatures))) throw new IOException("安装包签名与当前应用不一致");
    }

    /**
     * A missing array counts as no signers, and comparing sets ignores order and repeats.
     */
    private static HashSet<Signature> signers(Signature[] signatures) {
        return new HashSet<>(Arrays.asList(signatures == null ? new Signature[0] : signatures));
    }
}
