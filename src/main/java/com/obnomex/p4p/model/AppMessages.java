/*
 * Builds the app's in-app message state from a server JSON description. load splits the JSON into
 * five per-device message maps and takes each map's entry for the current session key. When the
 * text asset manager reports the stored copy as stale, it downloads new message text or a tutorial
 * zip; when a section has no entry, it removes the stored asset. The normal, update and
 * end-of-life flags live only on the returned instance and are cleared by the dismiss methods. The
 * message texts are read back through the text asset manager, and getTutorialUrl prefers the
 * unpacked tutorial over the bundled asset.
 */
package com.obnomex.p4p.model;

import android.net.Uri;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.AppConfig;
import com.obnomex.util.ActivityUtil;
import com.obnomex.util.Http;
import com.obnomex.util.zip.download.ZipDir;

import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class AppMessages {
    /**
     * Set to true only when load fetched a fresh normal message without an exception, so a message
     * that is already stored and not stale leaves this false.
     */
    private boolean normalMessageActive = false;
    /**
     * Raised by load when the update entry's minVersion compares equal to the running version and
     * the version recorded by dismissUpdateMessage is absent or compares greater.
     */
    private boolean updateAvailable = false;
    private boolean eolActive = false;
    /**
     * Keyed by the child keys of the device section, which load matches against the session key;
     * all five maps stay null on an instance built without a connection.
     */
    private HashMap<String, MessageInfo> normalMessages;
    private HashMap<String, MessageInfo> updateMessages;
    private HashMap<String, MessageInfo> eolMessages;
    private HashMap<String, MessageInfo> tutorialMessages;
    private HashMap<String, MessageInfo> firstStartMessages;

    /**
     * Pattern that each entry's "messageModified" text must match, or its modified date becomes
     * null.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Every section follows the same pattern: pick this session's entry, fetch and store the
     * content only if needsUpdate says the stored copy is older, and drop the stored asset when
     * there is no entry; download exceptions are swallowed, so a failed fetch leaves the earlier
     * stored text in place.
     */
    public static AppMessages load(JSONObject newInfo, boolean connected) {
        AppMessages msgs = new AppMessages();

        // Offline or without data, the instance keeps every flag false and every map null, and the
        // version record is updated with the current version as its own minimum.
        if (!connected || newInfo == null) {
            String verName = DeviceIdentity.getVersionName(App.get());

            msgs.updateVersionRecord(verName, verName);

            return msgs;
        }

        // Maps are created here because parseMessages only fills a map it is given and returns
        // early on a missing section.
        msgs.normalMessages = new HashMap<String, MessageInfo>();
        msgs.updateMessages = new HashMap<String, MessageInfo>();
        msgs.eolMessages = new HashMap<String, MessageInfo>();
        msgs.tutorialMessages = new HashMap<String, MessageInfo>();
        msgs.firstStartMessages = new HashMap<String, MessageInfo>();

        parseMessages(newInfo.optJSONObject("Normal"), msgs.normalMessages);
        parseMessages(newInfo.optJSONObject("Update"), msgs.updateMessages);
        parseMessages(newInfo.optJSONObject("EOL"), msgs.eolMessages);
        parseMessages(newInfo.optJSONObject("Tutorial"), msgs.tutorialMessages);
        parseMessages(newInfo.optJSONObject("FirstStart"), msgs.firstStartMessages);

        // Only the entry stored under this session key applies; entries under other keys are
        // ignored.
        String session = DeviceIdentity.get().getSessionKey();

        // --- NORMAL ---
        if (msgs.normalMessages != null && msgs.normalMessages.containsKey(session)) {
            MessageInfo mi = msgs.normalMessages.get(session);

            if (mi.url != null && mi.url.length() > 0 && App.get().getTextAssetManager().needsUpdate("NORMAL_MESSAGE", mi.modified, session)) {
                try {
                    Http.HttpResult<String> pi = Http.get(mi.url);

                    // Reached only after Http.get returns, so a failed request keeps the message
                    // inactive.
                    msgs.normalMessageActive = true;

                    App.get().getTextAssetManager().store("NORMAL_MESSAGE", pi.getData(), mi.modified, session );
                } catch (Exception e) {
                }
            }
        } else {
            msgs.normalMessageActive = false;

            // With no entry for this session, the stored text is removed so getNormalMessage no
            // longer serves the old one.
            App.get().getTextAssetManager().remove("NORMAL_MESSAGE");
        }

        // --- UPDATE ---
        String verName = DeviceIdentity.getVersionName(App.get());

        if (msgs.updateMessages != null && msgs.updateMessages.containsKey(session)) {
            MessageInfo mi = msgs.updateMessages.get(session);

            if (mi.url != null && mi.url.length() > 0 && App.get().getTextAssetManager().needsUpdate("UPDATE_MESSAGE", mi.modified, session)) {

                try {
                    Http.HttpResult<String> pi = Http.get(mi.url);

                    App.get().getTextAssetManager().store("UPDATE_MESSAGE", pi.getData(), mi.modified, session);

                    // Version name stored in slot 8, which dismissUpdateMessage writes when the
                    // user dismisses the update message.
                    String recorded = DeviceIdentity.get().getString(8, null);

                    // Example: minVersion compares equal to the running version and nothing was
                    // ever dismissed (recorded is null), so updateAvailable becomes true.
                    if (ActivityUtil.compareVersions(mi.minVersion, verName) == 0) {
                        if (recorded == null || ActivityUtil.compareVersions(recorded, verName) > 0)
                            msgs.updateAvailable = true;
                    }
                } catch (Exception e) {
                }
            } else if (App.get().getTextAssetManager().getText("UPDATE_MESSAGE") != null) {
                // Text already stored and not stale: the flag is re-evaluated without downloading,
                // so a stored update message keeps being raised on each load until it is
                // dismissed.
                try {
                    String recorded = DeviceIdentity.get().getString(8, null);

                    if (ActivityUtil.compareVersions(mi.minVersion, verName) == 0) {
                        if (recorded == null || ActivityUtil.compareVersions(recorded, verName) > 0)
                            msgs.updateAvailable = true;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else {
            msgs.updateAvailable = false;

            App.get().getTextAssetManager().remove("UPDATE_MESSAGE");
        }

        // --- EOL ---
        if (msgs.eolMessages != null && msgs.eolMessages.containsKey(session)) {
            MessageInfo mi = msgs.eolMessages.get(session);

            if (mi.url != null && mi.url.length() > 0 && App.get().getTextAssetManager().needsUpdate("EOL_MESSAGE", mi.modified, session)) {
                try {
                    Http.HttpResult<String> pi = Http.get(mi.url);

                    msgs.eolActive = true;
                    App.get().getTextAssetManager().store("EOL_MESSAGE", pi.getData(), mi.modified,  session);
                } catch (Exception e) {
                }
            }
        } else {
            msgs.eolActive = false;

            App.get().getTextAssetManager().remove("EOL_MESSAGE");
        }

        // --- TUTORIAL ---
        File tutDir = msgs.getTutorialDir();
        // These stay null when the session has no tutorial entry, which sends control to the
        // branch that deletes the tutorial directory.
        String url = null, minVer = null;
        Date mod = null;

        if (msgs.tutorialMessages != null && msgs.tutorialMessages.containsKey(session)) {
            MessageInfo mi = msgs.tutorialMessages.get(session);

            url = mi.url;
            minVer = mi.minVersion;
            mod = mi.modified;
        }

        // An entry whose date failed to parse counts as no entry and also deletes the tutorial; an
        // empty URL with a valid date leaves the existing tutorial as it is.
        if (!(url == null || mod == null)) {

            if (url.length() > 0 && App.get().getTextAssetManager().needsUpdate("TUTORIAL_MESSAGE", mod, session)) {

                boolean ok = false;
                try {
                    File filesDir = App.get().getApplicationContext().getExternalFilesDir(null);
                    File zipFile = new File(filesDir, ".tempTutorial");

                    // The zip goes to a hidden temporary file in external storage and is unpacked
                    // into tutDir.
                    ok = msgs.downloadTutorialZip(url, tutDir, zipFile);

                    if (ok) {
                        // For the tutorial, the URL rather than page text is stored, so the asset
                        // serves only as a freshness marker for needsUpdate.
                        App.get().getTextAssetManager().store("TUTORIAL_MESSAGE", url, mod,  session);
                    }
                } catch (Exception e) {
                } finally {
                    // downloadTutorialZip clears tutDir before downloading, so after any failure
                    // the partial contents are removed and getTutorialUrl falls back to the
                    // bundled asset.
                    if (!ok && tutDir.exists())
                        ZipDir.deleteFiles(tutDir);
                }
            } // else: it is already up-to-date
        } else if (tutDir.exists()) {
            ZipDir.deleteFiles(tutDir);
        }

        // minVer is null without a tutorial entry; updateVersionRecord then uses the current
        // version in its place.
        msgs.updateVersionRecord(verName, minVer);

        // --- FIRST START ---
        if (msgs.firstStartMessages != null && msgs.firstStartMessages.containsKey(session)) {
            MessageInfo mi = msgs.firstStartMessages.get(session);

            if (mi.url != null && mi.url.length() > 0 && App.get().getTextAssetManager().needsUpdate("FIRST_START_MESSAGE", mi.modified, session)) {
                try {
                    Http.HttpResult<String> pi = Http.get(mi.url);

                    App.get().getTextAssetManager().store("FIRST_START_MESSAGE", pi.getData(), mi.modified,  session);
                } catch (Exception e) {
                }
            }
        } else {
            App.get().getTextAssetManager().remove("FIRST_START_MESSAGE");
        }

        return msgs;
    }

    /**
     * Removes the old temp file and tutorial directory, streams the response body into zipFile,
     * then unpacks every entry under tutDir. Returns true only when both stages finish. Any
     * failure returns false and leaves cleaning up tutDir to the caller. The one 128 KiB buffer
     * serves both the download and the extraction.
     */
    private boolean downloadTutorialZip(String url, File tutDir, File zipFile) {
        boolean ok = false;

        byte[] buf = new byte[131072];
        InputStream in = null;
        OutputStream out = null;
        try {
            // ------------------------------------------------
            // Download
            // ------------------------------------------------
            if (zipFile.exists())
                zipFile.delete();

            if (tutDir.exists())
                ZipDir.deleteFiles(tutDir);

            tutDir.mkdirs();

            try {
                if (!zipFile.exists())
                    zipFile.createNewFile();

                // Opened in append mode, but the file was just deleted and recreated, so the
                // download starts from an empty file.
                out = new FileOutputStream(zipFile, true);

                Response resp = Http.createClient(AppConfig.current.connectTimeout, AppConfig.current.readTimeout).newCall(
                        new Request.Builder().url(url).header("User-Agent", AppConfig.current.getUserAgent()).build()).execute();

                int code = resp.code();
                // Any status of 400 or above aborts the download with an exception, which the
                // catch below turns into false.
                if (code >= 400)
                    throw new Exception("Bad HTTP response-" + code + " " + resp.message());

                in = resp.body().byteStream();
                int bytes;
                // The 5 ms pause after each chunk slows the download; an interrupted sleep is
                // ignored and the loop continues.
                while ((bytes = in.read(buf)) > 0) {
                    out.write(buf, 0, bytes);
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                // Returning here still runs both finally blocks; the second close of each stream,
                // or a close on a stream that is still null, throws and is swallowed.
                return false;
            } finally {
                try {
                    out.close();
                } catch (Exception e) {
                }
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            // ------------------------------------------------
            // Unzip
            // ------------------------------------------------
            try {
                ZipFile z = new ZipFile(zipFile);
                // trailing separator so that sibling folders sharing the prefix are rejected
                String tutPath = tutDir.getCanonicalPath() + File.separator;
                Enumeration<? extends ZipEntry> entries = z.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();

                    if (!e.isDirectory()) {
                        // Entry names are appended as text, so the canonical-path check below is
                        // what rejects names such as "../x" that resolve outside tutDir; the
                        // SecurityException is caught as a Throwable and yields false.
                        File dst = new File(tutDir.getPath() + "/" + e.getName());
                        if (!dst.getCanonicalPath().startsWith(tutPath)) {
                            throw new SecurityException("zt"); // entry escapes the tutorial directory
                        }

                        File d = dst.getParentFile(); // creating directory tree if not exists
                        if (d != null && !d.exists())
                            d.mkdirs();

                        OutputStream outputStream = new FileOutputStream(dst);
                        InputStream inputStream = z.getInputStream(e);

                        int bytes;
                        while ((bytes = inputStream.read(buf)) > 0) {
                            outputStream.write(buf, 0, bytes);
                        }
                        outputStream.close();
                    } else {
                        File d = new File(tutDir, e.getName());
                        // A separator is appended before the prefix test, so a directory entry
                        // that resolves to tutDir itself still passes.
                        if (!(d.getCanonicalPath() + File.separator).startsWith(tutPath)) {
                            throw new SecurityException("zt"); // entry escapes the tutorial directory
                        }

                        d.mkdirs();
                    }
                }
                z.close();
                // The temp zip is deleted only after a full extraction; after a failure it stays
                // until the next download deletes it first.
                zipFile.delete();

            } catch (Throwable e) {
                return false;
            }

            ok = true;
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }

            try {
                in.close();
            } catch (Exception e) {
            }
        }

        return ok;
    }

    private File getTutorialDir() {
        File filesDir = App.get().getApplicationContext().getExternalFilesDir(null);
        // Same location that load deletes and downloadTutorialZip fills, so getTutorialUrl sees
        // whatever load last left there.
        File tutDir = new File(filesDir, ".tutorial");

        return tutDir;
    }

    /**
     * The device section is chosen by priority: kindle, then blackberry, then tablet, otherwise
     * small Android. Each child object becomes a map entry under its key; children that are not
     * JSON objects parse to null and are skipped.
     */
    private static void parseMessages(JSONObject json, HashMap<String, MessageInfo> target) {
        if (json == null)
            return;

        String devKey = (App.get().AMAZON_KINDLE()) ? "kindle" : ((App.get().BLACKBERRY()) ? "blackberry" : ((App.get().ANDROID_TABLET()) ? "androidTab" : "androidSm"));

        JSONObject level2 = json.optJSONObject(devKey);
        if (level2 != null) {
            for (Iterator<String> it = level2.keys(); it.hasNext(); ) {

                String key = it.next();
                JSONObject o = level2.optJSONObject(key);
                MessageInfo info = MessageInfo.parse(o);
                if (info != null)
                    target.put(key, info);
            }
        }
    }

    public String getEolMessage() {
        return App.get().getTextAssetManager().getText("EOL_MESSAGE");
    }

    public String getNormalMessage() {
        return App.get().getTextAssetManager().getText("NORMAL_MESSAGE");
    }

    /**
     * A downloaded index.html takes precedence; otherwise the bundled asset is probed by opening
     * it, and null is returned when neither exists.
     */
    public String getTutorialUrl() {
        String url = null;

        File tutDir = getTutorialDir();
        File idx = new File(tutDir, "index.html");
        if (idx.exists()) {
            url = Uri.fromFile(idx).toString();
        } else {
            InputStream is = null;
            try {
                is = App.get().getResources().getAssets().open("tutorial.html");

                if (is != null) {
                    is.close();
                    url = "file:///android_asset/tutorial.html";
                }
            } catch (Throwable t) {
            }
        }

        return url;
    }

    public String getUpdateMessage() {
        return App.get().getTextAssetManager().getText("UPDATE_MESSAGE");
    }

    /**
     * Substitutes the current version for a null or empty minimum and reads the record in slot 14
     * only when getTutorialUrl finds a tutorial.
     */
    public void updateVersionRecord(String currVer, String minVersion) {
        // tutorial
        if (minVersion == null || minVersion.isEmpty())
            minVersion = currVer;

        if (getTutorialUrl() != null) {
            String recorded = DeviceIdentity.get().getString(14, null);

            if (ActivityUtil.compareVersions(minVersion, currVer) == 0) {
                if (recorded == null || ActivityUtil.compareVersions(recorded, currVer) > 0) {
                }
            }

            if (recorded == null || ActivityUtil.compareVersions(recorded, currVer) > 0) {
            }
        }
    }

    public void dismissEolMessage() {
        this.eolActive = false;
    }

    public void dismissNormalMessage() {
        this.normalMessageActive = false;
    }

    /**
     * Writes the current version name to slot 8 and commits it; this is the value load compares
     * with before raising updateAvailable again.
     */
    public void dismissUpdateMessage() {
        this.updateAvailable = false;
        String verName = DeviceIdentity.getVersionName(App.get());
        DeviceIdentity.get().putString(8, verName);
        DeviceIdentity.get().commit();
    }

    public boolean isEolActive() {
        return this.eolActive;
    }

    public boolean isNormalMessageActive() {
        return this.normalMessageActive;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    private static class MessageInfo {
        public String url, minVersion;
        public Date modified;

        /**
         * Returns null only for a null object. A missing URL or minVersion becomes null, and a
         * missing or malformed date fails to parse, leaving modified null.
         */
        public static MessageInfo parse(JSONObject json) {
            if (json == null)
                return null;

            MessageInfo mi = new MessageInfo();
            mi.url = json.optString("messageUrl", null);

            try {
                mi.modified = dateFormat.parse(json.optString("messageModified", ""));
            } catch (ParseException e) {
                mi.modified = null;
            }

            mi.minVersion = json.optString("minVersion", null);

            return mi;
        }
    }
}
