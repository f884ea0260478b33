/*
 * Tests small helpers in the util package: line wrapping in GUIUtil.wrapString, extension matching
 * in ExtensionFileFilter, the PKCS11 config text from PKCS11Token, and what TestCert.main prints
 * for a certificate exported from signer.p12.
 */
package cz.i.rzp.signjrf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.i.rzp.signjrf.Fixture;
import cz.i.rzp.signjrf.Model;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void wrapStringBreaksLinesAtTheLimit() {
        // "aa bb" is exactly 5 characters, so it fits the limit; adding " cc" would exceed it, so
        // the break replaces that space.
        assertEquals("aa bb\ncc", GUIUtil.wrapString("aa bb cc", "\n", 5));
        // The separator may be longer than one character; the limit applies to the text, so "cc
        // dd" is again a 5-character line.
        assertEquals("aa bb<br>cc dd<br>ee", GUIUtil.wrapString("aa bb cc dd ee", "<br>", 5));
    }

    @Test
    void extensionFilterNeedsTheDotAndIgnoresCase() throws Exception {
        // The description is null, and getDescription is expected to return the first extension
        // exactly as given, "P12".
        ExtensionFileFilter filter = new ExtensionFileFilter(null, new String[] {"P12", "pfx"});
        assertEquals("P12", filter.getDescription());
        assertTrue(filter.accept(new File("klic.p12")));
        assertTrue(filter.accept(new File("KLIC.PFX")));
        // "p12" at the end of the name without a preceding dot doesn't match.
        assertFalse(filter.accept(new File("klicp12")));
        // "src" has no extension yet is accepted. Resolved against the working directory, it names
        // the project's src folder.
        assertTrue(filter.accept(new File("src")));
    }

    @Test
    void pkcs11ConfigHasASlotLineOnlyWhenASlotIsGiven() throws Exception {
        // Creates the user data directory so the config file can be written into it.
        new File(Model.getUserJrfData()).mkdirs();
        File cfg = new File(Model.getPkcsCfgName());
        // With slot "2" the instance method writes slotListIndex between library and description.
        // The static call below overwrites the same file, and its null slot leaves that line out.
        new PKCS11Token().createConfig(cfg.getPath(), "PKCS11", "/lib/modul.so", "popis", "2");
        assertEquals("name = PKCS11\nlibrary = /lib/modul.so\nslotListIndex = 2\ndescription = popis\n",
                Files.readString(cfg.toPath()));
        PKCS11Token.createConfigStatic(cfg.getPath(), "PKCS11", "/lib/modul.so", "popis", null);
        assertEquals("name = PKCS11\nlibrary = /lib/modul.so\ndescription = popis\n", Files.readString(cfg.toPath()));
    }

    @Test
    void testCertPrintsKeyUsageAndExtendedKeyUsage() throws Exception {
        Fixture.stub();
        // The certificate is exported as PEM to a fixed absolute path for TestCert.main to read,
        // and is deleted in finally even if main throws.
        File pem = new File("E:\\tmp\\tmp.pem").getAbsoluteFile();
        Fixture.keytool("-exportcert", "-rfc", "-keystore", "signer.p12", "-storepass", Fixture.PASS, "-alias", "signer",
                "-file", pem.getPath());
        try {
            TestCert.main(new String[0]);
        } finally {
            pem.delete();
        }
        assertTrue(Fixture.logged("digitalSignature : truetrue"));
        // This is the extended key usage identifier for email protection, printed in brackets.
        assertTrue(Fixture.logged("[1.3.6.1.5.5.7.3.4]"));
    }
}
