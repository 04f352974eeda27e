package dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.bradania.android.sdk.Room.MLSData;

@Dao
public interface MlsDataDao {

    @Query("SELECT * FROM MLSData WHERE `key` = :bssid")
    MLSData findByBssid(String bssid);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(MLSData data);
}
