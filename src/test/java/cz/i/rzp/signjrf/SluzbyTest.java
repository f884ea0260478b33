/*
 * Calls Sluzby directly against the stub service to check network logging, the error message of a
 * refused request, and the certificate check with and without the no-check option.
 */
package cz.i.rzp.signjrf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.i.rzp.signjrf.util.JrfTrustManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import servicestub.ServiceStub;

class SluzbyTest {
    static String base;

    @BeforeAll
    static void start() throws Exception {
        base = "https://localhost:" + Fixture.stub().getPort() + "/podani/";
    }

    @Test
    void networkLogHasRequestsAndReplies() throws Exception {
        Model.isLogNetwork = "1";
        try {
            assertEquals(0, Sluzby.loadXml(base + "download", "vzor").getStatus());
        } finally {
            Model.isLogNetwork = "0";
        }
        assertTrue(Fixture.logged("GET " + base + "download?sesid=vzor"));
        // The reply is logged with its status and JSON body, which begins with status 0 and the
        // session id.
        assertTrue(Fixture.logged("HTTP 200 {\"status\":0,\"sesid\":\"vzor\""));
    }

    @Test
    void refusedRequestThrowsTheServiceMessage() {
        IOException ex = assertThrows(IOException.class,
                () -> Sluzby.sendStatus(base + "status", "", Sluzby.SENDSTATUSOK, null));
        assertEquals("Chybí identifikátor relace (sesid).", ex.getMessage());
    }

    @Test
    void serverThatNothingTrustsIsRefused() throws Exception {
        ServiceStub untrusted = new ServiceStub(0, Fixture.SUBMISSIONS, new File(Fixture.DIR, "untrusted.p12"),
                Fixture.PASS.toCharArray());
        String url = "https://localhost:" + untrusted.getPort() + "/podani/download";
        String serverName = Model.serverName;
        try {
            assertThrows(SSLHandshakeException.class, () -> Sluzby.loadXml(url, "vzor"));
            // the no-check option holds only for the servers that the settings offer it for
            Field cached = JrfTrustManager.class.getDeclaredField("trustCerts");
            cached.setAccessible(true);
            cached.set(null, null);
            Model.noSSLCertCheck = "1";
            Model.serverName = "localhost:" + untrusted.getPort();
            // The flag alone is not enough, because localhost is not a server the option is
            // offered for.
            assertThrows(SSLHandshakeException.class, () -> Sluzby.loadXml(url, "vzor"));
            Model.serverName = "podani.corp.example";
            // Accepted now although the URL still points at localhost, because the decision uses
            // Model.serverName and not the address being called.
            assertEquals(0, Sluzby.loadXml(url, "vzor").getStatus());
        } finally {
            Model.noSSLCertCheck = "0";
            Model.serverName = serverName;
            untrusted.stop();
        }
    }
}
