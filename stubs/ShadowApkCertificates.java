/*
 * APK certificate stand-in for Robolectric, whose package parser fails when asked for an archive's
 * signatures: the package is parsed without them, and they are read from the APK's JAR signers
 * (none for an unsigned APK).
 */
package cn.elnonex.stubs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.CodeSigner;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager")
public class ShadowApkCertificates extends ShadowApplicationPackageManager {
    @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        Set<Signature> signers = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                // A JAR entry's signers are known once it has been read whole.
                jar.getInputStream(entry).readAllBytes();
                if (entry.getCodeSigners() != null) for (CodeSigner signer : entry.getCodeSigners())
                    signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
            }
        } catch (Exception error) { return null; }
        info.signatures = signers.toArray(new Signature[0]);
        return info;
    }
}
