package dao;

import androidx.room.Dao;
import androidx.room.Insert;

import com.bradania.android.sdk.Room.ResultEntity;

@Dao
public interface ResultDao {

    @Insert
    void insert(ResultEntity... results);
}
