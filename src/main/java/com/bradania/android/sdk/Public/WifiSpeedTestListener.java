package com.bradania.android.sdk.Public;

/** Callbacks of a Wi-Fi download speed test; speeds in bits per second. */
public interface WifiSpeedTestListener {

    void onTestStarted();

    void onTestWarning(WifiSpeedTestError error);

    void onTestFinished(WifiSpeedTestResult result);

    void onTestFatalError(WifiSpeedTestError error);

    void onTestInterrupted(WifiSpeedTestError error);

    void onTestProgress(int percent, double instantBitsSec, double avgBitsSec);

    void onPingStarted();

    void onPingFinished(int ms);
}
