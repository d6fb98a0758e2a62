// Stand-in for the SMSC, a server this machine lacks: a small SMPP server on OpenSMPP's simulator
// classes. It binds the ESME with the credentials of esmeprop.conf, answers its requests, and sends
// it each USSD deliver_sm typed on standard input as "<msisdn> <ussd_service_op hex> <text>".
package smsc;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.smpp.Data;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.PDU;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.smscsim.PDUProcessor;
import org.smpp.smscsim.PDUProcessorFactory;
import org.smpp.smscsim.SMSCListenerImpl;
import org.smpp.smscsim.SMSCSession;
import org.smpp.util.ByteBuffer;

public class SmscStandIn implements PDUProcessorFactory {

    private final String systemId;
    private final String password;
    /** Every PDU the ESME sent, in the order received, for nextPdu. */
    private final BlockingQueue<PDU> received = new LinkedBlockingQueue<>();
    private volatile SMSCSession bound = null;
    private int messageId = 0;

    public SmscStandIn(String systemId, String password) {
        this.systemId = systemId;
        this.password = password;
    }

    public void start(int port) throws IOException {
        SMSCListenerImpl listener = new SMSCListenerImpl(port, true);
        listener.setPDUProcessorFactory(this);
        listener.start();
        System.out.println("SMSC stand-in listening on port " + port);
    }

    /** The next PDU the ESME sent, or null when none came within the timeout. */
    public PDU nextPdu(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void deliver(String msisdn, byte ussdServiceOp, String text) throws Exception {
        SMSCSession session = bound;
        if (session == null) {
            throw new IllegalStateException("no ESME is bound");
        }
        DeliverSM deliver = new DeliverSM();
        deliver.setSourceAddr(msisdn);
        deliver.setShortMessage(text);
        ByteBuffer op = new ByteBuffer();
        op.appendByte(ussdServiceOp);
        deliver.setExtraOptional(Data.OPT_PAR_USSD_SER_OP, op);
        deliver.assignSequenceNumber(true);
        session.send(deliver);
    }

    @Override
    public PDUProcessor createPDUProcessor(SMSCSession session) {
        return new Processor(session);
    }

    private class Processor extends PDUProcessor {

        private final SMSCSession session;

        Processor(SMSCSession session) {
            this.session = session;
        }

        @Override
        public void clientRequest(Request request) {
            try {
                Response response = request.getResponse();
                // Only bind_transceiver binds here. Any other bind type falls to the default and
                // gets its response with status 0 but leaves bound unset, so deliver then throws,
                // unlike a real SMSC, which would also bind a transmitter or receiver.
                switch (request.getCommandId()) {
                    case Data.BIND_TRANSCEIVER:
                        BindRequest bind = (BindRequest) request;
                        System.out.println("bind_transceiver system_id " + bind.getSystemId());
                        if (systemId.equals(bind.getSystemId()) && password.equals(bind.getPassword())) {
                            bound = session;
                        } else {
                            response.setCommandStatus(Data.ESME_RINVPASWD);
                        }
                        break;
                    case Data.SUBMIT_SM:
                        SubmitSM submit = (SubmitSM) request;
                        System.out.println("submit_sm to " + submit.getDestAddr().getAddress() + " ussd_service_op "
                                + (submit.hasUssdServiceOp() ? submit.getUssdServiceOp() : "none") + ": " + submit.getShortMessage());
                        ((SubmitSMResp) response).setMessageId(Integer.toString(++messageId));
                        break;
                    case Data.UNBIND:
                        System.out.println("unbind");
                        stop();
                        break;
                    default:
                        System.out.println(request.debugString());
                }
                received.add(request);
                session.send(response);
            } catch (Exception e) {
                System.out.println("Could not answer " + request.debugString() + ": " + e);
            }
        }

        @Override
        public void clientResponse(Response response) {
            System.out.println("deliver_sm_resp status " + response.getCommandStatus());
            received.add(response);
        }

        @Override
        public void serverRequest(Request request) throws IOException {
        }

        @Override
        public void serverResponse(Response response) throws IOException {
        }

        /** Called on unbind and when the connection ends; the next bind then takes over. */
        @Override
        public void stop() {
            if (bound == session) {
                bound = null;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("./esmeprop.conf")) {
            settings.load(in);
        }
        SmscStandIn smsc = new SmscStandIn(settings.getProperty("smsc-username"), settings.getProperty("smsc-password"));
        smsc.start(Integer.parseInt(settings.getProperty("port")));
        System.out.println("Type: <msisdn> <ussd_service_op as two hex digits> <text>");
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = lines.readLine()) != null) {
            String[] parts = line.trim().split(" ", 3);
            try {
                smsc.deliver(parts[0], (byte) Integer.parseInt(parts[1], 16), parts.length > 2 ? parts[2] : "");
            } catch (Exception e) {
                System.out.println("Not sent (" + e + "); type: <msisdn> <ussd_service_op as two hex digits> <text>");
            }
        }
    }
}
