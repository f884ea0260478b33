package cz.i.rzp.signjrf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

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
        try {
            assertThrows(SSLHandshakeException.class,
                    () -> Sluzby.loadXml("https://localhost:" + untrusted.getPort() + "/podani/download", "vzor"));
        } finally {
            untrusted.stop();
        }
    }
}
