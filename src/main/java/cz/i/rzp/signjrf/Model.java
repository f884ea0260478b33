/*
 * Holds the program's shared state as static fields: the settings that Cfg reads and writes to
 * config.properties, the loaded submission, and the service addresses that RZPsign.loadLink takes
 * from a link. Flags are strings, and each is-method counts a flag as on only when it equals "1",
 * so any other value, empty included, means off. The URL getters append a fixed name to
 * serviceUrl, so they give full addresses only after a valid link has set it.
 */
package cz.i.rzp.signjrf;

import cz.i.rzp.signjrf.util.AppStart;
import cz.i.rzp.signjrf.util.JRFKeyStore;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/*
 * Sdileny stav aplikace: nastaveni (Cfg), nactene podani a adresy sluzeb z odkazu
 */

public class Model {

    // nastaveni ukladana v config.properties; nikdy null, Cfg.store null odmita
    public static String keyStoreType = "";
    public static String isQcaOnly = "0";
    public static String keyStoreCardFile = "";
    public static String keyStoreCardReader = "";
    public static String keyStoreKeyFile = "";
    public static String keyStoreCertAlias = "";
    public static String printNoBack = "0";
    public static String printWin = "0";
    public static String isLogNetwork = "0";
    public static String noSSLCertCheck = "0";

    // podani: nastavi jen uspesne LoadXml
    public static byte[] xmlData = null;
    public static String sesid = null;

    // z odkazu czrzpwww://HOST[:PORT]/PATH?sesid=ID&urad=OFFICE
    public static String urad = null;
    public static String serverName = "";
    public static String serviceUrl = "";

    public static boolean zobrazPDF = true;

    public static final String JAVA_VERSION =
            System.getProperty("java.version") + " " + System.getProperty("java.vendor");

    // XPath v XMLSigner2 potrebuje jmenne prostory
    public static final DocumentBuilder db = newDocumentBuilder();

    /**
     * Builds the parser once, when the class loads; a ParserConfigurationException there becomes
     * an IllegalStateException, so initialisation of Model itself fails.
     */
    private static DocumentBuilder newDocumentBuilder() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            return dbf.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static boolean isTest() {
        return "1".equals(System.getProperty("test"));
    }

    public static boolean isLogNetwork() {
        return "1".equals(isLogNetwork);
    }

    public static boolean isQcaOnly() {
        return "1".equals(isQcaOnly);
    }

    // bez overeni jen u serveru, pro ktere JRFSetupDialog volbu nabizi
    public static boolean isSSLCertCheck() {
        // Checking stays on unless the flag is "1" and the server is also one the option is
        // offered for; for example flag "1" with serverName "localhost:8443" still gives true.
        return !"1".equals(noSSLCertCheck) || !isNoSSLCertCheckOffered();
    }

    public static boolean isNoSSLCertCheckOffered() {
        // serverName is the raw authority from the link, so a port written in the link is part of
        // it and makes this suffix test fail.
        return serverName.endsWith(".corp.example");
    }

    public static String getUserJrfData() {
        return AppStart.APPHOMEFOLDERFILE.getAbsolutePath();
    }

    public static String getPkcsCfgName() {
        return getUserJrfData() + File.separator + JRFKeyStore.p11CfgName;
    }

    public static String getSystemRoot() {
        return System.getenv("SystemRoot");
    }

    public static File getCfgFile() {
        return new File(getUserJrfData(), "config.properties");
    }

    public static String getDownloadUrl() {
        return serviceUrl + "download";
    }

    public static String getPrintUrl() {
        return serviceUrl + "print";
    }

    public static String getSendUrl() {
        return serviceUrl + "send";
    }

    public static String getGetStatusUrl() {
        return serviceUrl + "status";
    }

    public static void saveProperty() throws IOException {
        new Cfg().store(getCfgFile());
    }
}
