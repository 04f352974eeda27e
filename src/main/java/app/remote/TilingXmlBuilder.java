/*
 * Builds TilingRQ request XML from an IndexedSnapshotCache plus recent scans, and parses the tile
 * list out of the response document. The request header carries size limits and one include flag
 * per radio type, then the optional settings that are non-null. The body adds access points, cell
 * towers, GPS locations, barometric readings and bias, each section left out when it is empty.
 * Parsing uses tileTagName and countAttributeName, the same names used to build requests, to find
 * tile elements and their count attributes.
 */
package app.remote;

import cell.CellMeasurement;
import app.baro.BaroBias;
import app.scan2.ScanSet;
import app.wifi.NetworkScanResult;
import build.BuildConfig;
import app.time.Timestamp;
import tiling.cache.IndexedSnapshotCache;
import tiling.cache.TileInfo;
import tiling.cache.TileInfo.RadioType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class TilingXmlBuilder extends LocationXmlWriter {

  /**
   * Only a capacity hint for the StringBuilders: a null cache gives 0, otherwise the per-kind
   * buffer sizes for the cached keys are summed.
   */
  public static int estimateSize(IndexedSnapshotCache cache, boolean isUserTile) {
    if (cache == null) {
      return 0;
    } else {
      return accessPointBufferSizeForCount(cache.countWifiKeys(), isUserTile)
          + towerBufferSize(cache.countCellKeys())
          + gpsBufferSize(cache.countGpsKeys());
    }}

  /**
   * A missing or non-numeric version, or a missing url element with text, throws. An empty size
   * becomes 0 and a missing count attribute becomes null. With no base-url on the root, the tile
   * is created as is, otherwise createTrimmed receives the base URL.
   */
  private static TileInfo parseTile(Element element, String baseUrl,
      TileInfo.RadioType radioType, boolean isUserTile) {
    // reads id, version, size, the count attribute of the radio type and the <url> of a tile element
    final String tileId = element.getAttribute("id");
    final int version = Integer.valueOf(element.getAttribute("version"));
    final String tileSizeStr = element.getAttribute("size");
    final String urlEl = element.getElementsByTagName("url")
        .item(0).getChildNodes().item(0).getNodeValue();
    final String url = "/tiling" + urlEl;
    final long tileSize = tileSizeStr.length() > 0 ? Long.valueOf(tileSizeStr) : 0;
    final String observedAttr = element.getAttribute(countAttributeName(radioType));
    final Integer observed = observedAttr.isEmpty()
        ? null
        : Integer.valueOf(observedAttr);
    return (baseUrl.length() == 0)
        ? TileInfo.create(tileId, version, tileSize, radioType, isUserTile, url, observed)
        : TileInfo.createTrimmed(tileId, version, tileSize, radioType, isUserTile, baseUrl, url, observed);
  }

  /**
   * Cached and recent access points are merged into a new HashSet, so duplicates collapse by
   * NetworkScanResult equality and the cache's own set is not modified.
   */
  private static String buildAccessPoints(IndexedSnapshotCache cache,
      long timeMs, ScanSet scans, boolean isUserTile) {
    final List<NetworkScanResult> recentScans = scans.getWifis();
    if ((cache.countWifiKeys() + recentScans.size()) <= 0) {
      return ""; // no access points at all...

    } else {
      Set<NetworkScanResult> accessPointSet
          = cache.getWifiKeys();
      if (!recentScans.isEmpty()) {
        // combine cached and new scanned-results
        final HashSet<NetworkScanResult> combinedSet = new HashSet<>(accessPointSet);
        combinedSet.addAll(recentScans);
        accessPointSet = combinedSet;
      }
      // construct XML (excluding needless whitespace)
      final StringBuilder sb = new StringBuilder(
          accessPointListBufferSize(accessPointSet, isUserTile));
      sb.append("<access-points>");
      sb.append(accessPointsXml(accessPointSet, timeMs, isUserTile));
      sb.append("</access-points>");
      return sb.toString();
    }}

  /**
   * Merges towers the same way as access points; if cellTowersXml yields nothing, the whole
   * cell-towers section is left out.
   */
  private static String buildCellTowers(IndexedSnapshotCache cache,
      long timeMs, Timestamp timeDiff, ScanSet scans) {
    final List<CellMeasurement> recentScans = scans.getCells();
    if ((cache.countCellKeys() + recentScans.size()) <= 0) {
      return ""; // no cell towers at all...

    } else {
      Set<CellMeasurement> towerSet
          = cache.getCellKeys();
      if (!recentScans.isEmpty()) {
        // combine cached and new scanned-results
        final HashSet<CellMeasurement> combinedSet = new HashSet<>(towerSet);
        combinedSet.addAll(recentScans);
        towerSet = combinedSet;
      }
      // construct XML (excluding needless whitespace)
      final String partialXml = cellTowersXml(towerSet, timeMs, timeDiff);
      if (partialXml.isEmpty()) {
        return ""; // no cell towers...
      } else {
        final StringBuilder sb = new StringBuilder(partialXml.length() + 32);
        sb.append("<cell-towers>");
        sb.append(partialXml);
        sb.append("</cell-towers>");
        return sb.toString();
      }}}

  /**
   * includedTypes must not be empty unless it is already an EnumSet, since EnumSet.copyOf cannot
   * infer the enum type from an empty plain collection.
   */
  public static String buildTilingRequest(IndexedSnapshotCache cache,
      ScanSet scans, BaroBias baroBias,
      Long timeMs, long wifiBandwidth, long rwtBandwidth,
      Set<RadioType> includedTypes, Boolean includeUnobservedTypes,
      boolean isUserTile, Boolean snapToMain,
      Integer tileLevel, Integer neighborDepth) {
    final StringBuilder sb = new StringBuilder(estimateSize(cache, isUserTile) + 512);
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    // header: maximum sizes, which location types and optional request settings

    sb.append("<TilingRQ xmlns=\"http://wps.example/wps/2005\"");
    sb.append(" maxSize=\"");
    sb.append(wifiBandwidth);
    sb.append("\"");
    sb.append(" maxCellSize=\"");
    sb.append(rwtBandwidth);
    sb.append("\"");
    sb.append(" profiling=\"");
    sb.append(BuildConfig.PROFILING);
    sb.append("\"");
    // Every RadioType gets an explicit flag: true for the included ones, then false for the rest,
    // which are found by removing the included types from the full set.
    for (RadioType type : includedTypes) {
      sb.append(" include-" + type + "=\"true\"");
    }
    final EnumSet<RadioType> allTypes = EnumSet.allOf(RadioType.class);
    allTypes.removeAll(EnumSet.copyOf(includedTypes));
    for (RadioType type : allTypes) {
      sb.append(" include-" + type + "=\"false\"");
    }
    if (includeUnobservedTypes != null) {
      sb.append(" include-unobserved-types=\"");
      sb.append(includeUnobservedTypes);
      sb.append("\"");
    }
    if (timeMs != null) {
      sb.append(" rqtime=\"");
      // The request time is sent in whole seconds, so 1500 ms becomes 1.
      sb.append(timeMs / 1000);
      sb.append("\"");
    }

    if (snapToMain != null) {
        sb.append(" snap-to-main=\"");
        sb.append(snapToMain);
        sb.append("\"");
    }

    if (tileLevel != null) {
        sb.append(" tile-level=\"");
        sb.append(tileLevel);
        sb.append("\"");
    }

    if (neighborDepth != null) {
        sb.append(" neighbor-depth=\"");
        sb.append(neighborDepth);
        sb.append("\"");
    }

    // body: access-points, cell-towers, GPS locations, barometric readings and bias
    final long now = System.currentTimeMillis();
    final long effectiveTime = (timeMs != null) ? timeMs : now;
    final Timestamp timeDiff = Timestamp.ago(now - effectiveTime);
    sb.append(">");
    sb.append(buildBody(cache, scans, baroBias, isUserTile, effectiveTime, timeDiff));
    sb.append("</TilingRQ>");
    return sb.toString();
  }

  /**
   * Sections are appended in the order access points, cell towers, GPS, barometric readings, then
   * bias when non-null; each helper returns "" when it has nothing.
   */
  protected static String buildBody(IndexedSnapshotCache cache,
      ScanSet scans, BaroBias baroBias, boolean isUserTile,
      long timeMs, Timestamp timeDiff) {
    final StringBuilder sb = new StringBuilder(
        estimateSize(cache, isUserTile));
    sb.append(buildAccessPoints(cache, timeMs, scans, isUserTile));
    sb.append(buildCellTowers(cache, timeMs, timeDiff, scans));
    sb.append(buildGpsLocations(cache, timeDiff));
    sb.append(buildBarometricReadings(cache, timeDiff));
    if (baroBias != null) {
      sb.append(barometricBiasXml(baroBias, timeDiff));
    }
    return sb.toString();
  }

  private static String buildBarometricReadings(IndexedSnapshotCache cache,
                                                Timestamp timeDiff) {
    if (cache.countBaroKeys() <= 0) {
      return ""; // no barometric readings at all...
    } else {
      final String readingsXml = barometricReadingsXml(cache.getBaroKeys(), timeDiff);
      if (readingsXml.length() <= 0) {
        return ""; // no barometric readings...
      } else {
        // construct XML (excluding needless whitespace)
        final StringBuilder sb = new StringBuilder(readingsXml.length() + 32);
        sb.append("<barometric-readings>");
        sb.append(readingsXml);
        sb.append("</barometric-readings>");
        return sb.toString();
      }}}

  /**
   * Access points are counted by nap and the three cell types by ncell; any other type gets "", so
   * parseTile finds no count for it.
   */
  public static String countAttributeName(RadioType type) {
    switch (type) {
      case AP:
        return "nap";
      case GSM:
      case UMTS:
      case LTE:
        return "ncell";
      default:
        return "";
    }
  }

  /**
   * Produces "tile" for a non-user AP tile and "user-<type>-tile" for a user tile of another type,
   * using the type's string form.
   */
  public static String tileTagName(RadioType radioType, boolean isUserTile) {
    final StringBuilder sb = new StringBuilder();
    if (isUserTile) {
      sb.append("user-");
    }
    if (radioType != RadioType.AP) {
      sb.append(radioType).append('-');
    }
    sb.append("tile");
    return sb.toString();
  }

  /**
   * Tiles come out grouped by type in includedTypes' iteration order; the tag search covers the
   * whole document, and a missing base-url attribute reads as empty.
   */
  public static List<TileInfo> parseTiles(Document document,
      Set<RadioType> includedTypes, boolean isUserTile) {
    final List<TileInfo> tiles = new ArrayList<>();
    final Element docEl = document.getDocumentElement();
    if (docEl == null) {
      return tiles; // no tiles whatsoever...
    }
    final String baseUrl = docEl.getAttribute("base-url");
    for (RadioType type : includedTypes) {
      final NodeList tileElements = document.getElementsByTagName(tileTagName(type, isUserTile));
      for (int i = 0; i < tileElements.getLength(); i++) {
        final Element tileEl = (Element) tileElements.item(i);
        final TileInfo tile = parseTile(tileEl, baseUrl, type, isUserTile);
        tiles.add(tile);
      }
    }
    return tiles;
  }

  private static String buildGpsLocations(IndexedSnapshotCache cache, Timestamp timeDiff) {
    if (cache.countGpsKeys() <= 0) {
      return ""; // no GPS locations at all...
    } else {
      final String locationsXml = gpsListXml(cache.getGpsKeys(), timeDiff);
      if (locationsXml.length() <= 0) {
        return ""; // no GPS locations...
      } else {
        // construct XML (excluding needless whitespace)
        final StringBuilder sb = new StringBuilder(locationsXml.length() + 32);
        sb.append("<gps-locations>");
        sb.append(locationsXml);
        sb.append("</gps-locations>");
        return sb.toString();
      }}}

}
