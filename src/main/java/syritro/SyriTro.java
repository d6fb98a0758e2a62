/*
 * Runs an SMPP client that binds to an SMSC as a transceiver and serves USSD dialogs, using
 * settings read from a properties file. Each incoming deliver_sm request is handed to its own
 * ProcessRequest thread. That thread acknowledges the request, and for the session-opening or
 * continuing operations it calls an HTTP application with the subscriber number and text. It turns
 * the plain "message:flag" reply into JSON and sends a USSD submit_sm back to the same number.
 * Sessions are tracked per number in the shared static SessionParams. The static configuration,
 * SMPP session and SessionParams are filled by the constructor and bind, so both must run before
 * any request is handled.
 */
package syritro;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.smpp.Data;
import org.smpp.ServerPDUEvent;
import org.smpp.ServerPDUEventListener;
import org.smpp.Session;
import org.smpp.SmppObject;
import org.smpp.TCPIPConnection;
import org.smpp.WrongSessionStateException;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindResponse;
import org.smpp.pdu.BindTransciever;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.PDU;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.pdu.UnbindResp;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.tlv.TLV;
import org.smpp.util.ByteBuffer;
import org.smpp.util.NotEnoughDataInByteBufferException;
import org.smpp.util.Queue;
import org.smpp.util.TerminatingZeroNotFoundException;

public class SyriTro {

    /**
     * Relative path, resolved against the process's working directory.
     */
    static String propertiesFile = "./esmeprop.conf";
    /**
     * Filled once by loadProperties; the static fields below are copied out of it.
     */
    static Properties properties = new Properties();

    static String smsc_ip = null; //SMSC ip address
    static int smsc_port = 0; //smsc port
    static String smsc_id = null; //smsc username
    static String smsc_password = null; //smsc password
    static String smsc_system_type = null; // smsc system type
    static String smsc_service_type = null; // smsc service type
    static String source_address = null; //source address
    static String as_url = null; //call application url
    static int as_connect_timeout = 0; //as connect timeout
    /**
     * Both values are in milliseconds and go straight to HttpURLConnection, where 0 means wait
     * without limit.
     */
    static int as_read_timeout = 0; //as read timeout
    static String msg_as_timeout = null; //kindly hold msg
    static String msg_esme_error = null; //system error msg

    SMPPTestPDUEventListener pduListener = null;
    /**
     * Set by bind and used from every worker thread for respond and submit, and from the
     * enquire-link timer.
     */
    static Session session = null;

    /**
     * When true, submit does not wait for submit_sm_resp, and listener takes requests from the
     * listener's queue instead of calling session.receive.
     */
    boolean asynchronous = true; //receive requests through the event listener
    /**
     * Static and replaced by each new SyriTro, so all instances and worker threads see the last
     * one created.
     */
    static SessionParams sessionParam;

    boolean bound = false;// without binding should not perform any operation
    long receiveTimeout = Data.RECEIVE_BLOCKING; //receive wait time, -1 blocks

    private static final Logger logger = LogManager.getLogger(SyriTro.class);

    /**
     * A missing config file throws FileNotFoundException, and a missing port or timeout key throws
     * NumberFormatException from parseInt. Either one aborts construction.
     */
    public SyriTro() throws FileNotFoundException, IOException {

        //Load application configuration
        loadProperties(propertiesFile);
        sessionParam = new SessionParams();
    }

    public static void main(String[] args) throws FileNotFoundException, IOException {

        logger.info("ESME now starting ...");

        // Expiry check
        Calendar today = Calendar.getInstance();
        long expiryTime = 1467938367738L;
        // Built before anything else, so a bad configuration stops startup before any connection
        // is tried.
        SyriTro smpp = new SyriTro();
        if (today.getTime().getTime() < expiryTime) {
            //stopping
            smpp.unbind();
            logger.error("Contact the Developer...");
        } else {
            //starting
            smpp.bind();

        }

        // main returns right after bind. After a successful bind the Timer's non-daemon thread
        // keeps the JVM running, and this hook sends an unbind when the JVM exits, including after
        // System.exit.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                logger.info("Interrupt received, stopping ESME");
                smpp.unbind();
            }
        });

    }

    /**
     * Does nothing when already bound. Every exception is logged, not rethrown, so a failed
     * connect or bind leaves bound false and main carries on.
     */
    private void bind() {

        BindRequest bindReq = new BindTransciever();

        try {
            if (bound) {
                logger.debug("Already bound, unbind first.");
                return;
            }

            TCPIPConnection connection = new TCPIPConnection(smsc_ip, smsc_port);
            // 20 * 1000 = 20 000 ms, the socket receive timeout for the SMPP connection.
            connection.setReceiveTimeout(20 * 1000);
            session = new Session(connection);

            logger.debug("Attempting to bind with id: " + smsc_id);
            bindReq.setSystemId(smsc_id);
            logger.debug("Attempting to bind with password.");
            bindReq.setPassword(smsc_password);
            logger.debug("Attempting to bind with system_type: " + smsc_system_type);
            bindReq.setSystemType(smsc_system_type);
            bindReq.setInterfaceVersion(Data.SMPP_V34);
            // Unknown TON and NPI and an empty range, so no address range is requested.
            bindReq.setAddressRange(Data.GSM_TON_UNKNOWN, Data.GSM_NPI_UNKNOWN, "");

            // Created before the bind because session.bind takes it, and incoming PDUs are then
            // delivered to its handleEvent.
            pduListener = new SMPPTestPDUEventListener(session);

            BindResponse bindResp = session.bind(bindReq, pduListener);

            logger.debug("Bind response " + bindResp.debugString());

            // Any other status leaves bound false, and no enquire-link timer is scheduled.
            if (bindResp.getCommandStatus() == Data.ESME_ROK) {
                bound = true;
                logger.debug("Bound to SMSC Successfully.");
            } else {
                return;
            }

            //Enquire Link
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        session.enquireLink();
                    } catch (Exception ex) {
                        logger.error(SyriTro.class.getName(), ex);
                    }
                }
            };
            Timer timer = new Timer();
            //delay in milliseconds before task is to be executed.
            long delay = 15L;
            // the time interval between successive task executions.
            long period = (1000L * 19L);
            // First enquire_link about 15 ms after binding, then one every 19 000 ms, measured
            // from the end of each run.
            timer.schedule(task, delay, period);

        } catch (Exception ex) {
            logger.error(SyriTro.class.getName(), ex);
        } finally {
            logger.exit(this);
        }
    }

    /**
     * Only acts when bound. bound is reset only after a successful unbind, so a failed unbind
     * leaves it true and a later call tries again.
     */
    private void unbind() {
        try {
            if (!bound) {
                logger.error("Not bound, cannot unbind.");
                return;
            }
            logger.info("Attempting to unbind.");
            if (session.getReceiver().isReceiver()) {
                logger.info("It can take a while to stop the receiver.");
            }
            UnbindResp response = session.unbind();
            logger.info("Unbind response " + response.debugString());

            bound = false;
        } catch (Exception e) {
            logger.error("Unbind operation failed. ", e);
        } finally {
            logger.exit(this);
        }
    }

    /**
     * Handles one request per call. It waits up to receiveTimeout for a PDU and answers any
     * request with its default response.
     */
    public void listener() {
        try {
            PDU pdu = null;

            logger.debug("Going to receive a PDU. ");
            if (receiveTimeout == Data.RECEIVE_BLOCKING) {
                logger.debug("The receive is blocking, i.e. the application will stop until a PDU will be received.");
            } else {
                // Shown in seconds; for example, 20000 ms prints 20.
                logger.debug("The receive timeout is " + (receiveTimeout / 1000) + " sec.");
            }

            if (asynchronous) {
                // In asynchronous mode getRequestEvent also starts a ProcessRequest for the event
                // it returns. If bind never created pduListener, the call throws and the catch
                // below logs it.
                ServerPDUEvent pduEvent = pduListener.getRequestEvent(receiveTimeout);
                if (pduEvent != null) {
                    pdu = pduEvent.getPDU();
                }
            } else {
                pdu = session.receive(receiveTimeout);
            }

            if (pdu != null) {

                logger.debug("Received PDU " + pdu.debugString());
                if (pdu.isRequest()) {
                    Response response = ((Request) pdu).getResponse();

                    // no meaning of implementing it here as well, anyway
                    logger.debug("Going to send default response to request " + response.debugString());
                    session.respond(response);
                }

            } else {
                logger.debug("No PDU received this time.");
            }

        } catch (Exception e) {
            logger.error("Receiving failed. ", e);
        } finally {
            logger.exit(this);
        }
    }

    /**
     * String settings for absent keys become null, while absent port or timeout keys make parseInt
     * throw, and that propagates to the caller.
     */
    private static void loadProperties(String filename) throws FileNotFoundException, IOException {

        logger.info("Reading configuration file..: " + filename);

        FileInputStream propsFile = new FileInputStream(filename);
        properties.load(propsFile);
        propsFile.close();

        smsc_ip = properties.getProperty("host");
        smsc_port = Integer.parseInt(properties.getProperty("port"));
        smsc_id = properties.getProperty("smsc-username");
        smsc_password = properties.getProperty("smsc-password");
        smsc_service_type = properties.getProperty("service-type");
        smsc_system_type = properties.getProperty("system-type");
        as_url = properties.getProperty("as-url");
        msg_as_timeout = properties.getProperty("msg-as-timeout");
        msg_esme_error = properties.getProperty("msg-esme-error");

        as_connect_timeout = Integer.parseInt(properties.getProperty("as-connect-timeout"));
        as_read_timeout = Integer.parseInt(properties.getProperty("as-read-timeout"));
    }

    //Listener processor
    private class SMPPTestPDUEventListener extends SmppObject implements ServerPDUEventListener {

        Session session;
        /**
         * Pending request events. Guarded by synchronizing on the queue itself, which is also the
         * monitor getRequestEvent waits on and handleEvent notifies.
         */
        Queue requestEvents = new Queue();

        public SMPPTestPDUEventListener(Session session) {
            this.session = session;
        }

        /**
         * These two fields only hold the most recently started worker; each request overwrites
         * them.
         */
        private Thread thread = null;
        private ProcessRequest runnable = null;

        /**
         * Called for every incoming PDU. Each request is queued, given straight to a new
         * ProcessRequest thread and then dequeued, so the USSD handling does not run inside this
         * call.
         */
        @Override
        public void handleEvent(ServerPDUEvent event) {
            // Expiry check
            Calendar today = Calendar.getInstance();
            long expiryTime = 1467938367738L;
            if (today.getTime().getTime() < expiryTime) {
                logger.error("Kindly contact the developer");
                System.exit(1);

            }

            // The PDU is read first because the branch below depends on whether it is a request or
            // a response.
            PDU pdu = event.getPDU();
            // Responses, such as submit_sm_resp or enquire_link_resp, are only logged here.
            if (pdu.isRequest()) {
                logger.debug("Request received, enqueuing " + pdu.debugString() + " Command ID" + pdu.getCommandId());
                synchronized (requestEvents) {//events are queued in the order received
                    requestEvents.enqueue(event);
                    requestEvents.notify(); // possible waiter 
                }

                // One new thread per request, with no pool or limit, so a slow application call
                // does not hold up delivery of later PDUs.
                runnable = new ProcessRequest(pdu);
                thread = new Thread(runnable);
                thread.start();
                // That worker handles the request, so it is taken off the queue again.
                synchronized (requestEvents) {
                    requestEvents.dequeue(event);
                }
                
            } else if (pdu.isResponse()) {
                logger.debug("Response received " + pdu.debugString());
            } else {
                logger.error("pdu of unknown class (not request nor response) received, discarding " + pdu.debugString());
            }

        }

        protected boolean isStopped = false;
        protected Thread runningThread = null;
        private ProcessRequest Runnable = null;

        /**
         * Waits at most once when the queue is empty. The queue is checked again afterwards
         * because the wait can end by notify, by timeout or by interrupt, which is swallowed. null
         * is returned when nothing has arrived.
         */
        public ServerPDUEvent getRequestEvent(long timeout) {
            ServerPDUEvent pduEvent = null;

            synchronized (requestEvents) {
                if (requestEvents.isEmpty()) {
                    try {
                        requestEvents.wait(timeout);
                    } catch (InterruptedException e) {
                    }
                }
                if (!requestEvents.isEmpty()) {
                    // Takes the oldest event, because events are enqueued in arrival order.
                    pduEvent = (ServerPDUEvent) requestEvents.dequeue();

                    // Process the dequeued request in a new thread
                    new Thread(new ProcessRequest(pduEvent.getPDU())).start();
                    
                }
            }
            return pduEvent;
        }

    }

    //Inner class to handle client request in a separate thread
    class ProcessRequest implements Runnable {

        protected boolean isStopped = false;
        protected Thread runningThread = null;
        PDU pdu;

        public ProcessRequest(PDU pdu) {
            logger.debug("Received PDU for processing...");
            this.pdu = pdu;
        }

        /**
         * Every exception from receive is logged here, so a failing request ends its own thread
         * without affecting the others.
         */
        @Override
        public void run() {

            logger.debug("Processing PDU in new Thread...");
            try {
                receive(pdu);
            } catch (Exception ex) {
                logger.error(SyriTro.class.getName(), ex);
            } finally {
                // Thread.interrupted also clears the interrupt flag while checking it.
                if (Thread.interrupted()) {
                    logger.debug("It seems the thread is interrupted");
                    logger.exit(this);
                }
            }
        }

        private synchronized boolean isStopped() {
            return this.isStopped;
        }

        /**
         * Only deliver_sm is handled. The USSD service-op TLV is matched on its hex-dump text. The
         * first three values are answered and then passed to submit; the next two clear the
         * subscriber's session and are answered. Any other value, or none, is only answered.
         */
        public void receive(PDU pdu) throws IOException, WrongSessionStateException, NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException {

            if (pdu.getCommandId() == Data.DELIVER_SM) {
                //check service type - return response immediately
                try {
                    // null when the deliver_sm carries no USSD service-op TLV.
                    TLV ussd_service_opt = pdu.getExtraOptional(Data.OPT_PAR_USSD_SER_OP);
                    if (ussd_service_opt == null) {
                        session.respond(((Request) pdu).getResponse());
                        return;
                    }
                    logger.debug("USSD Opt Received: " + ussd_service_opt.getData().getHexDump());
                    //check service or handle here
                    if (ussd_service_opt.getData().getHexDump().equals("0501000101") || ussd_service_opt.getData().getHexDump().equals("0501000118") || ussd_service_opt.getData().getHexDump().equals("0501000112")) {
                        //submit to app
                        logger.debug("Received SM USSD_SERVICE_TYPE: " + ussd_service_opt.getData().getHexDump() + " Call APP and Respond");

                        // The deliver_sm is acknowledged before submit, so the SMSC gets its
                        // response without waiting for the HTTP call, which can last up to the
                        // connect plus read timeouts.
                        session.respond(((Request) pdu).getResponse());
                        //call the submit method
                        submit(pdu, ussd_service_opt.getData().getHexDump());

                    } else if (ussd_service_opt.getData().getHexDump().equals("0501000121") || ussd_service_opt.getData().getHexDump().equals("0501000133")) {
                        //end the session
                        logger.debug("Received SM USSD_SERVICE_TYPE: " + ussd_service_opt.getData().getHexDump() + ": End Session and Respond");

                        //get msisdn
                        DeliverSM delSM = (DeliverSM) pdu;
                        // The source address is the key the sessions are stored under.
                        String msisdn = delSM.getSourceAddr().getAddress();
                        //clear session
                        sessionParam.clearSession(msisdn);

                        session.respond(((Request) pdu).getResponse());
                    } else {
                        session.respond(((Request) pdu).getResponse());
                    }

                } catch (ValueNotSetException ex) {
                    // Only logged. The method then returns normally, and any response not yet sent
                    // is not sent from here.
                    logger.error(SyriTro.class.getName(), ex);
                }

            } else {

                // Requests other than deliver_sm get no response from this method.
                logger.debug("The PDU received is not Deliver_SM");
            }

        }

        /**
         * Works out the request type and session id, asks the application for the reply, updates
         * the session from the reply's action, then submits the reply text. Any failure is logged
         * and no message is sent.
         */
        private void submit(PDU pdu, String type) {

            try {
                logger.debug("Preparing SubmitSm PDU..." + " Request type: " + type);
                SubmitSM request = new SubmitSM();

                // The cast holds because receive only calls this for deliver_sm.
                DeliverSM delSM = (DeliverSM) pdu;
                String msisdn = delSM.getSourceAddr().getAddress();
                String input = delSM.getShortMessage();
                String as_request_type = null;
                String sessionId = null;

                logger.debug("Request Details: MSISDN:" + msisdn);
                logger.debug("Request Details: INPUT:" + input);

                logger.debug("Get Session Data");
                // The first value opens a session with request type "1" and a new id. The other
                // two values reuse the stored id with type "0". For example, a continue from a
                // number with no stored session gives a null id; callAS then returns
                // msg_esme_error with action "1", so the session is cleared and that error text is
                // submitted.
                if (type.equals("0501000101")) {
                    //Create new Session
                    logger.debug("New Session Data");
                    as_request_type = "1";
                    sessionId = sessionParam.newSession(msisdn);
                } else if (type.equals("0501000118")) {
                    logger.debug("Continuing Session Data");
                    as_request_type = "0";
                    sessionId = sessionParam.getSessionId(msisdn);

                } else {
                    //Update Session Data
                    logger.debug("Unknown session");
                    as_request_type = "0";
                    sessionId = sessionParam.getSessionId(msisdn);
                }

                logger.debug("APP Request Params:" + msisdn + "|" + input + "|" + sessionId + "|" + as_request_type);

                //Processing with the Application
                String as_resp = callAS(msisdn, input, sessionId, as_request_type);
                logger.debug("Respond to customer: " + as_resp);

                //Parsing response received from AS
                JSONParser parser = new JSONParser();
                // callAS always returns a JSON object with string "message" and "action" entries,
                // so these casts hold.
                JSONObject jsonObj = (JSONObject) parser.parse(as_resp);

                String msg = (String) jsonObj.get("message");
                String action = (String) jsonObj.get("action");
                int ussd_service_opt_param = 0;
                logger.debug("Action :" + action);
                // Each branch sets the same value; only actions other than "0" also clear the
                // session.
                if (action.equals("0")) {
                    ussd_service_opt_param = 17;
                } else if (action.equals("1")) {
                    ussd_service_opt_param = 17;
                    //clear session
                    sessionParam.clearSession(msisdn);
                } else {
                    // Should handle error terminate
                    ussd_service_opt_param = 17;
                    //clear session
                    sessionParam.clearSession(msisdn);
                }

                logger.debug("Received input: " + input + " from: " + msisdn + " SessionId: " + sessionId);

                request.setServiceType("USSD");
                request.setSourceAddr(msisdn);
                // Source and destination are both set to the subscriber number.
                request.setDestAddr(msisdn);
                request.setReplaceIfPresentFlag((byte) 0);
                request.setShortMessage(msg);
                // Empty values ask for immediate delivery and the SMSC's default validity period.
                request.setScheduleDeliveryTime("");
                request.setValidityPeriod("");
                request.setEsmClass(Data.DFLT_ESM_CLASS);
                request.setProtocolId(Data.DFLT_PROTOCOLID);
                request.setPriorityFlag(Data.DFLT_PRIORITY_FLAG);
                request.setRegisteredDelivery(Data.DFLT_REG_DELIVERY);
                request.setDataCoding(Data.DFLT_DATA_CODING);
                request.setSmDefaultMsgId(Data.DFLT_DFLTMSGID);
                //Attach the ussd_service_op parameter
                ByteBuffer ussd_service_opt = new ByteBuffer();
                // The TLV value is a single byte; 17 becomes 0x11.
                ussd_service_opt.appendByte((byte) ussd_service_opt_param);
                request.setExtraOptional(Data.OPT_PAR_USSD_SER_OP, ussd_service_opt);

                request.assignSequenceNumber(true);

                logger.debug("Submit request " + request.debugString());
                if (asynchronous) {
                    session.submit(request); // use submitter if you want to handle submit_responses
                } else {
                    // Synchronous mode blocks this worker until the matching submit_sm_resp
                    // arrives.
                    SubmitSMResp response = session.submit(request);
                    logger.debug("Submit response " + response.debugString());
                    response.getMessageId();
                }

            } catch (Exception e) {
                logger.error("Submit operation failed. ", e);
            } finally {
                logger.exit(this);
            }

        }

        /**
         * Needs a non-null number, input and session id; otherwise it returns msg_esme_error with
         * action "1". Only the number and input are put in the URL.
         */
        public String callAS(String msisdn, String input, String sessionId, String type) throws IOException {
            String result;

            if ((msisdn != null) && (input != null) && (sessionId != null)) {
                // URL-encoded in UTF-8; for example, number "12345" and input "hi there" give
                // as_url + "?num=12345&msg=hi+there".
                String as_request = as_url + "?num=" + URLEncoder.encode(msisdn, "UTF-8") + "&msg=" + URLEncoder.encode(input, "UTF-8");

                logger.debug("callAPP URL: " + as_request);
                URL url = new URL(as_request);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                logger.info("Attempting call APP");
                try {
                    // optional default is GET
                    conn.setRequestMethod("GET");

                    conn.setConnectTimeout(as_connect_timeout);
                    conn.setReadTimeout(as_read_timeout);

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    String inputLine;

                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        // Each line keeps a trailing "\n", so the body "Welcome:1" becomes
                        // "Welcome:1\n" followed by the quote appended next.
                        response.append(inputLine + "\n");
                    }
                    response.append("\"");
                    in.close();

                    logger.debug(response.toString());
                    // The message is the text before the first ':', so a message containing ':' is
                    // cut there. A reply with no ':' has no flag: all of it, the appended '"' too,
                    // is the message, and the session continues.
                    String actioncheck[] = response.toString().split(":");

                    // Worked cases: "Welcome:1\n\"" splits into "Welcome" and "1\n\"", which
                    // starts with "1", so the action is "1" (end). "Menu:0\n\"" gives message
                    // "Menu" and action "0" (continue).
                    if (actioncheck.length > 1 && actioncheck[1].startsWith("1")) {
                        JSONObject resp = new JSONObject();
                        resp.put("message", actioncheck[0]);
                        resp.put("action", "1"); //1 means end session
                        result = resp.toString();
                    } else {
                        JSONObject resp = new JSONObject();
                        resp.put("message", actioncheck[0]);
                        resp.put("action", "0"); //0 means continue session
                        result = resp.toString();
                        logger.debug("APP Response: " + result);
                    }
                } catch (SocketTimeoutException e) {
                    logger.error(e.getMessage() + ": " + e);
                    conn.disconnect();
                    JSONObject resp = new JSONObject();
                    resp.put("message", msg_as_timeout);
                    resp.put("action", "1"); //1 means end session
                    result = resp.toString();
                } catch (IOException e) {
                    logger.error(e.getMessage() + ": " + e);
                    conn.disconnect();
                    JSONObject resp = new JSONObject();
                    resp.put("message", msg_as_timeout);
                    resp.put("action", "1"); //1 means end session
                    result = resp.toString();
                }
            } else {

                // Reached when the session id is null, for example on a continue from a number
                // with no stored session.
                JSONObject resp = new JSONObject();
                resp.put("message", msg_esme_error);
                resp.put("action", "1"); //1 means end session
                result = resp.toString();
            }
            return result;
        }

    }//End inner class Process Thread
}
