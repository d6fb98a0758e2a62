/*
 * Keeps one session id per subscriber number in a Hashtable, so request threads share one
 * synchronized map. Starting a new session for a number replaces its earlier id.
 */
package syritro;

import java.util.Hashtable;
import java.util.Map;

import jenkinshash.JenkinsHash;

public class SessionParams {

    //Uses an hastable dataset to keep sessions
    Map session_data = null;

    public SessionParams() {
        session_data = new Hashtable();
    }

    public String newSession(String msisdn) {
        JenkinsHash hash = new JenkinsHash();
        // The id is the decimal text of a fresh hash object's hashCode.
        String sessionId = Integer.toString(hash.hashCode());

        //Add new session to the table
        session_data.put(msisdn, sessionId);

        return sessionId;
    }

    public String getSessionId(String msisdn) {
        return (String) session_data.get(msisdn);
    }

    public void clearSession(String msisdn) {
        session_data.remove(msisdn);
    }

    public boolean sessionExists(String msisdn) {
        return session_data.containsKey(msisdn);
    }

}
