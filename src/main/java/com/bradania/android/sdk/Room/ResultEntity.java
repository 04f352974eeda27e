package com.bradania.android.sdk.Room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A result that could not be uploaded: type names it ("wifiCare"), data holds the request JSON.
 */
@Entity
public class ResultEntity {

    @PrimaryKey(autoGenerate = true)
    public long id;

    public long timestamp;

    public String type;

    public String data;
}
