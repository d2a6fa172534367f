/*
 * Wraps a file in AES-CBC streams: openOutputStream writes a fresh random IV and the marker, and
 * openInputStream reads the IV back, decrypts, and checks the marker before handing the stream
 * out. Both build their cipher through cipher(), so the same text key must be used for writing and
 * for reading. The caller owns the returned stream and must close it; closing the output stream is
 * what writes the final padded block.
 */
package com.obnomex.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Streams to and from a file encrypted with a text key (AES-CBC; the AES key is the SHA-256 of the
 * text). File layout: 16-byte random IV, then the cipher text of a 4-byte marker and the data.
 * The marker lets a wrong key fail on open instead of handing out garbage.
 */
public class FileCrypto {

    private static final byte[] MARKER = {'F', 'C', 'R', '1'};

    public static InputStream openInputStream(File file, String key)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        InputStream raw = new FileInputStream(file);
        try {
            byte[] iv = new byte[16];
            // readFully throws EOFException when the file is shorter than the 16-byte IV.
            new DataInputStream(raw).readFully(iv);
            InputStream in = new CipherInputStream(raw, cipher(Cipher.DECRYPT_MODE, key, iv));
            byte[] marker = new byte[MARKER.length];
            // The marker sits in the first cipher block, so this read decrypts it before any data
            // reaches the caller.
            new DataInputStream(in).readFully(marker);
            if (!Arrays.equals(marker, MARKER)) {
                throw new IOException("wrong key or not an encrypted file: " + file);
            }
            return in;
        } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | RuntimeException e) {
            // Closes the file on every failure path, since the caller never receives a stream it
            // could close.
            raw.close();
            throw e;
        }
    }

    public static OutputStream openOutputStream(File file, String key)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        // The cipher is built before the file is opened, so a key or algorithm failure leaves an
        // existing file untouched.
        Cipher c = cipher(Cipher.ENCRYPT_MODE, key, iv);
        OutputStream raw = new FileOutputStream(file);
        raw.write(iv);
        OutputStream out = new CipherOutputStream(raw, c);
        out.write(MARKER);
        return out;
    }

    private static Cipher cipher(int mode, String key, byte[] iv)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Text of any length hashes to 32 bytes, which gives an AES-256 key.
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        try {
            c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        } catch (InvalidAlgorithmParameterException e) {
            // Re-thrown as InvalidKeyException, so callers have one checked type fewer to handle.
            throw new InvalidKeyException(e);
        }
        return c;
    }
}
