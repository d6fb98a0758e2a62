/*
 * Runs SyriTro end to end over loopback. startEsme starts AppServerStandIn's HTTP server at asUrl
 * and an SmscStandIn on a free port, then writes esmeprop.conf pointing at both. It then sets
 * SyriTro.propertiesFile and calls SyriTro.main, which must bind before any test runs. Each test
 * sends deliver_sm PDUs through dial and reads the submit_sm that SyriTro answers with; next pulls
 * PDUs from the SMPP server's single shared queue and skips those of other commands. smsc, asUrl,
 * appServer, SyriTro.session and SyriTro.sessionParam are shared by all tests, so each test that
 * dials uses its own MSISDNs to keep dialogues apart.
 */
package syritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.smpp.Data;
import org.smpp.Session;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.PDU;
import org.smpp.pdu.SubmitSM;

import com.sun.net.httpserver.HttpServer;

import appserver.AppServerStandIn;
import smsc.SmscStandIn;

/**
 * Drives SyriTro as its users run it, with the SMSC and application server stand-ins as its peers
 * on free loopback ports. One ESME is started in-process for the class.
 */
public class SyriTroTest {

    /**
     * writeSettings makes SyriTro send these texts, so a test can tell an application-server
     * failure and a missing session apart from application replies.
     */
    static final String AS_TIMEOUT = "AS timed out";
    static final String ESME_ERROR = "No session";

    static SmscStandIn smsc;
    static String asUrl;
    static HttpServer appServer;

    @BeforeClass
    public static void startEsme() throws Exception {
        // asUrl is fixed once so that the server restarted in
        // applicationEndsTheSessionOrCannotBeReached listens where the running ESME was configured
        // to call.
        asUrl = "http://127.0.0.1:" + freePort() + "/ussd";
        appServer = AppServerStandIn.start(asUrl);
        int smscPort = freePort();
        smsc = new SmscStandIn("esme", "pw");
        smsc.start(smscPort);
        // main reads the file named by propertiesFile, so this must be set before main runs; the
        // awaited bind_transceiver shows that main has connected and bound.
        SyriTro.propertiesFile = writeSettings(Files.createTempDirectory("esme").toFile(), smscPort).getPath();
        SyriTro.main(new String[0]);
        assertNotNull(next(smsc, Data.BIND_TRANSCEIVER));
    }

    @Test
    public void startsBindsAndUnbindsOnTermination() throws Exception {
        File dir = Files.createTempDirectory("esme-process").toFile();
        int port = freePort();
        SmscStandIn own = new SmscStandIn("esme", "pw");
        own.start(port);
        writeSettings(dir, port);
        // This separate JVM uses the same classpath and runs with dir as its working directory,
        // where writeSettings has just put esmeprop.conf pointing at own's port; its output goes
        // to esme.log there.
        Process esme = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "syritro.SyriTro")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "esme.log")).start();
        try {
            BindRequest bind = (BindRequest) next(own, Data.BIND_TRANSCEIVER);
            assertEquals("esme", bind.getSystemId());
            // main sets its shutdown hook just after scheduling the enquire links
            assertNotNull(next(own, Data.ENQUIRE_LINK));
        } finally {
            // destroy asks the process to end; the unbind checked afterwards is expected to come
            // from SyriTro's shutdown hook.
            esme.destroy();
        }
        assertNotNull(next(own, Data.UNBIND));
    }

    @Test
    public void beginRepliesWithTheApplicationText() throws Exception {
        SubmitSM reply = dial("2348030000001", 0x01, "*123#");
        assertEquals("2348030000001", reply.getDestAddr().getAddress());
        // 17 is the ussd_service_op SyriTro puts on its reply to a begin (0x01).
        assertEquals(17, reply.getUssdServiceOp());
        assertEquals("You entered *123#", reply.getShortMessage());

        // the request was handled, so the ESME's listener no longer holds it
        Field held = Session.class.getDeclaredField("pduListener");
        // pduListener is private to OpenSMPP's Session, and the listener's class may not be
        // public, so both the field and the method need setAccessible; getRequestEvent with 100 is
        // expected to give null.
        held.setAccessible(true);
        Object listener = held.get(SyriTro.session);
        Method getRequestEvent = listener.getClass().getMethod("getRequestEvent", long.class);
        getRequestEvent.setAccessible(true);
        assertNull(getRequestEvent.invoke(listener, 100L));
    }

    @Test
    public void continueNeedsASession() throws Exception {
        dial("2348030000002", 0x01, "*123#");
        assertEquals("You entered 1", dial("2348030000002", 0x18, "1").getShortMessage());
        // 2348030000003 never sent a begin, so its continue (0x18) gets the ESME_ERROR text
        // instead of an application reply.
        assertEquals(ESME_ERROR, dial("2348030000003", 0x18, "1").getShortMessage());
    }

    @Test
    public void endClearsTheSessionWithoutReply() throws Exception {
        dial("2348030000004", 0x01, "*123#");
        smsc.deliver("2348030000004", (byte) 0x21, "x");
        // An end (0x21) gets no submit_sm, so the deliver_sm_resp is what shows SyriTro handled it
        // before the session is checked.
        assertNotNull(next(smsc, Data.DELIVER_SM_RESP));
        assertFalse(SyriTro.sessionParam.sessionExists("2348030000004"));
    }

    @Test
    public void applicationEndsTheSessionOrCannotBeReached() throws Exception {
        dial("2348030000005", 0x01, "*123#");
        assertTrue(SyriTro.sessionParam.sessionExists("2348030000005"));
        // msg 0 makes AppServerStandIn answer "Goodbye:1", and flag 1 ends the session.
        assertEquals("Goodbye", dial("2348030000005", 0x18, "0").getShortMessage());
        assertFalse(SyriTro.sessionParam.sessionExists("2348030000005"));

        // With the HTTP server down, the call fails within the 2000 ms settings and SyriTro
        // answers with AS_TIMEOUT; finally restarts the server at the same asUrl so that later
        // tests still reach it.
        appServer.stop(0);
        try {
            assertEquals(AS_TIMEOUT, dial("2348030000006", 0x01, "*123#").getShortMessage());
        } finally {
            appServer = AppServerStandIn.start(asUrl);
        }
    }

    @Test
    public void demoPrintsBothPartsOfTheReply() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture what test.main prints and is restored in finally so
        // that later output is not lost.
        System.setOut(new PrintStream(printed, true));
        try {
            test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("The first output: Welcome to ussd\n"));
        assertTrue(printed.toString().contains("The second output: 0\n"));
    }

    /** Sends a deliver_sm from msisdn and returns the submit_sm that answers it. */
    static SubmitSM dial(String msisdn, int ussdServiceOp, String text) throws Exception {
        smsc.deliver(msisdn, (byte) ussdServiceOp, text);
        return (SubmitSM) next(smsc, Data.SUBMIT_SM);
    }

    /** The next PDU of that command the stand-in received within 10 s, passing over any other. */
    static PDU next(SmscStandIn from, int commandId) throws InterruptedException {
        // There is one deadline for the whole search, and each poll waits only for the time left.
        // For example, after 9.5 s spent on skipped PDUs, the next poll waits at most 0.5 s. Once
        // the time left reaches zero or less, poll returns null at once if the queue is empty.
        long deadline = System.currentTimeMillis() + 10000;
        for (PDU pdu; (pdu = from.nextPdu(deadline - System.currentTimeMillis())) != null; ) {
            if (pdu.getCommandId() == commandId) {
                return pdu;
            }
        }
        throw new AssertionError("no PDU 0x" + Integer.toHexString(commandId) + " within 10 s");
    }

    static File writeSettings(File dir, int smscPort) throws IOException {
        Properties settings = new Properties();
        settings.setProperty("host", "127.0.0.1");
        settings.setProperty("port", Integer.toString(smscPort));
        settings.setProperty("smsc-username", "esme");
        settings.setProperty("smsc-password", "pw");
        settings.setProperty("system-type", "USSD");
        settings.setProperty("service-type", "USSD");
        settings.setProperty("as-url", asUrl);
        // 2000 ms connect and read timeouts keep the unreachable-server case well inside next's 10
        // s wait.
        settings.setProperty("as-connect-timeout", "2000");
        settings.setProperty("as-read-timeout", "2000");
        settings.setProperty("msg-as-timeout", AS_TIMEOUT);
        settings.setProperty("msg-esme-error", ESME_ERROR);
        File file = new File(dir, "esmeprop.conf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        }
        return file;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed on return so that the
        // caller can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
