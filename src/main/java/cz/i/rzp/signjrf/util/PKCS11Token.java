/*
 * Writes a key-value configuration file for a PKCS#11 token library and exposes a key store
 * obtained from a KeyStore.Builder. The instance createConfig methods pass their arguments to the
 * static writer, which first creates the user data directory and then writes the file at the given
 * path. Write failures are logged rather than thrown, so callers get no signal that the file is
 * missing or incomplete.
 */
package cz.i.rzp.signjrf.util;

import cz.i.rzp.signjrf.Model;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PKCS11Token {
    /**
     * Source of the key store; getKeyStore delegates to this builder on every call.
     */
    private KeyStore.Builder builder;
    private String providerName = null;
    private int pocetPokusu = 2;

    public KeyStore getKeyStore() throws KeyStoreException {
        return builder.getKeyStore();
    }

    private void createConfig() {
        // Fixed defaults: the file config.cfg resolved against the working directory, a library
        // path built from the system root, and no slot index; a root of C:\Windows gives
        // C:\Windows\system32\aetpkss1.dll.
        createConfig("config.cfg", "PKCS11", Model.getSystemRoot() + "\\system32\\aetpkss1.dll", "pripojeni pres ovladac aetpkss1.dll programu safesign", null);

    }

    public void createConfig(String inputConfig, String name, String library, String description, String slotListIndex) {
        createConfigStatic(inputConfig, name, library, description, slotListIndex);
    }

    public static void createConfigStatic(String inputConfig, String name, String library, String description, String slotListIndex) {
        String userJrfData = Model.getUserJrfData();

        File file = new File(userJrfData);

        // The result is ignored, so an already existing directory is not an error.
        file.mkdirs();
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(inputConfig);
            fileWriter.write("name = " + name + "\n");
            fileWriter.write("library = " + library + "\n");
            // The slotListIndex line is written only when an index is given, and it falls between
            // the library and description lines.
            if (null != slotListIndex) {
                fileWriter.write("slotListIndex = " + slotListIndex + "\n");
            }
            fileWriter.write("description = " + description + "\n");
        } catch (IOException ex) {
            Logger.getLogger(PKCS11Token.class.getName()).log(Level.SEVERE, "createConfig", ex);
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException ex) {
                // closing failure is ignored
            }
        }

    }
}
