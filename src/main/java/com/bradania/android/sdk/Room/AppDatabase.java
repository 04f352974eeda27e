package com.bradania.android.sdk.Room;

import android.content.Context;

import dao.CounterDao;
import dao.MlsDataDao;

import ipc.invalidation.j0_2;
import ipc.invalidation.k0_2;

public abstract class AppDatabase extends k0_2 {

    /**
     * volatile makes a built instance visible to other threads. The second null check under the
     * lock stops two builds.
     */
    private static volatile AppDatabase instance = null;

    /**
     * Only the first call's context is used. Later calls return the same instance and ignore their
     * argument.
     */
    public static AppDatabase getInstance(Context context) {

        if (instance == null) {

            synchronized (AppDatabase.class) {

                if (instance == null) {
                    instance = buildDatabase(context);
                }
            }
        }

        return instance;
    }

    private static AppDatabase buildDatabase(final Context appContext) {

        return (AppDatabase) j0_2
                .a(appContext, AppDatabase.class, "BradaNiaSDK_DB")
                .f()
                .e()
                .c()
                .d();
    }

    public abstract CounterDao backupDataDao();

    public abstract MlsDataDao mlsDataDao();
}
