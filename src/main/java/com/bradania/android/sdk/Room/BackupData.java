package com.bradania.android.sdk.Room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One pending upload or stored counter: type names the log ("logA", "logC", "logPassive", ...),
 * data holds its body.
 */
@Entity
public class BackupData {

    @PrimaryKey(autoGenerate = true)
    public long id;

    public long timestamp;

    public String type;

    public String data;
}
