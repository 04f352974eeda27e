package tiling.cache;

import app.baro.BaroBias;

import java.util.List;
import java.util.Set;

import tiling.cache.TileInfo.RadioType;

/**
 * Methods to be called upon completion of a tiling request.
 */
public interface TilingCallback {
    /**
     * Called if there is a {@code MaxRQSize} size limit provided in bytes.
     */
    void onMaxRqSize(int maxByteCount);

    /**
     * Called if no valid {@code MaxRQSize} size limit is provided.
     */
    void onMaxRqSizeMissing();

    /**
     * Called with the tiles parsed from a successful response.
     */
    void onTilesReceived(List<TileInfo> fullOnly,
                         List<TileInfo> partialsOnly,
                         boolean replace,
                         List<TileInfo> cellularReceived,
                         BaroBias baroBias,
                         Set<RadioType> radioTypes);

    /**
     * Process the errors.
     */
    void onError(int statusCode, String reason);
}
