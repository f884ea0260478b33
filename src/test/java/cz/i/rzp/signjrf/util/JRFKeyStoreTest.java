package cz.i.rzp.signjrf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.i.rzp.signjrf.Fixture;
import cz.i.rzp.signjrf.Model;

import java.io.File;

import org.junit.jupiter.api.Test;

class JRFKeyStoreTest {

    static String openError() {
        return assertThrows(Exception.class, () -> JRFKeyStore.open(null)).getMessage();
    }

    @Test
    void openRefusesMissingSettingsAndACancelledPassword() throws Exception {
        Fixture.stub();
        Model.keyStoreType = "";
        assertEquals("Musíte nastavit umístění podepisovacího certifikátu", openError());
        Model.keyStoreType = JRFKeyStore.STORETYPE_FILE;
        Model.keyStoreKeyFile = "";
        assertEquals("Musíte nastavit umístění podepisovacího certifikátu a privátního klíče", openError());
        Model.keyStoreKeyFile = new File(Fixture.DIR, "signer.p12").getPath();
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
        assertTrue(JRFKeyStore.open(null).checkSHA2(false));
        assertTrue(Fixture.logged("Podepisovací klíč je v pořádku."));
    }
}
