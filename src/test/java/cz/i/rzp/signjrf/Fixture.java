/*
 * Prepares what the tests share: keys and a trust store made by running keytool, a ServiceStub on
 * HTTPS started once, a record of the program's log messages, and helpers that wait for and answer
 * Swing dialogs. stub() creates the folders, keys, trust settings and log handler that the other
 * helpers rely on; link calls it itself. Dialog helpers poll from a test thread and touch Swing
 * only through the event queue or through fields read by reflection.
 */
package cz.i.rzp.signjrf;

import cz.i.rzp.signjrf.util.LoginDialog;
import cz.i.rzp.signjrf.util.Msg;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JPasswordField;

import servicestub.ServiceStub;

/** Keys made with the JDK's keytool, the service stand-in started in-process, and dialog answers. */
public class Fixture {
    public static final String PASS = "changeit";
    public static final File DIR = new File("target/test-keys").getAbsoluteFile();
    public static final File SUBMISSIONS = new File(DIR, "podani");
    public static final List<String> LOG = new ArrayList<>();
    private static final Logger LOGGER = Logger.getLogger("cz.i.rzp.signjrf.util.Log");
    private static ServiceStub stub;

    /**
     * Synchronized and lazy, so tests on any thread and in any order share one stub and one log
     * handler.
     */
    public static synchronized ServiceStub stub() throws Exception {
        if (null == stub) {
            // Turns off Msg's GUI mode for the tests; the handler below records every message
            // logged through that logger name, so logged() can search them.
            Msg.setUseGUI(false);
            LOGGER.addHandler(new Handler() {
                public void publish(LogRecord r) {
                    synchronized (LOG) {
                        LOG.add(r.getMessage());
                    }
                }
                public void flush() { }
                public void close() { }
            });
            SUBMISSIONS.mkdirs();
            new File(Model.getUserJrfData()).mkdirs();
            Files.copy(new File("stubs/podani/vzor.xml").toPath(), new File(SUBMISSIONS, "vzor.xml").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            key("server", "CN=localhost", "-ext", "san=dns:localhost");
            key("untrusted", "CN=localhost", "-ext", "san=dns:localhost");
            key("signer", "CN=Jan Novak", "-ext", "ku=digitalSignature,nonRepudiation", "-ext", "eku=emailProtection");
            // The trust store holds only the server certificate, so the untrusted key is refused
            // by clients that use this store even though it has the same subject; like the keys,
            // the store is built once and kept across runs.
            if (!new File(DIR, "trust.p12").exists()) {
                keytool("-exportcert", "-keystore", "server.p12", "-storepass", PASS, "-alias", "server", "-file", "server.cer");
                keytool("-importcert", "-noprompt", "-keystore", "trust.p12", "-storepass", PASS, "-alias", "server", "-file", "server.cer");
            }
            // These are JVM-wide properties, read when the default trust manager is first set up.
            System.setProperty("javax.net.ssl.trustStore", new File(DIR, "trust.p12").getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASS);
            stub = new ServiceStub(0, SUBMISSIONS, new File(DIR, "server.p12"), PASS.toCharArray());
        }
        return stub;
    }

    public static String link(String sesid) throws Exception {
        return "czrzpwww://localhost:" + stub().getPort() + "/podani?sesid=" + sesid + "&urad=OFFICE";
    }

    /** A PKCS#12 file NAME.p12 with one key ALIAS=NAME, made once, valid for twenty years unless opts say otherwise. */
    public static File key(String name, String dname, String... opts) throws Exception {
        File f = new File(DIR, name + ".p12");
        if (!f.exists()) {
            // RSA 2048 keys valid for 7300 days; opts are appended after these defaults.
            List<String> args = new ArrayList<>(List.of("-genkeypair", "-keystore", f.getName(), "-storepass", PASS,
                    "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-validity", "7300"));
            args.addAll(List.of(opts));
            keytool(args.toArray(new String[0]));
        }
        return f;
    }

    public static void keytool(String... args) throws Exception {
        run(DIR, "keytool", args);
    }

    public static void run(File dir, String cmd, String... args) throws Exception {
        dir.mkdirs();
        List<String> command = new ArrayList<>(List.of(cmd));
        command.addAll(List.of(args));
        // The command runs in dir, so relative file names resolve there. The merged output is read
        // to its end before waitFor, so a process that writes a lot cannot block on a full pipe. A
        // non-zero exit throws with that output.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (0 != p.waitFor()) {
            throw new IllegalStateException(command + " failed: " + out);
        }
    }

    /** Answers the next password or PIN dialog with pin, or cancels it when pin is null. */
    public static void answerLogin(final String pin) {
        // Runs on its own thread because the modal dialog appears only after the caller's click.
        // Failures, a timeout included, are only printed, so the test notices them through its own
        // later waits.
        new Thread(() -> {
            try {
                LoginDialog dlg = showing(LoginDialog.class);
                EventQueue.invokeLater(() -> {
                    JPasswordField field = field(dlg, "passwordJPasswordField");
                    if (null == pin) {
                        ((JButton) field(dlg, "cancelJButton")).doClick();
                    } else {
                        field.setText(pin);
                        // A synthetic key release, as if the user had typed, so listeners that
                        // react to typing run before OK is pressed.
                        field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_0, '0'));
                        ((JButton) field(dlg, "okJButton")).doClick();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).start();
    }

    /** Waits for a shown window of the type. */
    public static <T extends Window> T showing(Class<T> type) throws Exception {
        return type.cast(waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return w;
                }
            }
            return null;
        }));
    }

    /** Polls until the condition gives a non-null, non-false value (20 s at most). */
    public static Object waitFor(Callable<Object> condition) throws Exception {
        // Polls 200 times, 100 ms apart. Boolean.FALSE counts as not ready, so boolean conditions
        // work, and the first ready value is returned.
        for (int i = 0; i < 200; i++) {
            Object o = condition.call();
            if (null != o && !Boolean.FALSE.equals(o)) {
                return o;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) {
        try {
            // getDeclaredField finds only fields declared on the object's own class, not inherited
            // ones.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static boolean logged(String part) {
        // Locks the list because the handler fills it from other threads.
        synchronized (LOG) {
            return LOG.stream().anyMatch(s -> null != s && s.contains(part));
        }
    }
}
