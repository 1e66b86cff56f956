/*
 * Checks the secret store from the outside. A store file created under a password encrypts a
 * value, and a second instance opened with that password decrypts it. A wrong password makes
 * opening fail, a malformed key leaves an existing store usable, and the static password-based
 * encryption depends on both the user and the salt. Each store test writes into its own JUnit
 * temporary directory, so no test sees another's file.
 */
package quarotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecretStoreTest {

    @Test
    void storesASecretAndReadsItBackWithThePassword(@TempDir File dir) throws Exception {
        String path = new File(dir, "secret.store").getPath();
        assertTrue(SecretStore.initStore(path, "store-password"));

        // Crypt and Decrypt run on separate instances, so the round trip passes only if the key
        // comes from the file and the password rather than from state held by one object.
        String crypted = new SecretStore(path, "store-password").Crypt("proxy-secret");
        assertNotEquals("proxy-secret", crypted);
        assertEquals("proxy-secret", new SecretStore(path, "store-password").Decrypt(crypted));
    }

    @Test
    void refusesAWrongPassword(@TempDir File dir) {
        String path = new File(dir, "secret.store").getPath();
        // The key argument must be Base64 text; this test only needs it to be well-formed.
        String key = Base64.toBase64String(new byte[32]);
        assertTrue(SecretStore.newPasswordStore(path, "store-password", key));

        assertThrows(IOException.class, () -> new SecretStore(path, "wrong-password"));
    }

    @Test
    void passwordCryptRoundTripsAndAnotherSaltDoesNotOpenIt() {
        String crypted = SecretStore.CryptByPassword("user", "salt", "certdb-password");
        assertEquals("certdb-password", SecretStore.DecryptByPassword("user", "salt", crypted));
        assertNotEquals("certdb-password", SecretStore.DecryptByPassword("user", "other", crypted));
    }

    @Test
    void pairsWithTheSameConcatenationDoNotShareAKey() {
        // Both pairs concatenate to "usersalt", so this passes only when the key derivation keeps
        // the boundary between user and salt.
        String crypted = SecretStore.CryptByPassword("user", "salt", "certdb-password");
        assertNotEquals("certdb-password", SecretStore.DecryptByPassword("users", "alt", crypted));
    }

    @Test
    void aKeyThatIsNotBase64LeavesTheStoreAsItWas(@TempDir File dir) throws Exception {
        String path = new File(dir, "secret.store").getPath();
        assertTrue(SecretStore.initStore(path, "store-password"));
        String crypted = new SecretStore(path, "store-password").Crypt("proxy-secret");

        // newPasswordStore reports the bad key by returning false, and the decrypt that follows
        // uses the earlier ciphertext to show the store file was neither overwritten nor damaged.
        assertFalse(SecretStore.newPasswordStore(path, "store-password", "not base64!"));
        assertEquals("proxy-secret", new SecretStore(path, "store-password").Decrypt(crypted));
    }
}
