/*
 * Holds numbered byte blocks in a TreeMap and moves them to and from one AES-GCM sealed file.
 * load() replaces the in-memory blocks with the file's contents, readBlock and writeBlock touch
 * memory only, and save() writes all blocks out, so nothing reaches disk before save(). All public
 * methods lock the instance, so blocks is never read while load or save rebuilds or walks it.
 */
package com.obnomex.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An encrypted file of numbered data blocks. The key is the byte array the caller passes (any
 * length; the AES key is its SHA-256). load() reads the file into memory, readBlock/writeBlock work
 * on that copy, save() writes it back. AES-GCM checks the whole file, so a wrong key or a damaged
 * file makes load() return false and leaves the blocks empty.
 * File layout: 12-byte IV, then the cipher text of an int count and per block an int id, an int
 * length and the bytes.
 */
public class PersistentStore {

    private final File file;
    private final byte[] key;
    /**
     * Sorted by id, so save() writes blocks in ascending id order.
     */
    private final Map<Integer, byte[]> blocks = new TreeMap<>();

    /** A store in the app's private files dir. */
    public PersistentStore(Context context, String fileName, byte[] key) {
        this(new File(context.getFilesDir(), fileName).getAbsolutePath(), key);
    }

    public PersistentStore(String path, byte[] key) {
        this.file = new File(path);
        // Copied, so later changes to the caller's array do not change the key.
        this.key = key.clone();
    }

    /** true when the file was read, or does not exist yet (an empty store). */
    public synchronized boolean load() {
        blocks.clear();
        if (!file.exists()) {
            return true;
        }
        try {
            byte[] raw = FormatUtil.readBytes(file);
            // The first 12 bytes of the file are the IV; a file shorter than that throws, and load
            // returns false.
            Cipher c = cipher(Cipher.DECRYPT_MODE, raw, 12);
            // GCM checks the 16-byte tag before returning any bytes, so a wrong key or a changed
            // byte throws here.
            byte[] plain = c.doFinal(raw, 12, raw.length - 12);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int id = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                blocks.put(id, data);
            }
            return true;
        } catch (Exception e) {
            // Clears the blocks read before a parsing failure, so a failed load never leaves a
            // partial set.
            blocks.clear();
            return false;
        }
    }

    /** Writes all blocks; the old file is replaced only once the new one is complete. */
    public synchronized boolean save() {
        File tmp = new File(file.getPath() + ".tmp");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(blocks.size());
            for (Map.Entry<Integer, byte[]> e : blocks.entrySet()) {
                out.writeInt(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
            byte[] iv = new byte[12];
            // A fresh IV on every save, since GCM must never reuse an IV with the same key.
            new SecureRandom().nextBytes(iv);
            // Example: one block of 3 bytes gives 4+4+4+3 = 15 plain bytes, 31 sealed bytes with
            // the tag, and a 43-byte file.
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv, 12).doFinal(bytes.toByteArray());
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(iv);
                fos.write(sealed);
            }
            // The tmp file is complete before it takes the real file's place, so a failed write
            // leaves the old file readable.
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot replace " + file);
            }
            return true;
        } catch (Exception e) {
            tmp.delete();
            return false;
        }
    }

    /** The block's bytes, or null when there is none under that id. */
    public synchronized byte[] readBlock(int id) {
        return blocks.get(id);
    }

    public synchronized void writeBlock(int id, byte[] data) {
        // Stored as a copy, so later changes to the caller's array are not saved.
        blocks.put(id, data.clone());
    }

    /** A cipher keyed by this store's key, with the first ivLength bytes of ivSource as IV. */
    private Cipher cipher(int mode, byte[] ivSource, int ivLength) throws Exception {
        // A key of any length hashes to 32 bytes, which gives an AES-256 key.
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, ivSource, 0, ivLength));
        return c;
    }
}
