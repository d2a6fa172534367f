/*
 * Drives a device's cloud store against the content server. An online init gives the device the
 * app id that opens the store. Syncs then push a file added on the device to the server's index
 * and remove it again once it is marked deleted. A page bookmark synced by one store is also read
 * by a second store that has the same seed, key and app id. Tests wait on the sync-ended events
 * collected from the event bus rather than on fixed delays.
 */
package com.obnomex.p4p.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.InitTask;
import com.obnomex.testing.AppHost;
import com.obnomex.util.Http;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cloud sync of the app's store against the local content server's file index. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    /** The sync tasks that have ended (the bus holds its listeners weakly). */
    private final List<SyncTask> ended = new CopyOnWriteArrayList<>();
    /**
     * The listener is kept in a field so it stays reachable for the whole test, even though the
     * bus holds it weakly. The copy-on-write list accepts adds from sync threads while the test
     * thread streams over it.
     */
    private final EventListener onSync = (name, task) -> ended.add((SyncTask) task);

    /**
     * The online init gives the device its app id from the server, which opens its cloud store;
     * returns the store once it has loaded what the server holds.
     */
    private CloudManager startDevice() throws Exception {
        EventBus.register("evCloudManagerSync", onSync);
        AppHost.setOnline(true);
        App.get().mainActivityOnCreate(null);
        // Unlike InitTaskTest, init runs on the executor here, because the store opens as a side
        // effect and the test polls isInitialized for it.
        new InitTask("NULL_ACCOUNT_UID", false).executeOnP4PExecutor(false);
        AppHost.waitFor(CloudManager::isInitialized);
        CloudManager m = CloudManager.getInstance();
        assertNotNull(m.appId);
        assertEquals(DeviceIdentity.get().getAppId(), m.appId);
        // The first sync loads what the server holds; waiting for one ended task ensures the store
        // is current before the test changes it.
        m.sync();
        AppHost.waitFor(() -> !ended.isEmpty());
        return m;
    }

    @Test
    public void fileAddedOnTheDeviceReachesTheIndexAndADeletedOneGoes() throws Exception {
        CloudManager m = startDevice();

        String name = "bookmarks-102.json";
        // The file is written into the store's folder before its entry is added, so the next sync
        // has content to send.
        Files.write(new File(m.baseDir, name).toPath(), "{\"page\":1}".getBytes(StandardCharsets.UTF_8));
        synchronized (m) {
            m.files.put(name, new CloudFile(m, name, new Date(0), new JSONObject().put("issueId", 102), false));
        }
        m.sync();
        // Tasks that ended earlier stay in the list, so the wait looks for a task whose local
        // files include this name instead of just any ended task.
        AppHost.waitFor(() -> ended.stream().anyMatch(t -> t.localFiles.stream().anyMatch(f -> f.name.equals(name))));
        assertTrue(serverHas(m, name));

        CloudFile onDevice = null;
        for (CloudFile f : m.getFiles()) {
            if (f.getName().equals(name)) {
                onDevice = f;
            }
        }
        // If getFiles lacked the name, onDevice would still be null here and this call would
        // throw, failing the test.
        onDevice.markDeleted();
        m.sync();
        AppHost.waitFor(() -> ended.stream().anyMatch(t -> t.deletedFiles.stream().anyMatch(f -> f.name.equals(name))));
        assertFalse(serverHas(m, name));
        assertTrue(m.getFiles().isEmpty());
    }

    @Test
    public void pageBookmarkSyncedByOneDeviceIsFoundByASecondOneWithTheSameAppId() throws Exception {
        CloudManager m = startDevice();
        CloudBookmarks.get().setPageBookmarks(1, 101, new int[] {1}, true);
        m.sync();
        // Waits for a task that had values to send and sent them, so the bookmark is on the server
        // before the second store loads.
        AppHost.waitFor(() -> ended.stream().anyMatch(t -> !t.valuesToSend.isEmpty() && t.valuesSent));

        // the second device keeps its own store and loads it from the server
        File otherDevice = Files.createTempDirectory("device2").toFile();
        CloudManager second = new CloudManager(otherDevice, m.storageSeed, m.encryptionKey,
                m.kvStoreUrl.substring(0, m.kvStoreUrl.length() - "kvstore".length()), m.storeUrl, m.appId, null);
        second.startInit();
        // The key holds the issue 101, the type "page" and the page index 1 passed to
        // setPageBookmarks above.
        AppHost.waitFor(() -> second.getValue("bm:101:page:1") != null);
        CloudBookmark b = CloudBookmarks.getFactory().fromJson(new JSONObject(second.getValue("bm:101:page:1").getValue()));
        assertEquals("page", b.getType());
        assertEquals(1, b.getPageIdx());
    }

    /** Whether the server's index of the store lists the file. */
    private static boolean serverHas(CloudManager m, String name) {
        // Reads the server's index directly over HTTP, bypassing the store, so the check sees what
        // the server holds. A failed request fails the test with its error, and an index that is
        // not a JSON array fails it with the body.
        Http.HttpResult<String> index = Http.get(m.indexUrl);
        assertTrue(String.valueOf(index.getError()), index.isSuccess());
        try {
            JSONArray entries = new JSONArray(index.getData());
            for (int i = 0; i < entries.length(); i++) {
                if (entries.getJSONObject(i).getString("name").equals(name)) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            throw new AssertionError(index.getData(), e);
        }
    }
}
