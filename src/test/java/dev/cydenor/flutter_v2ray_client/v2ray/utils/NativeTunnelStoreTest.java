/*
 * Checks the tunnel store's save, load and clear on a Robolectric application context, with the
 * in-memory keystore provider registered before any test runs. Each test saves through the store,
 * then reads or overwrites the record file directly and checks what load returns or throws. Keys
 * made by the provider live in a static map, so they carry over from one test to the next.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class NativeTunnelStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void addKeystore() {
        Security.addProvider(new AndroidKeyStore());
    }

    /**
     * The tests expect the store to write its record here, and they read and tamper with it
     * through this path.
     */
    private File record() {
        return new File(context.getNoBackupFilesDir(), "allyvpn-tunnel.bin");
    }

    /**
     * The last argument is null because parseV2rayJsonFile never reads it; the JSON text must
     * still parse as an object.
     */
    private static V2rayConfig config(String remark, String json, ArrayList<String> apps) throws Exception {
        return Utilities.parseV2rayJsonFile(remark, json, apps, null);
    }

    @Test
    public void saveThenLoadGivesTheConfigBackEncrypted() throws Exception {
        ArrayList<String> apps = new ArrayList<>(Arrays.asList("com.example.mail", "com.example.maps"));
        NativeTunnelStore.save(context, config("Home server", "{\"outbounds\":[]}", apps));

        V2rayConfig loaded = NativeTunnelStore.load(context);
        assertEquals("Home server", loaded.REMARK);
        assertEquals("{\"outbounds\":[]}", loaded.V2RAY_FULL_JSON_CONFIG);
        assertEquals(apps, loaded.BLOCKED_APPS);
        // ISO-8859-1 maps each byte to one char, so any bytes decode and plaintext would show up
        // verbatim.
        String disk = new String(Files.readAllBytes(record().toPath()), StandardCharsets.ISO_8859_1);
        for (String text : Arrays.asList("Home server", "outbounds", "com.example")) assertFalse(disk.contains(text));
    }

    @Test
    public void clearLeavesNothingToLoad() throws Exception {
        // Load is expected to return null when no record exists, both before any save and after
        // clear.
        assertNull(NativeTunnelStore.load(context));
        NativeTunnelStore.save(context, config("Home server", "{}", null));
        NativeTunnelStore.clear(context);
        assertNull(NativeTunnelStore.load(context));
    }

    @Test
    public void loadRejectsAlteredAndShortRecords() throws Exception {
        NativeTunnelStore.save(context, config("Home server", "{}", null));
        byte[] raw = Files.readAllBytes(record().toPath());
        // Flipping the low bit of the last byte must make load throw, though no particular
        // exception type is required.
        raw[raw.length - 1] ^= 1;
        Files.write(record().toPath(), raw);
        assertThrows(Exception.class, () -> NativeTunnelStore.load(context));

        // A record truncated to 27 bytes must be rejected with SecurityException specifically.
        Files.write(record().toPath(), Arrays.copyOf(raw, 27));
        assertThrows(SecurityException.class, () -> NativeTunnelStore.load(context));
    }

    @Test
    public void loadFillsMissingFieldsOrRejectsAMissingConfig() throws Exception {
        // With a null remark and a null app list, load is expected to fill in "AllyVPN" and an
        // empty list.
        NativeTunnelStore.save(context, config(null, "{}", null));
        V2rayConfig loaded = NativeTunnelStore.load(context);
        assertEquals("AllyVPN", loaded.REMARK);
        assertTrue(loaded.BLOCKED_APPS.isEmpty());

        // This config has no JSON text; save accepts it, but load must then fail with
        // JSONException.
        V2rayConfig missing = new V2rayConfig();
        missing.REMARK = "Home server";
        NativeTunnelStore.save(context, missing);
        assertThrows(JSONException.class, () -> NativeTunnelStore.load(context));
    }
}
