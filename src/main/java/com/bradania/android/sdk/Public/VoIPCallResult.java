package com.bradania.android.sdk.Public;

/**
 * One call of a VoIP call test: its state, the SIP setup time (ms, INVITE to Ringing), the QoS of
 * the stream it received (download) and of the one the server received (upload), and the errors met.
 */
public class VoIPCallResult {

    public enum VoIPCallResultState {
        OK,
        ERROR,
        TIMEOUT
    }

    private int id;
    private VoIPCallResultState resultState;
    private long callSetupTime;
    private RtpResult downloadRtpResult;
    private RtpResult uploadRtpResult;
    private String errorMessages = "";

    public void setId(int id) {
        this.id = id;
    }

    public void setResultState(VoIPCallResultState resultState) {
        this.resultState = resultState;
    }

    public void setCallSetupTime(long callSetupTime) {
        this.callSetupTime = callSetupTime;
    }

    public void setDownloadRtpResult(RtpResult downloadRtpResult) {
        this.downloadRtpResult = downloadRtpResult;
    }

    public void setUploadRtpResult(RtpResult uploadRtpResult) {
        this.uploadRtpResult = uploadRtpResult;
    }

    public void appendErrorMessages(String message) {
        errorMessages += message;
    }
}
