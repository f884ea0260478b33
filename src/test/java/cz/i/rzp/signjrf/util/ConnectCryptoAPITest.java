/*
 * Tests ConnectCryptoAPI's listing of signing certificates and its loading of PKCS#12 files. The
 * @BeforeAll method builds one shared store, mix.p12, through Fixture.keytool and loads it with
 * getKsFromP12 into the static field mix. The tests then read that field. They check which aliases
 * getCertList returns with and without the qualified-only flag. They also check that a repeated
 * alias is written to System.err but still listed. Finally, they check that a missing file, a
 * wrong password and a store without entries each give a different exception message.
 */
package cz.i.rzp.signjrf.util;

import static cz.i.rzp.signjrf.Fixture.DIR;
import static cz.i.rzp.signjrf.Fixture.PASS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.i.rzp.signjrf.Fixture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectCryptoAPITest {
    /**
     * Set once in keys() before any test runs; the tests only read it and wrap it in new
     * MyKeyStore instances.
     */
    static KeyStore mix;

    /** One key store with a valid signing key of each kind and keys that must be left out. */
    @BeforeAll
    static void keys() throws Exception {
        Fixture.stub();
        File f = new File(DIR, "mix.p12");
        // The keys are generated only when mix.p12 is absent, so a file left in DIR from an
        // earlier run is reused unchanged; editing the aliases below has no effect until that file
        // is deleted.
        if (!f.exists()) {
            // Two aliases are in their validity period with a signing key usage. The other four
            // differ in one respect each: expired, not yet valid, encryption-only usage, or no key
            // usage extension.
            mixKey("podpis", "-ext", "ku=digitalSignature");
            mixKey("nepopiratelnost", "-ext", "ku=nonRepudiation");
            // The start date of two years back plus the 365-day validity that mixKey picks for
            // this alias makes the certificate's validity end about a year ago.
            mixKey("vyprsely", "-ext", "ku=digitalSignature", "-startdate", "-2y");
            // The start date is a year ahead with 7300 days of validity, so the certificate is not
            // yet valid.
            mixKey("budouci", "-ext", "ku=digitalSignature", "-startdate", "+1y");
            mixKey("sifrovaci", "-ext", "ku=keyEncipherment");
            mixKey("bezpouziti");
        }
        mix = ConnectCryptoAPI.getKsFromP12(f.getPath(), PASS.toCharArray());
    }

    /**
     * Adds one RSA key pair under the given alias, with subject CN equal to the alias. The
     * validity is 365 days for "vyprsely" and 7300 days for every other alias.
     */
    static void mixKey(String alias, String... opts) throws Exception {
        String[] args = {"-genkeypair", "-keystore", "mix.p12", "-storepass", PASS, "-alias", alias, "-keyalg", "RSA",
            "-dname", "CN=" + alias, "-validity", alias.equals("vyprsely") ? "365" : "7300"};
        // The caller's options go after the 13 fixed arguments. For "podpis" that makes 15
        // arguments, for "vyprsely" 17, and for "bezpouziti" just the 13.
        String[] all = new String[args.length + opts.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(opts, 0, all, args.length, opts.length);
        Fixture.keytool(all);
    }

    @Test
    void onlyValidSigningCertificatesAreListedAndNoneIsQualified() throws Exception {
        // List.of copies the returned array and throws on a null element, so a null alias would
        // also fail the test.
        List<String> list = List.of(ConnectCryptoAPI.getCertList(new ConnectCryptoAPI.MyKeyStore(mix), false));
        // Passing the list as the message shows which aliases came back when the count is wrong.
        assertEquals(2, list.size(), list.toString());
        assertTrue(list.containsAll(List.of("podpis", "nepopiratelnost")));
        // With the flag set to true the result must be empty, because the test requires that none
        // of these self-generated certificates counts as qualified.
        assertEquals(0, ConnectCryptoAPI.getCertList(new ConnectCryptoAPI.MyKeyStore(mix), true).length);
    }

    @Test
    void duplicateNamesAreReported() throws Exception {
        // The overridden aliases(boolean) yields "podpis" twice whatever the flag. This gives
        // getCertList a duplicate without needing a store that holds one.
        ConnectCryptoAPI.MyKeyStore twice = new ConnectCryptoAPI.MyKeyStore(mix) {
            @Override
            protected Enumeration<String> aliases(boolean qcaOnly) {
                return Collections.enumeration(List.of("podpis", "podpis"));
            }
        };
        // System.err is swapped for a UTF-8 buffer so the warning can be read. It is restored in
        // finally so a failed assertion can't leave later tests writing into the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            // Both copies must stay in the result: the duplicate is reported, not removed.
            assertArrayEquals(new String[] {"podpis", "podpis"}, ConnectCryptoAPI.getCertList(twice, false));
        } finally {
            System.setErr(err);
        }
        // The buffer is decoded as UTF-8 to match the PrintStream, since the expected message
        // contains accented letters.
        assertTrue(out.toString("UTF-8").contains("Duplicitní název certifikátu \"podpis\""));
    }

    @Test
    void p12FileErrorsAreToldApart() throws Exception {
        // Builds a store with no entries. load(null, null) initialises it empty, and saving it
        // with the right password means only the missing key entry can cause the failure.
        File empty = new File(DIR, "prazdny.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        try (FileOutputStream os = new FileOutputStream(empty)) {
            ks.store(os, PASS.toCharArray());
        }
        String mixFile = new File(DIR, "mix.p12").getPath();
        // This file is never created, so the error comes from opening it.
        assertTrue(message(new File(DIR, "neni.p12").getPath(), PASS).contains("nelze otevřít"));
        // The file exists and is valid; only the password is wrong.
        assertTrue(message(mixFile, "spatne").contains("nelze načíst"));
        assertTrue(message(empty.getPath(), PASS).contains("neobsahuje certifikát s klíčem"));
    }

    /**
     * Returns the message of whatever exception getKsFromP12 throws; assertThrows fails the test
     * if nothing is thrown.
     */
    static String message(String file, String password) {
        return assertThrows(Exception.class, () -> ConnectCryptoAPI.getKsFromP12(file, password.toCharArray())).getMessage();
    }
}
