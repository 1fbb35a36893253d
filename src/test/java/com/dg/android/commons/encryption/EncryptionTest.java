/*
 * Checks that Encryption gives back a file's exact bytes and names its outputs: encrypt writes
 * name.enc beside the input, and decrypt writes the plain name into a TEMP folder under the same
 * directory. Each test works in a fresh TemporaryFolder, so no file outlives a test.
 */
package com.dg.android.commons.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A backup file encrypted with a password comes back the same. */
public class EncryptionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        File plain = folder.newFile("backup.db");
        // The accented letters make the round trip cover multi-byte UTF-8 and not only ASCII.
        String text = "folders, contexts and 42 tasks \u00e9\u00e8";
        Files.write(plain.toPath(), text.getBytes(StandardCharsets.UTF_8));

        File encrypted = Encryption.encrypt("secret", plain);
        assertEquals(new File(folder.getRoot(), "backup.db.enc"), encrypted);
        // The encrypted bytes must not decode to the original text, so a plain copy would not
        // pass.
        assertNotEquals(text, new String(Files.readAllBytes(encrypted.toPath()), StandardCharsets.UTF_8));

        File decrypted = Encryption.decrypt("secret", encrypted);
        // getCanonicalFile resolves the returned path, so it matches the expected TEMP path even
        // when decrypt returns it in another form.
        assertEquals(new File(new File(folder.getRoot(), "TEMP"), "backup.db"), decrypted.getCanonicalFile());
        assertEquals(text, new String(Files.readAllBytes(decrypted.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void missingFileIsAnEncryptionException() {
        try {
            // A file that does not exist must come out as the checked EncryptionException; fail()
            // runs only if encrypt returns normally.
            Encryption.encrypt("secret", new File(folder.getRoot(), "missing"));
            fail();
        } catch (EncryptionException expected) {
        }
    }
}
