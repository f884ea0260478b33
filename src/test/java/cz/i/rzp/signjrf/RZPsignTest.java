/*
 * Runs the program end to end in this JVM. The class starts it once from a link to the stub
 * service, and the ordered tests then drive the same window by clicking its buttons and answering
 * its dialogs. State carries over from test to test: the running GUIApp, the Model fields, the
 * files in the user data folder and the status reports the stub has counted. Clicks are queued on
 * the event thread, and checks run there and are polled until they hold.
 */
package cz.i.rzp.signjrf;

import static cz.i.rzp.signjrf.Fixture.PASS;
import static cz.i.rzp.signjrf.Fixture.field;
import static cz.i.rzp.signjrf.Fixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.i.rzp.signjrf.util.AppStart;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import servicestub.ServiceStub;

/** The program started from a link, as its users start it, against the service stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RZPsignTest {
    static final File DATA = new File(Model.getUserJrfData());
    static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";
    static ServiceStub stub;
    static GUIApp app;

    @BeforeAll
    static void start() throws Exception {
        stub = Fixture.stub();
        // Set before main, because this is the property that Model.isTest reads.
        System.setProperty("test", "1");
        RZPsign.main(new String[] {Fixture.link("vzor")});
        // GUIApp is the only component that main adds to the content pane, so it sits at index 0.
        app = (GUIApp) RZPsign.mainFrame.getContentPane().getComponent(0);
    }

    /**
     * Runs the condition on the event thread and hands back its result; checked exceptions come
     * back wrapped in IllegalStateException.
     */
    static Object onEdt(java.util.concurrent.Callable<Object> condition) throws Exception {
        Object[] rv = new Object[1];
        EventQueue.invokeAndWait(() -> {
            try {
                rv[0] = condition.call();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        return rv[0];
    }

    static void until(java.util.concurrent.Callable<Object> condition) throws Exception {
        waitFor(() -> onEdt(condition));
    }

    static void click(AbstractButton button) {
        // The click is queued, not run here, so the test thread does not wait inside a click that
        // opens a modal dialog.
        EventQueue.invokeLater(button::doClick);
    }

    static void select(AbstractButton button) {
        // Clicks only when the button is not selected yet, so one that is already on is not
        // switched off.
        if (!button.isSelected()) {
            button.doClick();
        }
    }

    static boolean loadedState() {
        // In the not-loaded state the sign button reads Ukončit, so that text rules the state out.
        return app.getSignBtn().isEnabled() && app.getViewBtn().isEnabled() && app.getSettingsBtn().isEnabled()
                && !"Ukončit".equals(app.getSignBtn().getText());
    }

    static void load(String link) throws Exception {
        RZPsign.appRestart(link);
        // Waits first for the sign button to become disabled, so a window still showing the
        // previous submission does not count as loaded.
        until(() -> !app.getSignBtn().isEnabled());
        until(RZPsignTest::loadedState);
    }

    static long statuses(String report) {
        // Counts reports as the stub records them, e.g. "vzor 1 Podání nebylo podepsáno" for
        // session vzor with status SENDSTATUSDOWNLOADED.
        return stub.statuses.stream().filter(report::equals).count();
    }

    static File[] pdfs(String prefix) {
        // The prefixes match those that Sluzby.savePdf uses: podani for a viewed submission,
        // potvrzeni for a send receipt.
        return DATA.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".pdf"));
    }

    @Test
    @Order(1)
    void startLoadsTheLinkedSubmission() throws Exception {
        until(RZPsignTest::loadedState);
        waitFor(() -> statuses("vzor 1 Podání nebylo podepsáno") == 1);
        assertArrayEquals(Files.readAllBytes(new File("stubs/podani/vzor.xml").toPath()), Model.xmlData);
        assertEquals("vzor", Model.sesid);
        assertEquals("OFFICE", Model.urad);
        assertTrue(new File(DATA, "x.xml").exists());
    }

    @Test
    @Order(2)
    void unknownSessionOrBadLinkLeaveTheNotLoadedState() throws Exception {
        // One link names a session the stub does not know. The other has no query, so loadLink
        // rejects it and passes no url.
        for (String link : new String[] {Fixture.link("neznama"), "czrzpwww://localhost/bez-relace"}) {
            Model.xmlData = null;
            Model.sesid = null;
            RZPsign.appRestart(link);
            until(() -> "Ukončit".equals(app.getSignBtn().getText()) && app.getSettingsBtn().isEnabled());
            assertEquals("Podání k podpisu nebylo načteno", app.getInfoText().getText());
            assertFalse(app.getViewBtn().isEnabled());
        }
        assertTrue(Fixture.logged("Odkaz na podání chybí nebo je chybný."));
    }

    @Test
    @Order(3)
    void handOverLoadsTheSavedLink() throws Exception {
        // Written as a second start would write it, with a different office, so the check proves
        // that the new link was read.
        AppStart.saveArg(Fixture.link("vzor").replace("OFFICE", "JINY"));
        until(RZPsignTest::loadedState);
        assertEquals("JINY", Model.urad);
        assertEquals("vzor", Model.sesid);
    }

    @Test
    @Order(4)
    void signAndSendWithPkcs12Key() throws Exception {
        load(Fixture.link("vzor"));
        // Deleted so that the assertion below sees the file written by this signing.
        new File(DATA, "xs.xml").delete();
        Model.keyStoreType = "F";
        Model.keyStoreKeyFile = new File(Fixture.DIR, "signer.p12").getPath();
        Model.keyStoreCertAlias = "signer";
        Fixture.answerLogin(PASS);
        click(app.getSignBtn());
        // Status 2 with an empty message is the report of a successful send.
        waitFor(() -> statuses("vzor 2 ") == 1);
        until(() -> "Ukončit".equals(app.getSignBtn().getText()) && "Podání odesláno.".equals(app.getInfoText().getText()));
        assertTrue(new String(Files.readAllBytes(new File(DATA, "xs.xml").toPath()), "UTF-8").contains("SignatureValue"));
        assertTrue(pdfs("potvrzeni").length > 0);

        load(Fixture.link("vzor"));
        // The loaded data is replaced after loading, so the service reports this send with status
        // 3.
        Model.xmlData = "<Podani xmlns='urn:x'><Jine/></Podani>".getBytes();
        Fixture.answerLogin(PASS);
        click(app.getSignBtn());
        waitFor(() -> statuses("vzor 3 Odesílání podání skončilo chybou: Podání není podepsáno") == 1);
        until(() -> "Ukončit".equals(app.getSignBtn().getText()));
    }

    /** Opens the settings, lets choose fill them, loads the certificate list (answering pin), picks the first and presses OK. */
    static JRFSetupDialog settings(Consumer<JRFSetupDialog> choose, String pin) throws Exception {
        click(app.getSettingsBtn());
        JRFSetupDialog dlg = Fixture.showing(JRFSetupDialog.class);
        onEdt(() -> {
            choose.accept(dlg);
            return null;
        });
        Fixture.answerLogin(pin);
        click(field(dlg, "jButtonLoadCerts"));
        JComboBox<?> certs = field(dlg, "jComboBoxCert");
        until(() -> certs.getItemCount() > 0 && certs.isEnabled());
        // Selecting and pressing OK happen in one event-thread step, so nothing can change the
        // selection between them.
        onEdt(() -> {
            certs.setSelectedIndex(0);
            ((AbstractButton) field(dlg, "jButtonOK")).doClick();
            return null;
        });
        until(() -> !dlg.isShowing());
        return dlg;
    }

    @Test
    @Order(5)
    void settingsAreSavedAndLoadedAgain() throws Exception {
        JRFSetupDialog dlg = settings(d -> {
            select(field(d, "jRadioButtonFile"));
            ((JTextField) field(d, "jTextFieldCertFileName")).setText(new File(Fixture.DIR, "signer.p12").getPath());
            ((AbstractButton) field(d, "jCheckBoxTiskBez")).setSelected(true);
        }, PASS);
        // Hidden because the stub is reached as localhost, a name that
        // Model.isNoSSLCertCheckOffered does not accept.
        assertFalse(((AbstractButton) field(dlg, "noSSLCertCheckBox")).isVisible());
        assertEquals("signer", Model.keyStoreCertAlias);
        // These are cleared and then reloaded from config.properties, so the asserts prove that
        // the dialog saved them.
        Model.keyStoreType = "";
        Model.keyStoreCertAlias = "";
        Model.printNoBack = "0";
        new Cfg().load(Model.getCfgFile());
        assertEquals("F", Model.keyStoreType);
        assertEquals("signer", Model.keyStoreCertAlias);
        assertEquals("1", Model.printNoBack);
    }

    @Test
    @Order(6)
    void signAndSendWithSoftHsmCardAsTheSettingsChooseIt() throws Exception {
        File dir = Fixture.DIR;
        File tokens = new File(dir, "tokens");
        // SOFTHSM2_CONF must name a writable file. It is rewritten to use a fresh token folder, so
        // each run starts with one new token.
        Fixture.run(dir, "rm", "-rf", tokens.getPath());
        tokens.mkdirs();
        Files.writeString(new File(System.getenv("SOFTHSM2_CONF")).toPath(),
                "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
        Fixture.run(dir, "softhsm2-util", "--init-token", "--free", "--label", "rzp", "--pin", "1234", "--so-pin", "123456");
        Files.writeString(new File(dir, "p11.cfg").toPath(), "name = SoftHSM\nlibrary = " + SOFTHSM + "\n");
        // Copies the signer key into the token through the SunPKCS11 provider, using 1234 as the
        // token PIN, as answered below.
        Fixture.keytool("-importkeystore", "-srckeystore", "signer.p12", "-srcstorepass", PASS, "-destkeystore", "NONE",
                "-deststoretype", "PKCS11", "-deststorepass", "1234", "-addprovider", "SunPKCS11", "-providerArg", "p11.cfg");

        load(Fixture.link("vzor"));
        settings(d -> {
            select(field(d, "jRadioButtonCard"));
            ((JTextField) field(d, "jTextFieldCardFile")).setText(SOFTHSM);
        }, "1234");
        // The settings write a PKCS#11 config into the user data folder that names the library
        // chosen in the dialog.
        String cfg = Files.readString(new File(Model.getPkcsCfgName()).toPath());
        assertTrue(cfg.contains("library = " + SOFTHSM), cfg);
        Fixture.answerLogin("1234");
        click(app.getSignBtn());
        // Two, because the PKCS#12 test already sent one successful report for the same session.
        waitFor(() -> statuses("vzor 2 ") == 2);
    }

    @Test
    @Order(7)
    void viewOpensThePdfOrShowsTheError() throws Exception {
        load(Fixture.link("vzor"));
        click(app.getViewBtn());
        until(() -> "Podání zobrazeno.".equals(app.getInfoText().getText()));
        assertTrue(pdfs("podani").length > 0);

        // Malformed XML, so formatting fails and the error is shown instead of a PDF.
        Model.xmlData = "<Podani>".getBytes();
        click(app.getViewBtn());
        until(() -> app.getInfoText().getText().contains("Formátování dokumentu skončilo chybou"));
    }
}
