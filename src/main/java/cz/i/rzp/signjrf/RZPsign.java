/*
 * Starts the signing program from a portal link and turns the link into service addresses. main
 * first checks for a running instance; if one exists, it hands the link over through AppStart and
 * ends. Otherwise it loads the settings, builds the window on the event thread and then queues the
 * link. loadLink parses the link, stores the server and office in Model, and passes the download
 * and status addresses to GUIApp.loadXml.
 */
package cz.i.rzp.signjrf;

import cz.i.rzp.signjrf.util.AppStart;
import cz.i.rzp.signjrf.util.Log;
import cz.i.rzp.signjrf.util.Msg;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import javax.swing.JFrame;

/*
 * Start aplikace z odkazu portalu: RZPsign "czrzpwww://HOST[:PORT]/PATH?sesid=ID&urad=OFFICE"
 */

public class RZPsign {

    private static final String PROTOCOL = "czrzpwww";

    public static JFrame mainFrame;
    private static GUIApp guiApp;

    public static void main(String[] args) throws Exception {
        final String link = args.length > 0 ? args[0] : null;
        // jedna instance na uzivatele: dalsi start preda odkaz bezici instanci a skonci
        if (AppStart.isRunning()) {
            if (null != link) {
                AppStart.saveArg(link);
            }
            return;
        }
        try {
            // A missing or unreadable config file is only logged, so the program starts with the
            // defaults held in Model.
            new Cfg().load(Model.getCfgFile());
        } catch (IOException ex) {
            Log.log.error("Nacteni konfigurace se nepodarilo", ex);
        }
        AppStart.startNotify();
        // invokeAndWait returns only after guiApp exists, so the loadLink that appRestart queues
        // below never finds it null.
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                mainFrame = new JFrame(ResourceBundle.getBundle("resource").getString("AppTitle"));
                mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                guiApp = new GUIApp(mainFrame);
                mainFrame.getContentPane().add(guiApp);
                mainFrame.pack();
                mainFrame.setLocationRelativeTo(null);
                Msg.setParentComponent(mainFrame);
                mainFrame.setVisible(true);
            }
        });
        appRestart(link);
    }

    /**
     * Nacte podani z odkazu v bezicim okne; vola se i z vlakna AppStart.
     */
    public static void appRestart(final String link) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                loadLink(link);
            }
        });
    }

    /**
     * Chybny nebo chybejici odkaz preda LoadXml bez adresy, ktera pak ohlasi chybu.
     */
    private static void loadLink(String link) {
        String url = null, sesid = null, statusUrl = null;
        MsgLog("Odkaz: " + link);
        try {
            // A null link fails here with an exception caught below, so it ends like any bad link,
            // with url and statusUrl still null.
            URI uri = new URI(link.trim());
            String urad = null;
            if (null != uri.getRawQuery()) {
                // Each parameter is split on its first '=' only, a parameter without '=' gets an
                // empty value, and a repeated name keeps its last value.
                for (String param : uri.getRawQuery().split("&")) {
                    String[] kv = param.split("=", 2);
                    String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                    if ("sesid".equals(kv[0])) sesid = value;
                    if ("urad".equals(kv[0])) urad = value;
                }
            }
            // This is checked before any Model field is set, so a rejected link leaves the
            // previous server, office and service address in place.
            if (!PROTOCOL.equalsIgnoreCase(uri.getScheme()) || null == uri.getRawAuthority() || null == sesid) {
                throw new IllegalArgumentException("Chybný odkaz " + link);
            }
            String path = null == uri.getRawPath() ? "" : uri.getRawPath();
            Model.serverName = uri.getRawAuthority();
            Model.serviceUrl = "https://" + Model.serverName + path + (path.endsWith("/") ? "" : "/");
            Model.urad = urad;
            url = Model.getDownloadUrl();
            statusUrl = Model.getGetStatusUrl();
        } catch (Exception ex) {
            Log.log.error("Odkaz na podani nelze pouzit: " + link, ex);
        }
        guiApp.loadXml(url, sesid, statusUrl);
    }

    public static void MsgLog(String msg) {
        Log.log.info(msg);
    }
}
