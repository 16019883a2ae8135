/*
 * Keeps one tunnel configuration encrypted on disk. save builds a versioned JSON body from a
 * V2rayConfig's remark, full JSON config and blocked-app list. It encrypts the body with AES-GCM
 * under a key held in the Android Keystore and writes the nonce followed by the ciphertext to a
 * file in the no-backup directory. load reads the file back, checks its size, authentication and
 * version, and rebuilds the config through Utilities.parseV2rayJsonFile. clear deletes the file.
 * save and load use the same keystore key, which is created on first use.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeTunnelStore {
    private static final String ALIAS = "allyvpn.native.tunnel.v1";

    private NativeTunnelStore() {}

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "allyvpn-tunnel.bin"));
    }

    /**
     * Synchronized so two first-time callers can't both find the alias missing and each generate a
     * key. The key never leaves the keystore, so if the alias is replaced, existing records can no
     * longer be decrypted.
     */
    private static synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    // Record layout: 12-byte GCM nonce followed by the encrypted JSON body.
    public static void save(Context context, V2rayConfig config) throws Exception {
        JSONObject body = new JSONObject();
        body.put("version", 1);
        body.put("remark", config.REMARK);
        body.put("config", config.V2RAY_FULL_JSON_CONFIG);
        body.put("apps", new JSONArray(config.BLOCKED_APPS == null ? new ArrayList<>() : config.BLOCKED_APPS));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider picks a fresh nonce for each encryption; it is read
        // back here so it can be stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] nonce = cipher.getIV();
        if (nonce.length != 12) throw new SecurityException("Invalid GCM nonce size");
        byte[] ciphertext = cipher.doFinal(body.toString().getBytes(StandardCharsets.UTF_8));
        AtomicFile target = file(context);
        FileOutputStream output = null;
        try {
            // AtomicFile writes to a temporary copy and swaps it in on finishWrite, so a reader
            // sees either the old record or the complete new one.
            output = target.startWrite();
            output.write(nonce);
            output.write(ciphertext);
            target.finishWrite(output);
        } catch (Exception failure) {
            // Throws away the partly written copy before rethrowing, which leaves the previous
            // record intact.
            if (output != null) target.failWrite(output);
            throw failure;
        }
    }

    public static V2rayConfig load(Context context) throws Exception {
        if (!file(context).getBaseFile().exists()) return null;
        byte[] raw = file(context).readFully();
        // 28 bytes is the 12-byte nonce plus the 16-byte GCM tag of an empty body, so a shorter
        // file can't be a record; the 4 MiB cap limits how much is decrypted.
        if (raw.length < 28 || raw.length > 4 * 1024 * 1024) throw new SecurityException("Invalid record");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the tag that save's GCM cipher appends; doFinal below
        // throws if the nonce, the ciphertext or the tag was altered.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(raw, 0, 12)));
        JSONObject body = new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(raw, 12, raw.length)), StandardCharsets.UTF_8));
        if (body.getInt("version") != 1) throw new SecurityException("Unknown record version");
        JSONArray apps = body.getJSONArray("apps");
        ArrayList<String> blocked = new ArrayList<>();
        for (int index = 0; index < apps.length(); index++) blocked.add(apps.getString(index));
        // A missing remark falls back to a fixed label, while config is required and getString
        // throws if it is absent.
        return Utilities.parseV2rayJsonFile(body.optString("remark", "AllyVPN"), body.getString("config"), blocked, null);
    }

    public static void clear(Context context) {
        file(context).delete();
    }
}
