/*
 * Reads and writes a UTF-8 properties file that mirrors ten static string settings held on Model.
 * load copies each recognised key into its Model field, and store writes all ten fields back. A
 * load followed by store therefore keeps the known keys and drops unknown ones. Both methods share
 * the key-name constants, so renaming one changes the file format in both directions.
 */
package cz.i.rzp.signjrf;

import cz.i.rzp.signjrf.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

// ulozi konfiguracni soubor se zakladni nastavenim RZPsign
// jednoduchy formabt "properties"

public class Cfg {

    /**
     * These constants are both the file's key names and the case labels in load, so they must stay
     * compile-time constants for the switch to compile.
     */
    private static final String keyStoreType = "keyStoreType";
    private static final String isQcaOnly = "isQcaOnly";
    private static final String keyStoreCardFile = "keyStoreCardFile";
    private static final String keyStoreCardReader = "keyStoreCardReader";
    private static final String keyStoreKeyFile = "keyStoreKeyFile";
    private static final String keyStoreWinCert = "keyStoreWinCert";
    private static final String printNoBack = "printNoBack";
    private static final String printWin = "printWin";
    private static final String isLogNetwork = "isLogNetwork";
    private static final String noSSLCertCheck = "noSSLCertCheck";

    /**
     * A missing file is not an error, and Model keeps the values it already holds. Only keys
     * present in the file are assigned, so a file containing just printWin=1 changes only
     * Model.printWin.
     */
    public void load(File cfg) throws IOException {
        if (!cfg.exists()) {
            Log.log.info("Configuration file '" + cfg.getAbsolutePath() + "' not exists. Using defaults.");
            return; // neexistuje: default
        }
        Log.log.info("Cfg:load(\"" + cfg.getAbsolutePath() + "\")");
        Properties properties = null; // obsah konfigurace
        Reader reader = null; // zavren ve finally
        try {
            properties = new Properties();
            // An explicit UTF-8 reader is used because Properties.load(InputStream) would decode
            // the file as ISO-8859-1 and garble accented characters.
            reader = new InputStreamReader(new FileInputStream(cfg), "utf-8"); // csk: diakritika ...
            properties.load(reader);
            // content zpracuj
            for (String key : properties.stringPropertyNames()) {
                // Every entry is echoed to the log window before the switch, including keys that
                // are then ignored.
                RZPsign.MsgLog(key + "=" + properties.getProperty(key));
                switch (key) {
                    case keyStoreType:
                        Model.keyStoreType = properties.getProperty(key);
                        break;
                    case isQcaOnly:
                        Model.isQcaOnly = properties.getProperty(key);
                        break;
                    case keyStoreCardFile:
                        Model.keyStoreCardFile = properties.getProperty(key);
                        break;
                    case keyStoreCardReader:
                        Model.keyStoreCardReader = properties.getProperty(key);
                        break;
                    case keyStoreKeyFile:
                        Model.keyStoreKeyFile = properties.getProperty(key);
                        break;
                    // The file key keyStoreWinCert feeds Model.keyStoreCertAlias, a differently
                    // named field; store writes the same pairing back.
                    case keyStoreWinCert:
                        Model.keyStoreCertAlias = properties.getProperty(key);
                        break;
                    case printNoBack:
                        Model.printNoBack = properties.getProperty(key);
                        break;
                    case printWin:
                        Model.printWin = properties.getProperty(key);
                        break;
                    case isLogNetwork:
                        Model.isLogNetwork = properties.getProperty(key);
                        break;
                    case noSSLCertCheck:
                        Model.noSSLCertCheck = properties.getProperty(key);
                        break;
                    default:
                        break; // ignoruj neznamej klice pouze v log oknu
                }
            }
        } finally {
            // reader stays null if opening the FileInputStream throws, hence the check before
            // closing.
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Properties.setProperty throws NullPointerException on a null value, so every listed Model
     * field must be non-null before this call. Any existing file is overwritten completely.
     */
    public void store(File cfg) throws IOException {
        Properties properties = new Properties();
        properties.setProperty(keyStoreType, Model.keyStoreType);
        properties.setProperty(isQcaOnly, Model.isQcaOnly);
        properties.setProperty(keyStoreCardFile, Model.keyStoreCardFile);
        properties.setProperty(keyStoreCardReader, Model.keyStoreCardReader);
        properties.setProperty(keyStoreKeyFile, Model.keyStoreKeyFile);
        properties.setProperty(keyStoreWinCert, Model.keyStoreCertAlias);
        properties.setProperty(printNoBack, Model.printNoBack);
        properties.setProperty(printWin, Model.printWin);
        properties.setProperty(isLogNetwork, Model.isLogNetwork);
        properties.setProperty(noSSLCertCheck, Model.noSSLCertCheck);

        try (Writer writer = new OutputStreamWriter(new FileOutputStream(cfg), "utf-8")) { // auto zavreni writer-a
            // Properties.store writes this text as a # header line, then a timestamp line, then
            // the entries in no fixed order.
            properties.store(writer, "Konfigurace pro RZP podepisovaci applet");
        }
    }

}
