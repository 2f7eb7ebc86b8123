/*
 * State lives in two JSON files: updateManifest overwrites the manifest that getBundle searches,
 * and setBundleVersion rewrites the package-to-version object that getBundleVersions reads. The
 * methods synchronize on the class, so setBundleVersion's read-modify-write is not interleaved
 * with another call here. A missing or unparsable file reads as an empty object, which means no
 * bundles and no versions.
 */
package net.jaltador.small;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the server's bundle manifest and the local bundle versions in files under
 * {@link UpgradeManager#cacheDir}, so that they last across starts.
 */
public class Small {

    /**
     * Both paths are fixed when the class loads; the cache folder must exist before a write, or
     * writeJson reports false.
     */
    private static final File manifestFile = new File(UpgradeManager.cacheDir, "bundles.json");
    private static final File versionsFile = new File(UpgradeManager.cacheDir, "versions.json");

    public static synchronized Map<String, Integer> getBundleVersions() {
        JSONObject json = readJson(versionsFile);
        Map<String, Integer> versions = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String pkg = it.next();
            versions.put(pkg, json.optInt(pkg));
        }
        return versions;
    }

    /**
     * Keeps the manifest, {"bundles":[{"pkg":..,"version":..},..]}; false when it could not.
     */
    public static synchronized boolean updateManifest(JSONObject manifest, boolean force) {
        // Replaces the whole file without checking its shape; a manifest with no bundles array
        // makes every getBundle give version 0.
        return writeJson(manifestFile, manifest);
    }

    /**
     * The bundle of a package, with its version from the manifest (0 when the manifest lacks it).
     */
    public static synchronized Bundle getBundle(String pkg) {
        JSONArray bundles = readJson(manifestFile).optJSONArray("bundles");
        int version = 0;
        // There is no early exit: if a package is listed twice, as version 3 then 5, the later
        // entry's 5 wins.
        for (int i = 0; bundles != null && i < bundles.length(); i++) {
            JSONObject item = bundles.optJSONObject(i);
            if (item != null && pkg.equals(item.optString("pkg"))) {
                version = item.optInt("version");
            }
        }
        return new Bundle(pkg, version);
    }

    static synchronized void setBundleVersion(String pkg, int version) {
        JSONObject versions = readJson(versionsFile);
        try {
            versions.put(pkg, version);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers need no handler.
            throw new IllegalArgumentException(e);
        }
        // The success flag of writeJson is dropped, so a caller cannot tell whether the version
        // was stored.
        writeJson(versionsFile, versions);
    }

    /**
     * Reads the file into memory in 4 KB chunks, then decodes it as UTF-8 and parses it; I/O and
     * parse errors are only printed.
     */
    private static JSONObject readJson(File file) {
        if (!file.exists()) {
            return new JSONObject();
        }
        try (InputStream is = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) != -1; ) {
                bytes.write(buf, 0, n);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    private static boolean writeJson(File file, JSONObject json) {
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(json.toString().getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
