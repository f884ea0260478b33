/*
 * Checks that loading a missing config file keeps the values already in Model, and that the
 * certificate alias is written under the key keyStoreWinCert and read back from it.
 */
package cz.i.rzp.signjrf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CfgTest {

    @Test
    void missingFileKeepsTheValuesAndTheCertificateKeyMapsBothWays() throws Exception {
        File dir = Fixture.DIR;
        dir.mkdirs();
        Model.printNoBack = "1";
        new Cfg().load(new File(dir, "neni.properties"));
        assertEquals("1", Model.printNoBack);

        File cfg = new File(dir, "cfg.properties");
        Model.keyStoreCertAlias = "Jan Novák";
        new Cfg().store(cfg);
        assertTrue(Files.readString(cfg.toPath()).contains("keyStoreWinCert=Jan Novák"));
        // The file is overwritten by hand, so the test passes only if load reads the key and does
        // not simply keep the value stored before.
        Files.writeString(cfg.toPath(), "keyStoreWinCert=Jiný\n");
        new Cfg().load(cfg);
        assertEquals("Jiný", Model.keyStoreCertAlias);
    }
}
