/*
 * Holds one transaction result: client reference, authorisation code, response message, status
 * flag and transaction number, all read back through getters. The four-argument constructor resets
 * every field through initFields before assigning, and the five-argument one delegates to it
 * first, so trxNumber stays an empty string unless that constructor sets it.
 */
package ch.datatrans.javaclient;

public class ClientData {

    String clientRef;
    long authCode;
    String respMsg;
    boolean trxStatus;
    String trxNumber;

    public String getClientRef() {
        return clientRef;
    }

    public String getTrxNumber() {
        return trxNumber;
    }

    public long getAuthorisationCode() {
        return authCode;
    }

    public String getResponseMessage() {
        return respMsg;
    }

    public boolean getTrxStatus() {
        return trxStatus;
    }

    private final void initFields() {
        clientRef = null;
        authCode = 0L;
        respMsg = null;
        trxStatus = false;
        // An empty string rather than null, so getTrxNumber on a four-argument instance returns
        // "".
        trxNumber = "";
    }

    public ClientData(String clientRef, long authCode, String respMsg, String trxNumber, boolean trxStatus) {
        this(clientRef, authCode, respMsg, trxStatus);
        this.trxNumber = trxNumber;
    }

    public ClientData(String clientRef, long authCode, String respMsg, boolean trxStatus) {
        initFields();
        this.clientRef = clientRef;
        this.authCode = authCode;
        this.respMsg = respMsg;
        this.trxStatus = trxStatus;
    }

}
