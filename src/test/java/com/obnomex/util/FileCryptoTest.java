/*
 * Round-trips data through FileCrypto's encrypting output and decrypting input streams, both keyed
 * by a string, and checks that opening with another key fails with IOException.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCryptoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dataReadsBackWithTheSameKey() throws Exception {
        File f = new File(tmp.getRoot(), "values");
        // DataOutputStream framing (an int, then a length-prefixed UTF string) must read back
        // exactly, so any byte lost or altered in the round trip fails the test.
        try (DataOutputStream out = new DataOutputStream(FileCrypto.openOutputStream(f, "cloud"))) {
            out.writeInt(1);
            out.writeUTF("key=value");
        }
        try (DataInputStream in = new DataInputStream(FileCrypto.openInputStream(f, "cloud"))) {
            assertEquals(1, in.readInt());
            assertEquals("key=value", in.readUTF());
        }
    }

    @Test
    public void wrongKeyFailsOnOpen() throws Exception {
        File f = new File(tmp.getRoot(), "values");
        try (DataOutputStream out = new DataOutputStream(FileCrypto.openOutputStream(f, "cloud"))) {
            // A text longer than one cipher block, so the file holds more than a single block.
            out.writeUTF("secret text that spans more than one block");
        }
        try {
            // The failure must come when opening, before any read; close only runs if open
            // succeeds.
            FileCrypto.openInputStream(f, "other").close();
            fail("opened with a wrong key");
        } catch (IOException expected) {
        }
    }
}
