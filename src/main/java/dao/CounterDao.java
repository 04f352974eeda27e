package dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.bradania.android.sdk.Room.BackupData;

import java.util.List;

@Dao
public interface CounterDao {

    @Insert
    void insert(BackupData... records);

    @Delete
    void delete(BackupData... records);

    @Query("DELETE FROM BackupData")
    void deleteAll();

    @Query("SELECT * FROM BackupData")
    List<BackupData> getAllRecords();


    @Query("SELECT * FROM BackupData WHERE type = :type")
    List<BackupData> getByName(String type);

    @Query("SELECT * FROM BackupData WHERE type = :type ORDER BY id DESC LIMIT 1")
    BackupData getLatestByName(String type);

    @Query("DELETE FROM BackupData WHERE type = :type")
    void deleteByName(String type);

    @Query("DELETE FROM BackupData WHERE timestamp < :time")
    void deleteOlderThan(long time);
}
