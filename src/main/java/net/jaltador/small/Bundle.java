/*
 * Pairs a package with its manifest version, locating its patch zip in the download folder and
 * storing that version through Small.
 */
package net.jaltador.small;

import java.io.File;

/**
 * A bundle that the server may patch: its package and its version in the manifest.
 */
public class Bundle {

    private final String packageName;
    private final int version;

    Bundle(String packageName, int version) {
        this.packageName = packageName;
        this.version = version;
    }

    public File getPatchFile() {
        return new File(UpgradeManager.downloadDir, packageName + ".zip");
    }

    /**
     * Records the manifest's version as the bundle's local version.
     */
    public void upgrade() {
        // Skips 0, which getBundle gives for a package absent from the manifest, and any negative
        // version.
        if (version > 0) {
            Small.setBundleVersion(packageName, version);
        }
    }
}
