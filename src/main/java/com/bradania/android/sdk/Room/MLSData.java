package com.bradania.android.sdk.Room;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A location looked up for one Wi-Fi BSSID, kept as its JSON.
 */
@Entity
public class MLSData {

    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "key")
    public String bssid = "";

    @ColumnInfo(name = "loc")
    public String locationJson;
}
