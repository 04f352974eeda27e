package com.bradania.android.sdk.Public;

import java.util.List;

/**
 * A VoIP call test: what was asked (calls, call length, timeouts, codec), how many calls were set
 * up and completed, and each call's result.
 */
public class VoIPCallTaskResult {

    private int taskCallAttemptCount;
    private long taskCallDuration;
    private long taskRtpTimeout;
    private long taskSipTimeout;
    private PayloadType taskPayloadType;
    private int callSetupSuccessCount;
    private int callCompletionSuccessCount;
    private List<VoIPCallResult> callResultList;

    public void setTaskCallAttemptCount(int taskCallAttemptCount) {
        this.taskCallAttemptCount = taskCallAttemptCount;
    }

    public void setTaskCallDuration(long taskCallDuration) {
        this.taskCallDuration = taskCallDuration;
    }

    public void setTaskRtpTimeout(long taskRtpTimeout) {
        this.taskRtpTimeout = taskRtpTimeout;
    }

    public void setTaskSipTimeout(long taskSipTimeout) {
        this.taskSipTimeout = taskSipTimeout;
    }

    public void setTaskPayloadType(PayloadType taskPayloadType) {
        this.taskPayloadType = taskPayloadType;
    }

    public void setCallSetupSuccessCount(int callSetupSuccessCount) {
        this.callSetupSuccessCount = callSetupSuccessCount;
    }

    public void setCallCompletionSuccessCount(int callCompletionSuccessCount) {
        this.callCompletionSuccessCount = callCompletionSuccessCount;
    }

    public void setCallResultList(List<VoIPCallResult> callResultList) {
        this.callResultList = callResultList;
    }
}
