package com.bradania.android.sdk.Workers;

import speedtest.akamai.AkamaiTest;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Public.EDebug;

import com.google.common.util.concurrent.ListenableFuture;

import app.util.NotificationUtils;

import androidx.work.ForegroundInfo;

public class AkamaiWorker extends Worker {

    /**
     * Set by the finish callback; doWork polls them.
     */
    private boolean error = false, success = false;

    public AkamaiWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Copies only keys that are present. For ints, -1 means absent, so a real -1 is dropped.
     * Missing booleans default to true.
     */
    private Bundle toBundle(Data data) {
        Bundle bundle = new Bundle();
        if (data.getString("protocol") != null) bundle.putString("protocol", data.getString("protocol"));
        if (data.getString("host") != null) bundle.putString("host", data.getString("host"));
        if (data.getInt("sleep", -1) != -1) bundle.putInt("sleep", data.getInt("sleep", -1));
        if (data.getInt("testDuration", -1) != -1) bundle.putInt("testDuration", data.getInt("testDuration", -1));
        if (data.getInt("port", -1) != -1) bundle.putInt("port", data.getInt("port", -1));
        bundle.putBoolean("tcpNoDelay", data.getBoolean("tcpNoDelay", true));
        if (data.getString("city") != null) bundle.putString("city", data.getString("city"));
        bundle.putBoolean("routerPing", data.getBoolean("routerPing", true));
        if (data.getInt("pingCount", -1) != -1) bundle.putInt("pingCount", data.getInt("pingCount", -1));
        if (data.getInt("pingTimeout", -1) != -1) bundle.putInt("pingTimeout", data.getInt("pingTimeout", -1));
        if (data.getInt("pingDeadline", -1) != -1) bundle.putInt("pingDeadline", data.getInt("pingDeadline", -1));
        if (data.getInt("pingSleep", -1) != -1) bundle.putInt("pingSleep", data.getInt("pingSleep", -1));
        return bundle;
    }


    private Object resolveCompleter(CallbackToFutureAdapter.Completer<ForegroundInfo> completer) {
        // Foreground notification id 101. The returned string only labels the future.
        completer.set(new ForegroundInfo(101, NotificationUtils.createNotification(getApplicationContext())));
        return "Completer";
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        return CallbackToFutureAdapter.getFuture(this::resolveCompleter);
    }

    @NonNull
    @Override
    public Result doWork() {
        EDebug.log("AkamaiWorker::onStartJob()");

        Bundle bundle = toBundle(getInputData());
        AkamaiTest akamai = new AkamaiTest(new AkamaiTest.FinishListener() {
            @Override
            public void onFinished(boolean isError) {
                EDebug.log("AkamaiWorker::Exit callback fired | isError = " + isError);
                error = isError;
                success = !isError;
            }
        });
        akamai.start3(getApplicationContext(), bundle);

        // Busy-polls for up to 600,000 ms (10 min) until the callback sets a flag. Hitting the
        // limit returns failure.
        long t = System.currentTimeMillis();
        while ((System.currentTimeMillis() - t) < (600000) && !error && !success) ;
        // True when less than 300,000 ms passed; it is only logged.
        boolean timeout = (System.currentTimeMillis() - t) < (1000 * 60 * 5);
        EDebug.log("AkamaiWorker: FINISHED! isSuccess: " + success + " | isError: " + error + " | timeout: " + timeout);
        return success ? Result.success() : Result.failure();
    }


}
