package com.bradania.android.sdk.Room;

import android.content.Context;

import dao.CounterDao;
import dao.MlsDataDao;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {BackupData.class, MLSData.class}, version = 4, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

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

        return Room
                .databaseBuilder(appContext, AppDatabase.class, "BradaNiaSDK_DB")
                .fallbackToDestructiveMigration()
                .enableMultiInstanceInvalidation()
                .allowMainThreadQueries()
                .build();
    }

    public abstract CounterDao backupDataDao();

    public abstract MlsDataDao mlsDataDao();
}
