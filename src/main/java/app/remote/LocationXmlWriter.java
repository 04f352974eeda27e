/*
 * Builds location-request XML for a positioning server from a scan set plus optional extra fixes,
 * barometric readings and bias, and parses the server's DOM reply back into fixes, addresses, time
 * zones, venues and barometric settings. On the write side, buildLocationRequest and
 * buildScoreRequest both go through buildRequest, which opens the root tag, emits access points,
 * cell towers, GPS fixes and barometric data through per-item helpers, and then closes it. Each
 * list helper sizes its StringBuilder from a per-item character estimate. Every age element is
 * measured against one reference time fixed in buildRequest, and clampAge decides whether a
 * slightly negative age becomes zero or is dropped. On the read side, parseLocations walks the
 * chosen child elements and parseLocation fills each fix, drawing on the altitude, street-address,
 * time-zone and venue helpers.
 */
package app.remote;

import app.baro.BaroBias;
import app.baro.BaroReading;
import app.baro.UploadThreshold;
import build.BuildConfig;
import cell.ApKey;
import cell.CdmaTower;
import cell.CellIdentity2;
import cell.CellMeasurement;
import cell.GsmCellIdentity;
import cell.LteCellIdentity;
import cell.NrCellIdentity;
import cell.UmtsCellIdentity;
import app.config2.Address2;
import app.config2.Address3;
import app.config2.Beacon;
import app.config2.LocationFix;
import app.config2.Neighbour;
import app.config2.Route;
import app.config2.StreetAddressLookup;
import app.geo.CollectionUtils;
import app.geo.XmlUtils;
import app.scan2.ScanSet;
import app.time.Timestamp;
import app.wifi.NetworkScanResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Declared abstract with only static members, so it is never instantiated directly and serves as a
 * holder for the static builders and parsers.
 */
public abstract class LocationXmlWriter {

  /**
   * Returns null both when the lookup did not ask for time zones and when the reply has no
   * timezone element. The lookup must not be null, since its flag is read before anything else.
   * The three strings are passed on as XmlUtils returns them, so a missing name or offset reaches
   * the Route unchanged.
   */
  public static Route parseTimezone(Element rootEl, Address3 lookup) {
    if (!lookup.timeZone) return null;
    Element timezone = XmlUtils.getSingleChild(rootEl, "timezone");
    if (timezone == null) return null;
    return new Route(
        XmlUtils.getSingleChildText(timezone, "name"),
        XmlUtils.getSingleChildText(timezone, "tz-offset"),
        XmlUtils.getSingleChildText(timezone, "dst-offset"));
  }

  public static String readError(Element rootEl) {
    return XmlUtils.getSingleChildText(rootEl,
        "error");
  }

  /**
   * A floor is all or nothing: if any of name, level or conf comes back null, no Beacon is built
   * and null is returned, exactly as when the floor element is absent.
   */
  public static Beacon parseFloor(Element rootEl) {
    Element el = XmlUtils.getSingleChild(rootEl,
        "floor");
    if (el == null) return null;
    String name = XmlUtils.getSingleChildText(el,
        "name");
    Float level = XmlUtils.getChildFloat(el,
        "level");
    Float conf = XmlUtils.getChildFloat(el,
        "conf");
    return (name == null || level == null || conf == null) ? null
        : new Beacon(name, level, conf);
  }

  /**
   * Name and conf are required for a venue, while the floor is optional. The floor is looked for
   * inside the venue element, so a floor placed directly under the root is not attached here.
   */
  public static Neighbour parseVenue(Element rootEl) {
    Element el = XmlUtils.getSingleChild(rootEl,
        "venue");
    if (el == null) return null;
    String name = XmlUtils.getSingleChildText(el,
        "name");
    Float conf = XmlUtils.getChildFloat(el,
        "conf");
    return (name == null || conf == null) ? null
        : new Neighbour(name, conf, parseFloor(el));
  }

  /**
   * These sizes are capacity hints only. StringBuilder grows past them, so a low estimate costs a
   * reallocation but never changes the output. Example: 3 access points with SSIDs give 3*128 +
   * 3*45 = 519 characters; without SSIDs the estimate is 384.
   */
  protected static int accessPointBufferSizeForCount(int numWifis, boolean sendSsids) {
    return numWifis * 128 + (sendSsids ? ssidBufferSize(numWifis) : 0);
  }

  private static int ssidBufferSize(int numSsids) {
    return numSsids * 45;
  }

  protected static int accessPointListBufferSize(Collection<NetworkScanResult> wifis,
                                                 boolean sendSsids) {
    return accessPointBufferSizeForCount(wifis.size(),
        sendSsids);
  }

  protected static int towerBufferSize(int numTowers) {
    return numTowers * 128;
  }

  protected static int towerListBufferSize(Collection<CellMeasurement> cells) {
    return towerBufferSize(cells.size());
  }

  protected static int gpsBufferSize(int numFixes) {
    return numFixes * 256;
  }

  protected static int gpsListBufferSize(Collection<LocationFix> gps) {
    return gpsBufferSize(gps.size());
  }

  private static int pressureBufferSize(int numPressure) {
    return numPressure * 128;
  }

  protected static int barometricBufferSize(Collection<BaroReading> baro) {
    return pressureBufferSize(baro.size());
  }

  /**
   * Sums the estimates for the scan's access points, cells and fixes. Barometric data and the
   * extra fixes passed separately to buildRequest are not counted. Example: 3 Wi-Fi with SSIDs
   * (519), 2 cells (256) and 1 fix (256) give 1031.
   */
  protected static int scanBufferSize(ScanSet scan,
                                      boolean sendSsids) {
    return accessPointListBufferSize(scan.getWifis(),
        sendSsids) + towerListBufferSize(scan.getCells())
        + gpsListBufferSize(scan.getGps());
  }

  /**
   * Builds the XML request for the server from the scan and the optional extra fixes and readings.
   */
  static private String buildRequest(Address3 lookup, ScanSet currentScan,
                                     BaroBias baroBias,
                                     Collection<LocationFix> gps,
                                     Collection<BaroReading> baro,
                                     boolean withScore,
                                     long sdate, long queuedTime,
                                     boolean includeSsids, boolean emergency) {
    StringBuilder xml;

    // withScore only switches the root element name; the body is built the same way in both cases.
    String rootTag = withScore ? "LocationWithScoreRQ" : "LocationRQ";

    // With a null lookup the status is empty, so neither the street-address-lookup attribute nor
    // the timezone attribute is written.
    String status = (lookup != null) ? lookup.lookup.toString() : "";
    final boolean timezone = (lookup != null && lookup.timeZone);

    // Initial capacity is the status length, plus 256 characters for the header, root attributes
    // and closing tag, plus the scan estimate.
    xml = new StringBuilder(status.length() + 256 +
        scanBufferSize(
            currentScan,
            includeSsids));

    xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    xml.append("<");
    xml.append(rootTag);
    xml.append(" xmlns=\"http://provider.example/wps/2005\"");

    if(!status.isEmpty()) {
      xml.append(" street-address-lookup=\"");
      xml.append(status);
      xml.append("\"");
    }

    if(timezone)
      xml.append(" timezone-lookup=\"true\"");

    if(emergency)
      xml.append(" emergency=\"true\"");

    // The profiling attribute is written only to turn profiling off; profiling builds send no
    // attribute at all.
    if(!BuildConfig.PROFILING)
      xml.append(" profiling=\"false\"");

    long wallClockMillis = System.currentTimeMillis();

    long acquireMillis;

    // A negative sdate means no acquisition time is known. In that case rqtime is omitted and the
    // current wall clock becomes the reference, so ages are measured from now.
    if(sdate >= 0) {
      // request time in seconds, including the time spent queued
      xml.append(" rqtime=\"");
      // Example: sdate 1,700,500 ms and queuedTime 2,000 ms give rqtime 1,702,500 / 1000 = 1702
      // seconds, because integer division drops the remainder.
      xml.append((sdate + queuedTime) / 1000);
      xml.append("\"");

      // The reference is sdate truncated to whole seconds, so 1,700,500 becomes 1,700,000. It is
      // passed as the millisecond reference for Wi-Fi ages and for fallback cell ages.
      acquireMillis = (sdate / 1000) * 1000;
    } else {
      acquireMillis = wallClockMillis;
    }

    // Turns the gap between now and the reference into a Timestamp that lies that far back. Cell,
    // GPS and barometric ages are measured against it, so every element shares one reference. In
    // the negative-sdate branch the gap is zero.
    Timestamp timestamp = Timestamp.ago(wallClockMillis - acquireMillis);

    xml.append(">");

    // Element order in the body is fixed: access points, cells, the primary fix when needed, the
    // scan's fixes, extra fixes, the scan's barometric reading, extra readings, and finally the
    // bias.
    xml.append(accessPointsXml(currentScan.getWifis(),
        acquireMillis, includeSsids));

    xml.append(cellTowersXml(currentScan.getCells(), acquireMillis,
        timestamp));

    // The primary fix is written on its own only when the scan list is non-empty and its first
    // entry differs under LocationFix.ORDER. If the two match, gpsListXml writes that fix, so
    // writing it here would duplicate it. When the list is empty, the primary fix is not written.
    LocationFix gpsLocationFix = currentScan.getPrimaryGps();
    List<LocationFix> gpsLocationFixes = currentScan.getGps();

    // add the primary fix if it is not the first one of the list
    if(gpsLocationFix != null && !gpsLocationFixes.isEmpty() &&
        LocationFix.ORDER.compare(gpsLocationFixes.get(0), gpsLocationFix) != 0) {
      xml.append(gpsLocationXml(gpsLocationFix,
          timestamp));
    }

    xml.append(gpsListXml(currentScan.getGps(), timestamp));

    // Extra fixes and readings from the caller follow the scan's own, and null collections are
    // skipped.
    if(gps != null)
      xml.append(gpsListXml(gps, timestamp));

    BaroReading baroReading = currentScan.getBaro();

    if(baroReading != null)
      xml.append(barometricReadingXml(baroReading, timestamp));

    if(baro != null)
      xml.append(barometricReadingsXml(baro, timestamp));

    if(baroBias != null)
      xml.append(barometricBiasXml(baroBias, timestamp));

    // add the closing tag
    return xml.append("</").append(rootTag).append(">").toString();
  }

  /**
   * Chooses the element from the runtime type of the cell identity. Each branch writes the
   * identity fields, its signal values, timing advance and age, the channel, and finally the
   * serving flag. An identity of any other type yields null, which cellTowersXml drops.
   */
  private static String cellTowerXml(CellMeasurement measurement,
                                     long wallClockEstimate, Timestamp wallClockTimestamp) {
    StringBuilder towerXml = new StringBuilder(128);
    ApKey key = measurement.getCellIdentity();
    if(key instanceof GsmCellIdentity) {
      GsmCellIdentity gci = (GsmCellIdentity)key;
      towerXml.append("<gsm-tower>");
      // GSM and UMTS take their PLMN and area fields from appendCellIdentity. LTE and NR write
      // theirs inline because they use different getters and tags.
      appendCellIdentity(towerXml, gci);

      if(gci.hasBsic()) {
        towerXml.append("<bsic>");
        towerXml.append(gci.getBsic());
        towerXml.append("</bsic>");
      }
      // GSM sends its level as rssi from getSignalDbm. UMTS, LTE and NR use getDbm under rscp or
      // rsrp.
      towerXml.append("<rssi>");
      towerXml.append(measurement.getSignalDbm());
      towerXml.append("</rssi>");

      appendTimingAdvanceAge(towerXml, measurement,
          wallClockEstimate, wallClockTimestamp);

      if(gci.hasArfcn()) {
        towerXml.append("<arfcn>");
        towerXml.append(gci.getArfcn());
        towerXml.append("</arfcn>");
      }

      appendServing(towerXml, measurement);

      towerXml.append("</gsm-tower>");
    } else if(key instanceof UmtsCellIdentity) {
      UmtsCellIdentity uci = (UmtsCellIdentity)key;
      towerXml.append("<umts-tower>");

      appendCellIdentity(towerXml, uci);

      if(uci.hasScramblingCode()) {
        towerXml.append("<psc>");
        towerXml.append(uci.getScramblingCode());
        towerXml.append("</psc>");
      }

      towerXml.append("<rscp>");
      towerXml.append(measurement.getDbm());
      towerXml.append("</rscp>");

      // The same rssnr value is tagged ec-no for UMTS, rssnr for LTE and sinr for NR.
      if(measurement.hasRssnr()) {
        towerXml.append("<ec-no>");
        towerXml.append(measurement.getRssnr());
        towerXml.append("</ec-no>");
      }

      appendTimingAdvanceAge(towerXml, measurement,
          wallClockEstimate, wallClockTimestamp);

      if(uci.hasArfcn()) {
        towerXml.append("<uarfcn>");
        towerXml.append(uci.getArfcn());
        towerXml.append("</uarfcn>");
      }

      appendServing(towerXml, measurement);

      towerXml.append("</umts-tower>");
    } else if(key instanceof LteCellIdentity) {
      LteCellIdentity lci = (LteCellIdentity)key;
      towerXml.append("<lte-tower>");

      // tac and the cell id are nested under the PLMN check, so without a valid PLMN only pci, the
      // signal fields, age, channel and serving are sent. pci does not depend on the PLMN.
      if(lci.hasValidPlmn()) {
        towerXml.append("<mcc>");
        towerXml.append(lci.getPlmn().getMcc());
        towerXml.append("</mcc>");

        towerXml.append("<mnc>");
        towerXml.append(lci.getPlmn().getMnc());
        towerXml.append("</mnc>");

        if(lci.hasTac()) {
          towerXml.append("<tac>");
          towerXml.append(lci.getTac());
          towerXml.append("</tac>");
        }

        if(lci.hasCi()) {
          towerXml.append("<eucid>");
          towerXml.append(lci.getCi());
          towerXml.append("</eucid>");
        }
      }
      if(lci.hasPci()) {
        towerXml.append("<pci>");
        towerXml.append(lci.getPci());
        towerXml.append("</pci>");
      }

      towerXml.append("<rsrp>");
      towerXml.append(measurement.getDbm());
      towerXml.append("</rsrp>");

      if(measurement.hasRsrq()) {
        towerXml.append("<rsrq>");
        towerXml.append(measurement.getRsrq());
        towerXml.append("</rsrq>");
      }

      if(measurement.hasRssnr()) {
        towerXml.append("<rssnr>");
        towerXml.append(measurement.getRssnr());
        towerXml.append("</rssnr>");
      }

      if(measurement.hasCqi()) {
        towerXml.append("<cqi>");
        towerXml.append(measurement.getCqi());
        towerXml.append("</cqi>");
      }

      appendTimingAdvanceAge(towerXml, measurement,
          wallClockEstimate, wallClockTimestamp);

      if(lci.hasEarfcn()) {
        towerXml.append("<earfcn>");
        towerXml.append(lci.getEarfcn());
        towerXml.append("</earfcn>");
      }

      appendServing(towerXml, measurement);

      towerXml.append("</lte-tower>");
    } else if(key instanceof NrCellIdentity) {
      NrCellIdentity nci = (NrCellIdentity)key;
      towerXml.append("<nr-tower>");

      if(nci.hasValidPlmn()) {
        towerXml.append("<mcc>");
        towerXml.append(nci.getPlmn().getMcc());
        towerXml.append("</mcc>");

        towerXml.append("<mnc>");
        towerXml.append(nci.getPlmn().getMnc());
        towerXml.append("</mnc>");

        if(nci.hasTac()) {
          towerXml.append("<tac>");
          towerXml.append(nci.getTac());
          towerXml.append("</tac>");
        }

        if(nci.hasNci()) {
          towerXml.append("<nci>");
          towerXml.append(nci.getNci());
          towerXml.append("</nci>");
        }
      }
      if(nci.hasPci()) {
        towerXml.append("<pci>");
        towerXml.append(nci.getPci());
        towerXml.append("</pci>");
      }

      towerXml.append("<rsrp>");
      towerXml.append(measurement.getDbm());
      towerXml.append("</rsrp>");

      if(measurement.hasRsrq()) {
        towerXml.append("<rsrq>");
        towerXml.append(measurement.getRsrq());
        towerXml.append("</rsrq>");
      }

      if(measurement.hasRssnr()) {
        towerXml.append("<sinr>");
        towerXml.append(measurement.getRssnr());
        towerXml.append("</sinr>");
      }

      if(measurement.hasCqi()) {
        towerXml.append("<cqi>");
        towerXml.append(measurement.getCqi());
        towerXml.append("</cqi>");
      }

      // Always present for NR, written as the enum constant name in lower case.
      towerXml.append("<signal-ref-type>");
      towerXml.append(measurement.getSignal().name().toLowerCase());
      towerXml.append("</signal-ref-type>");

      appendTimingAdvanceAge(towerXml, measurement,
          wallClockEstimate, wallClockTimestamp);

      if(nci.hasNrarfcn()) {
        towerXml.append("<nrarfcn>");
        towerXml.append(nci.getNrarfcn());
        towerXml.append("</nrarfcn>");
      }

      appendServing(towerXml, measurement);

      towerXml.append("</nr-tower>");
    } else if(key instanceof CdmaTower) {
      CdmaTower cdma = (CdmaTower)key;
      towerXml.append("<cdma-tower>");

      // CDMA fields have no presence checks, so sid, nid and bsid are always written.
      towerXml.append("<sid>");
      towerXml.append(cdma.getSid());
      towerXml.append("</sid>");

      towerXml.append("<nid>");
      towerXml.append(cdma.getNid());
      towerXml.append("</nid>");

      towerXml.append("<bsid>");
      towerXml.append(cdma.getBsid());
      towerXml.append("</bsid>");

      towerXml.append("<pilot-power>");
      towerXml.append(measurement.getSignalDbm());
      towerXml.append("</pilot-power>");

      appendTimingAdvanceAge(towerXml, measurement,
          wallClockEstimate, wallClockTimestamp);

      appendServing(towerXml, measurement);

      towerXml.append("</cdma-tower>");
    } else return null;

    return towerXml.toString();
  }

  static protected String cellTowersXml(Collection<CellMeasurement> cells,
                                        long wallClockEstimate, Timestamp wallClockMillis) {
    // The assertion runs only when JVM assertions are enabled, so it never filters the input. In
    // normal runs, every measurement in the collection is processed.
    assert CollectionUtils.hasUniqueNaturalElements(
        cells);

    StringBuilder xml = new StringBuilder(towerListBufferSize(cells));

    for(CellMeasurement measurement : cells) {
      String cellXml = cellTowerXml(measurement,
          wallClockEstimate, wallClockMillis);

      if(cellXml != null) xml.append(cellXml);
    }

    return xml.toString();
  }

  /**
   * Small negative ages, down to -1000 ms, become zero. Anything more negative is returned
   * unchanged, and every caller then omits the age element. Example: -400 gives 0, while -1500
   * stays -1500 and no age is written.
   */
  private static long clampAge(long ageMillis) {
    // clamp age to zero if we have a negative number greater than -1 second
    if(ageMillis < 0 && ageMillis >= -1000) return 0;
    else return ageMillis;
  }

  private static String accessPointXml(NetworkScanResult wifi,
                                       long wallClockMillis, boolean includeSsids) {
    StringBuilder apXml = new StringBuilder(128);

    apXml.append("<access-point><mac>");
    apXml.append(wifi.getBssid().toString());
    apXml.append("</mac>");

    // The SSID is sent only when requested, non-empty and valid XML text. It is escaped before
    // insertion; otherwise the element is left out entirely.
    if(includeSsids) {
      String ssid = wifi.getSsid();

      if(ssid != null && !ssid.equals("") &&
          XmlUtils.isValidXmlText(ssid)) {
        apXml.append("<ssid>");
        apXml.append(XmlUtils.escapeXml(ssid));
        apXml.append("</ssid>");
      }
    }

    apXml.append("<signal-strength>");
    apXml.append(wifi.getPrimaryChannel());
    apXml.append("</signal-strength>");

    // The age is the reference minus the scan result's own time. buildRequest never passes a
    // negative reference, so from there an age is always attempted.
    if(wallClockMillis >= 0) {
      long ageMillis = clampAge(
          wallClockMillis - wifi.getTimeMillis());

      if(ageMillis >= 0) {
        apXml.append("<age>");
        apXml.append(ageMillis);
        apXml.append("</age>");
      }
    }

    // freq is optional, and connected is written only when true; a disconnected access point has
    // no connected element.
    if(wifi.hasCenterChannel()) {
      apXml.append("<freq>");
      apXml.append(wifi.getCenterChannel());
      apXml.append("</freq>");
    }

    if(wifi.isConnected())
      apXml.append("<connected>true</connected>");

    apXml.append("</access-point>");

    return apXml.toString();
  }

  static protected String accessPointsXml(Collection<NetworkScanResult> wifis,
                                          long wallClockMillis, boolean includeSsids) {
    assert CollectionUtils.hasUniqueNaturalElements(
        wifis);

    StringBuilder xml = new StringBuilder(accessPointListBufferSize(
        wifis, includeSsids));

    for(NetworkScanResult wifi : wifis) {
      xml.append(accessPointXml(wifi,
          wallClockMillis, includeSsids));
    }

    return xml.toString();
  }

  /**
   * Pressure and uncertainty are always written. The age is written only when the reading has a
   * timestamp and the clamped age is not negative.
   */
  static private String barometricReadingXml(BaroReading reading,
                                             Timestamp wallClockTimestamp) {
    StringBuilder xml = new StringBuilder(128);

    xml.append("<barometric-reading><pressure>");
    xml.append(reading.pressure);
    xml.append("</pressure>");

    xml.append("<pressure-uncertainty>");
    xml.append(reading.uncertainty);
    xml.append("</pressure-uncertainty>");

    if(reading.timestamp != null) {
      long ageMillis = clampAge(reading.timestamp.ageMillisFrom(
          wallClockTimestamp));

      if(ageMillis >= 0) {
        xml.append("<age>");
        xml.append(ageMillis);
        xml.append("</age>");
      }
    }

    xml.append("</barometric-reading>");

    return xml.toString();
  }

  static protected String barometricReadingsXml(Collection<BaroReading> readings,
                                                Timestamp wallClockTimestamp) {
    assert CollectionUtils.hasUniqueNaturalElements(
        readings);

    StringBuilder xml = new StringBuilder(barometricBufferSize(
        readings));

    for(BaroReading reading : readings) {
      xml.append(barometricReadingXml(reading,
          wallClockTimestamp));
    }

    return xml.toString();
  }

  /**
   * Bias, uncertainty and rate are always written. The ext text is added only when non-empty and
   * valid XML, and it is escaped before insertion.
   */
  static protected String barometricBiasXml(BaroBias bias,
                                            Timestamp wallClockTimestamp) {
    StringBuilder xml = new StringBuilder(128);

    xml.append("<barometric-bias><bias>");
    xml.append(bias.bias);

    xml.append("</bias><uncertainty>");
    xml.append(bias.uncertainty);

    xml.append("</uncertainty><uncertainty-rate>");
    xml.append(bias.uncertaintyRate);
    xml.append("</uncertainty-rate>");

    if(bias.time != null) {
      long ageMillis = clampAge(bias.time.ageMillisFrom(
          wallClockTimestamp));

      if(ageMillis >= 0) {
        xml.append("<age>");
        xml.append(ageMillis);
        xml.append("</age>");
      }
    }

    if(bias.extra != null && !bias.extra.isEmpty() &&
        XmlUtils.isValidXmlText(bias.extra)) {
      xml.append("<ext>");
      xml.append(XmlUtils.escapeXml(bias.extra));
      xml.append("</ext>");
    }

    xml.append("</barometric-bias>");

    return xml.toString();
  }

  static protected String gpsListXml(Collection<LocationFix> fixes,
                                     Timestamp wallClockTimestamp) {
    // Unlike the other list helpers, this assertion compares fixes with LocationFix.ORDER rather
    // than natural ordering. The estimate is 256 characters per fix.
    assert CollectionUtils.hasUniqueElements(
        fixes, LocationFix.ORDER);

    StringBuilder xml = new StringBuilder(gpsListBufferSize(
        fixes));

    for(LocationFix fix : fixes) {
      xml.append(gpsLocationXml(fix,
          wallClockTimestamp));
    }

    return xml.toString();
  }

  private static String gpsLocationXml(LocationFix fix,
                                       Timestamp wallClockTimestamp) {
    StringBuilder xml = new StringBuilder(256);

    // "fix" is always 1
    xml.append("<gps-location fix=\'1\'");

    // Attributes here use single quotes, while the root uses double quotes; XML accepts both.
    if(fix.hasSatelliteCount()) {
      xml.append(" nsat='");
      xml.append(fix.getSatelliteCount());
      xml.append("'");
    }

    xml.append(">");

    if(fix.hasLatitude()) {
      xml.append("<latitude>");
      xml.append(fix.getLatitude());
      xml.append("</latitude>");
    }

    if(fix.hasLongitude()) {
      xml.append("<longitude>");
      xml.append(fix.getLongitude());
      xml.append("</longitude>");
    }

    if(fix.hasHorizontalAccuracy()) {
      xml.append("<hpe>");
      xml.append(fix.getHorizontalAccuracy());
      xml.append("</hpe>");
    }

    if(fix.hasAltitude()) {
      xml.append("<altitude>");
      xml.append(fix.getAltitude());
      xml.append("</altitude>");
    }

    if(fix.hasVerticalAccuracy()) {
      xml.append("<vpe>");
      // Vertical accuracy is rounded to the nearest whole number, so 3.6 becomes 4 and 3.4 becomes
      // 3. The other values are written as returned.
      xml.append(Math.round(fix.getVerticalAccuracy()));
      xml.append("</vpe>");
    }

    if(fix.hasSpeed()) {
      xml.append("<speed>");
      xml.append(fix.getSpeed());
      xml.append("</speed>");
    }

    if(fix.hasHeading()) {
      xml.append("<bearing>");
      xml.append(fix.getHeading());
      xml.append("</bearing>");
    }

    // The age comes from the fix's source timestamp measured against the shared reference, and it
    // is dropped when it is too negative.
    if(fix.hasSource()) {
      long ageMillis = clampAge(fix.getSource().ageMillisFrom(
          wallClockTimestamp));

      if(ageMillis >= 0) {
        xml.append("<age>");
        xml.append(ageMillis);
        xml.append("</age>");
      }
    }

    if(fix.hasSpeedAccuracy()) {
      xml.append("<speed-uncertainty>");
      xml.append(fix.getSpeedAccuracy());
      xml.append("</speed-uncertainty>");
    }

    if(fix.hasHeadingAccuracy()) {
      xml.append("<bearing-uncertainty>");
      xml.append(fix.getHeadingAccuracy());
      xml.append("</bearing-uncertainty>");
    }

    xml.append("</gps-location>");

    return xml.toString();
  }

  /**
   * Generate a location request XML string to be sent to the server. SSIDs are always included.
   */
  public static String buildLocationRequest(
      Address3 lookup,
      ScanSet currentScan, BaroBias bias,
      Collection<LocationFix> gps, Collection<BaroReading> baro, long when,
      long queuedTime, boolean emergency) {
    // Always builds a plain LocationRQ with SSIDs. A negative when means the acquisition time is
    // unknown.
    return buildRequest(lookup, currentScan, bias, gps, baro, false,
        when, queuedTime, true, emergency);
  }

  public static String buildScoreRequest(Address3 lookup, ScanSet currentScan,
                                         boolean withScore) {
    // Sends only the scan: no bias, extra fixes or readings. sdate -1 means no rqtime is written
    // and ages count from now; queuedTime is 0 and emergency is off.
    return buildRequest(lookup, currentScan, null, null, null, withScore, -1,
        0, true, false);
  }

  static public List<LocationFix> parseLocations(
      Element rootEl, String tagName,
      Timestamp wallClockTimestamp, Address3 lookup,
      boolean addTimestamp) {
    // Yields one fix per matching child element, in document order, and an empty list when there
    // are none.
    List<Element> childEls = XmlUtils.getChildElements(
        rootEl, tagName);

    List<LocationFix> fixes = new ArrayList<>(childEls.size());
    long timestamp;
    // The root's timestamp attribute is read only in this mode; otherwise -1 is passed on. The
    // same flag goes to parseLocation as addScore, so score, ip and age are set only in this mode.
    if(addTimestamp) {
      timestamp = XmlUtils.getLongAttribute(rootEl,
          "timestamp");
    } else {
      timestamp = -1;
    }
    // The ip attribute is always read from the root and handed to every fix.
    String ip = XmlUtils.getAttribute(rootEl, "ip");

    for(Element childEl : childEls)
      fixes.add(LocationXmlWriter.parseLocation(childEl,
          wallClockTimestamp, lookup, addTimestamp, timestamp, ip));

    return fixes;
  }

  /**
   * Returns null when the document has no root or the root has no barometric-bias child. The age
   * is turned into a Timestamp relative to wallClockTimestamp, and the upload thresholds are read
   * from the same element.
   */
  static public BaroBias parseBarometricBias(Document doc,
                                             Timestamp wallClockTimestamp) {
    Element rootEl = doc.getDocumentElement();

    if(rootEl == null) return null;

    Element el = XmlUtils.getSingleChild(rootEl,
        "barometric-bias");

    if(el == null) return null;

    BaroBias result = new BaroBias(
        XmlUtils.getChildDouble(el, "bias"),
        XmlUtils.getChildDouble(el, "uncertainty"),
        XmlUtils.getChildDouble(el, "uncertainty-rate"),
        XmlUtils.getSingleChildText(el, "ext"),
        Timestamp.fromAge(
            XmlUtils.getChildLong(el, "age"),
            wallClockTimestamp), -1, parseBarometricSettings(el));

    return result;
  }

  /**
   * Reads the two interval and two distance thresholds from the direct children of the given
   * element; parseBarometricBias passes the barometric-bias element.
   */
  static public UploadThreshold parseBarometricSettings(Element el) {
    return new UploadThreshold(
        XmlUtils.getChildLong(el, "interval"),
        XmlUtils.getChildLong(el, "min-interval"),
        XmlUtils.getChildDouble(el, "distance"),
        XmlUtils.getChildDouble(el, "min-distance"));
  }

  /**
   * lookup must not be null. A full lookup also fills the street number, all address-line texts
   * and the county; other lookup levels get only the base fields.
   */
  static public Address2 parseStreetAddress(Element rootEl,
                                            Address3 lookup) {
    //if no lookup, then no address was returned
    if(lookup.lookup ==
        StreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP)
      return null;

    //otherwise, we still have a possibility there were no results
    Element streetAddress = XmlUtils.getSingleChild(rootEl,
        "street-address");
    if(streetAddress == null) return null;

    Address2 addr = new Address2();
    addr.setDistrict(XmlUtils.getSingleChildText(streetAddress,
        "metro1"));
    addr.setStreet(XmlUtils.getSingleChildText(streetAddress,
        "metro2"));
    addr.setPostcode(XmlUtils.getSingleChildText(streetAddress,
        "postal-code"));
    addr.setCity(XmlUtils.getChildText(streetAddress,
        "state", "code"));
    addr.setCountry(XmlUtils.getSingleChildText(streetAddress,
        "state"));
    addr.setType(XmlUtils.getChildText(streetAddress,
        "country", "code"));
    addr.setName(XmlUtils.getSingleChildText(streetAddress,
        "country"));

    if(lookup.lookup == StreetAddressLookup.WPS_FULL_STREET_ADDRESS_LOOKUP) {
      addr.setHeadline(XmlUtils.getSingleChildText(streetAddress,
          "street-number"));
      addr.setLines(XmlUtils.getChildTexts(streetAddress,
          "address-line"));
      addr.setRegion(XmlUtils.getSingleChildText(streetAddress,
          "county"));
    }

    return addr;
  }

  /**
   * getElementsByTagName matches altitude elements at any depth below the location element, not
   * only direct children. WGS84 sets altitude and optional vertical accuracy, AGL sets the AGL
   * value and its accuracy, and MSL sets elevation only. Other reference types are ignored, and a
   * later element of the same type overwrites an earlier one.
   */
  static private void parseAltitudes(Element locationEl, LocationFix fix) {
    NodeList altitudes = locationEl.getElementsByTagName(
        "altitude");
    if(altitudes == null || altitudes.getLength() <= 0) return;

    for(int i = 0; i < altitudes.getLength(); i++) {
      Node altNode = altitudes.item(i);

      // skip altitudes without a reference type
      String refType = XmlUtils.getAttribute(altNode,
          "ref-type");
      if(refType == null) continue;

      // skip unless there is exactly one value node
      NodeList valNodes = altNode.getChildNodes();
      // Requires a single child node such as one text node, so a value split across nodes or
      // containing child elements is skipped.
      if(valNodes == null || valNodes.getLength() != 1) continue;

      //otherwise, parse the data
      String altVal = valNodes.item(0).getNodeValue();
      // Double.parseDouble throws NumberFormatException if the text is not numeric, and the
      // exception is not caught here.
      Double val = Double.parseDouble(altVal);
      Float vpe = XmlUtils.getFloatAttribute(altNode,
          "vpe");

      switch(refType) {
        case "WGS84":
          fix.setAltitude(Double.parseDouble(altVal));
          if(vpe != null) fix.setVerticalAccuracy(vpe);
          break;
        case "AGL":
          fix.setAgl(val);
          if(vpe != null) fix.setAglAccuracy(vpe);
          break;
        case "MSL":
          fix.setElevation(val);
          break;
      }
    }
  }

  /**
   * The provider is always skyhook_network. Missing child values and attributes leave the
   * matching fields unset, and a missing age counts as 0.
   */
  static public LocationFix parseLocation(Element locationEl, Timestamp wallClockTimestamp,
                                          Address3 lookup,
                                          Boolean addScore,
                                          long nowTimestamp, String ip) {
    LocationFix result = new LocationFix();
    result.setProvider("skyhook_network");
    Double latitude = XmlUtils.getChildDouble(locationEl,
        "latitude");
    Double longitude = XmlUtils.getChildDouble(locationEl,
        "longitude");
    Integer hpe = XmlUtils.getChildInt(locationEl,
        "hpe");
    Integer nAp = XmlUtils.getIntAttribute(locationEl,
        "nap");
    Integer nsat = XmlUtils.getIntAttribute(locationEl,
        "nsat");
    Integer ncell = XmlUtils.getIntAttribute(locationEl,
        "ncell");
    Integer nlac = XmlUtils.getIntAttribute(locationEl,
        "nlac");
    Integer nloc = XmlUtils.getIntAttribute(locationEl,
        "nloc");
    String locationSource = XmlUtils.getAttribute(locationEl,
        "location-source");
    Boolean withIp = XmlUtils.getBooleanAttribute(locationEl,
        "with-ip");
    Long rqtime = XmlUtils.getLongAttribute(locationEl,
        "rqtime");
    // Runs before the other fields are set, but it touches only altitude-related fields, so the
    // order does not change the result.
    parseAltitudes(locationEl, result);

    Long age = XmlUtils.getLongAttribute(locationEl,
        "age");

    if(age == null) age = 0L;

    if(latitude != null) result.setLatitude(latitude);
    if(longitude != null) result.setLongitude(longitude);
    if(hpe != null) result.setHorizontalAccuracy(hpe);
    if(nAp != null) result.setApCount(nAp);
    if(nsat != null) result.setSatelliteCount(nsat);
    if(ncell != null) result.setCellCount(ncell);
    if(nlac != null) result.setLacCount(nlac);
    if(locationSource != null) result.setRegion(locationSource);
    if(nloc != null) result.setHistoricalCount(nloc);
    if(withIp != null) result.setIp(withIp);

    //rqtime is the request time in seconds; without it the age of wallClockTimestamp is used
    //age is added on top of that delay

    Timestamp serverTS = Timestamp.now();
    long serverTime = System.currentTimeMillis();
    long rqDelta; //stored in millis
    // Example: serverTime 1,000,000,000 ms and rqtime 999,990 s give a delay of 10,000 ms. An
    // rqtime in the future gives 0 through max. With age 500, the source lies 10,500 ms before
    // serverTS.
    if(rqtime == null)
      rqDelta = wallClockTimestamp.ageMillisFrom(serverTS);
    else
      rqDelta = Math.max(serverTime - rqtime * 1000, 0);

    result.setSource(Timestamp.fromAge(
        age + rqDelta, serverTS));
    // The fix time is the server wall clock minus that same total age; in the example this is
    // 999,989,500 ms.
    result.setFixTime(serverTime - result.getSource().ageMillisFrom(serverTS));
    // Address, time zone and venue are read from this location element, not the root. The address
    // and time-zone parsers both dereference lookup.
    result.setAddress(parseStreetAddress(locationEl,
        lookup));
    result.setPlace(parseTimezone(locationEl, lookup));
    result.setNeighbour(parseVenue(locationEl));

    // addScore is a Boolean, so a null value throws on unboxing. The score is set only when the
    // attribute is present, ip is copied as given even if null, and age is rounded to whole
    // seconds. Example: (5,000 - 1,400) / 1000.0 = 3.6 gives 4.
    if(addScore) {
      Float score = XmlUtils.getFloatAttribute(locationEl,
          "score");
      if(score != null) result.setScore(score);
      result.setIpAddress(ip);
      result.setAge(Math.round((nowTimestamp - age) / 1000.0));
    }

    return result;
  }

  /**
   * Nothing is written unless the PLMN is valid. Inside that check, each of the two area and cell
   * elements is optional on its own.
   */
  static private void appendCellIdentity(StringBuilder towerXml, CellIdentity2 cellIdentity) {
    if(cellIdentity.hasValidPlmn()) {
      towerXml.append("<mcc>");
      towerXml.append(cellIdentity.getPlmn().getMcc());
      towerXml.append("</mcc>");

      towerXml.append("<mnc>");
      towerXml.append(cellIdentity.getPlmn().getMnc());
      towerXml.append("</mnc>");

      if(cellIdentity.hasCid()) {
        towerXml.append("<lac>");
        towerXml.append(cellIdentity.getCid());
        towerXml.append("</lac>");
      }

      if(cellIdentity.hasLac()) {
        towerXml.append("<ci>");
        towerXml.append(cellIdentity.getLac());
        towerXml.append("</ci>");
      }
    }
  }

  private static void appendServing(StringBuilder towerXml, CellMeasurement measurement) {
    //Note: this is always set
    towerXml.append("<serving>");
    // The boolean is appended as the text true or false.
    towerXml.append(measurement.isRegistered());
    towerXml.append("</serving>");
  }

  /**
   * The timing advance is written only when present. For the age, the cell's own Timestamp is
   * preferred and measured against the shared reference; otherwise its millisecond time is
   * measured against wallClockEstimate.
   */
  private static void appendTimingAdvanceAge(StringBuilder towerXml, CellMeasurement measurement,
                                             long wallClockEstimate, Timestamp wallClockTimestamp) {
    if(measurement.hasTimingAdvance()) {
      towerXml.append("<timing-advance>");
      towerXml.append(measurement.getTimingAdvance());
      towerXml.append("</timing-advance>");
    }

    Timestamp cellTimestamp = measurement.getTimestamp();

    if(cellTimestamp != null) {
      long ageMillis = clampAge(cellTimestamp.ageMillisFrom(
          wallClockTimestamp));

      if(ageMillis >= 0) {
        towerXml.append("<age>");
        towerXml.append(ageMillis);
        towerXml.append("</age>");
      }
    } else {
      long timestampMillis = measurement.getTimeMillis();
      // A time of zero or less counts as unknown and no age is sent. Example: estimate 1,700,000
      // and cell time 1,699,200 give an age of 800.
      if(timestampMillis > 0) {
        long ageMillis = clampAge(
            wallClockEstimate - timestampMillis);

        if(ageMillis >= 0) {
          towerXml.append("<age>");
          towerXml.append(ageMillis);
          towerXml.append("</age>");
        }
      }
    }
  }

}
