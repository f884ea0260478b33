/*
 * Tests JRFKeyStore.open against the static Model settings and the password answer prepared
 * through Fixture.answerLogin, then tests checkSHA2 on a matching and a mismatched key. Both tests
 * set the Model fields they depend on themselves, because those fields are static and keep
 * whatever the previous test left.
 */
package cz.i.rzp.signjrf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.i.rzp.signjrf.Fixture;
import cz.i.rzp.signjrf.Model;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;

class JRFKeyStoreTest {

    /**
     * Calls open(null), requires it to throw, and returns the exception's message.
     */
    static String openError() {
        return assertThrows(Exception.class, () -> JRFKeyStore.open(null)).getMessage();
    }

    @Test
    void openRefusesMissingSettingsAndACancelledPassword() throws Exception {
        Fixture.stub();
        // With no store type, open fails before the key file is considered.
        Model.keyStoreType = "";
        assertEquals("Musíte nastavit umístění podepisovacího certifikátu", openError());
        // With the file type chosen but an empty path, a longer message is given that also asks
        // for the private key.
        Model.keyStoreType = JRFKeyStore.STORETYPE_FILE;
        Model.keyStoreKeyFile = "";
        assertEquals("Musíte nastavit umístění podepisovacího certifikátu a privátního klíče", openError());
        Model.keyStoreKeyFile = new File(Fixture.DIR, "signer.p12").getPath();
        // The login prompt is answered with null, which the test treats as a cancelled password
        // entry.
        Fixture.answerLogin(null);
        assertEquals("Nebylo zadáno heslo.", openError());
    }

    @Test
    void keyCheckSignsAndVerifies() throws Exception {
        Fixture.stub();
        Model.keyStoreType = JRFKeyStore.STORETYPE_FILE;
        Model.keyStoreKeyFile = new File(Fixture.DIR, "signer.p12").getPath();
        Model.keyStoreCertAlias = "signer";
        Fixture.answerLogin(Fixture.PASS);
        // For the store's own matching key and certificate, checkSHA2(false) returns true and logs
        // the success message checked on the next line.
        assertTrue(JRFKeyStore.open(null).checkSHA2(false));
        assertTrue(Fixture.logged("Podepisovací klíč je v pořádku."));

        // the signer's key under another key's certificate: its signatures don't verify, quiet or not
        KeyStore signer = JRFKeyStore.openKSFromP12(Model.keyStoreKeyFile, Fixture.PASS.toCharArray());
        // A second key generated with a digital-signature usage supplies only its certificate.
        KeyStore other = JRFKeyStore.openKSFromP12(
                Fixture.key("other", "CN=Jan Novak", "-ext", "ku=digitalSignature").getPath(), Fixture.PASS.toCharArray());
        // A fresh PKCS12 store pairs signer's private key with other's certificate under the alias
        // "signer". Signatures made with that key can't be verified with that certificate's public
        // key.
        KeyStore broken = KeyStore.getInstance("PKCS12");
        broken.load(null, null);
        broken.setKeyEntry("signer", signer.getKey("signer", Fixture.PASS.toCharArray()), Fixture.PASS.toCharArray(),
                new Certificate[] {other.getCertificate("other")});
        File file = new File(Fixture.DIR, "broken.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            broken.store(out, Fixture.PASS.toCharArray());
        }
        // Open now reads the mismatched file under the same alias and password as before.
        Model.keyStoreKeyFile = file.getPath();
        Fixture.answerLogin(Fixture.PASS);
        assertFalse(JRFKeyStore.open(null).checkSHA2(true));
    }
}
