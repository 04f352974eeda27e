/*
 * Adjusts the signal of registered cell measurements by a path loss offset that depends on each
 * cell's carrier frequency relative to a reference frequency. adjust first has RssiClipper clip
 * the unregistered readings. It then walks the list, takes the first registered non-CDMA cell's
 * frequency as the reference, and adds to each later such cell the dB offset from pathLossDelta.
 * Each cell's frequency comes from frequencyOf, which uses bandsFor to pick a band table and
 * channel spacing and then interpolates within the matching Band. The list is changed in place, so
 * it must support set.
 */
package adjustment;

import cell.ApKey;
import cell.CdmaTower;
import cell.CellMeasurement;
import cell.GsmCellIdentity;
import cell.LteCellIdentity;
import cell.UmtsCellIdentity;

import app.geo.Pair;

import java.util.ArrayList;
import java.util.List;

import app.diagnostics.Logger2;

public abstract class PathLossAdjustment {
  private static final Logger2 log = Logger2.create("WPS.API.FrequencyPathLossAdjustmentAlgorithm");

  /**
   * Fallback frequency that frequencyOf returns when a cell type has no band table or its channel
   * lies in no band.
   */
  private static final double FOSPL_M = 800d;

  /**
   * Pairs the band list for the cell's type with its per-channel frequency step: GSM and UMTS step
   * 0.2 per channel, LTE steps 0.1.
   */
  private static Pair<List<Band>, Float> bandsFor(ApKey key) {
    if (key instanceof GsmCellIdentity) {
      return Pair.of(BandTable.FIRST_BANDS, 0.2f);
    } else if (key instanceof UmtsCellIdentity) {
      return Pair.of(BandTable.SECOND_BANDS, 0.2f);
    } else if (key instanceof LteCellIdentity) {
      return Pair.of(BandTable.THIRD_BANDS, 0.1f);
    }
    // other cell types have no band table
    return null;
  }

  /**
   * Interpolates a frequency as the band's base frequency, plus spacing times the channel's
   * distance from the band start, plus the band offset. Bands are scanned in list order with
   * inclusive bounds and the first match wins, so overlapping rows such as SECOND_BANDS 4357–4458
   * and 4387–4413 resolve to the earlier one. Example: GSM channel 10 lies in 1–124 and gives
   * 890.0 + 0.2 × 9 + 45.0 = 936.8.
   */
  private static double frequencyOf(ApKey cellId) {
    final Pair<List<Band>, Float> tables = bandsFor(cellId);
    if (tables == null) {
      return FOSPL_M;
    }

    final List<Band> bands = tables.first;
    final float spacing = tables.second;
    final int channel = cellId.getChannel();
    // Stays at FOSPL_M when no band contains the channel, so unknown channels get the same
    // frequency as cells of types without a table.
    double frequency = FOSPL_M;

    for (Band band : bands) {
      if (channel >= band.getStartChannel() && channel <= band.getEndChannel()) {
        frequency = band.getFrequency()
                    + spacing * (channel - band.getStartChannel())
                    + band.getOffset();
        break;
      }
    }

    return frequency;
  }

  // Scaled log-ratio of the two frequencies, in dB
  private static int pathLossDelta(double refFreq, double cellFreq) {
    // The int cast truncates toward zero, so fractions of a dB are dropped in either direction.
    // Example: with ref 800 and cell 1600, 26.16 × log10(2) ≈ 7.87 is returned as 7, and swapping
    // the two gives -7. Equal frequencies give 0.
    return (int)(26.16 * (Math.log10(cellFreq) - Math.log10(refFreq)));
  }

  /**
   * The reference comes from the first eligible cell, which is itself left unchanged, so the
   * result depends on list order. Each later registered non-CDMA cell is shifted by the offset
   * between its frequency and that reference.
   */
  public static void adjust(final List<CellMeasurement> measurements) {
    // Clipping runs before the size check, so a list with one element still has its unregistered
    // reading clipped.
    RssiClipper.clip(measurements);
    // With zero or one measurement there is no second cell to compare against a reference.
    if (measurements.size() <= 1) {
      return;
    }

    // Null until the first eligible cell is seen. It is boxed so that having no reference yet
    // differs from every real frequency.
    Double refFrequency = null;

    for (int i = 0; i < measurements.size(); i++) {
      final CellMeasurement measurement = measurements.get(i);
      final ApKey cellId = measurement.getCellIdentity();
      // CDMA cells and unregistered cells neither set the reference nor get adjusted. Unregistered
      // ones are only changed by the clipping above.
      if (cellId instanceof CdmaTower || !measurement.isRegistered()) {
        continue;
      }

      final double cellFrequency = frequencyOf(cellId);

      if (refFrequency == null) {
        refFrequency = cellFrequency;
        log.debug("setting reference frequency to %.2f", refFrequency);
      } else {
        final int cellRssi = measurement.getSignalDbm();
        final int adjustedRssi = cellRssi + pathLossDelta(refFrequency, cellFrequency);
        // The entry is replaced only when the offset is nonzero, which is not the case when, for
        // example, both cells resolve to the same frequency.
        if (cellRssi != adjustedRssi) {
          log.debug("applying frequency path loss offset, cell=%s, cellRssi=%d, adjustedRssi=%d",
                    measurement,
                    cellRssi,
                    adjustedRssi);
          // The result is written back through set at the same index, so the list size and the
          // loop index stay aligned.
          measurements.set(i, measurement.withDbm(adjustedRssi));
        }
      }
    }
  }

  /**
   * One inclusive channel range whose base frequency applies at startChannel, with a fixed offset
   * added for every channel in the range.
   */
  private static class Band {
    private final double frequency;
    private final int startChannel;
    private final int endChannel;
    private final double offset;

    /**
     * The boxed parameters are unboxed into primitive fields here, so a null argument throws
     * NullPointerException.
     */
    Band(Double frequency, Integer startChannel, Integer endChannel, Double offset) {
      this.frequency = frequency;
      this.startChannel = startChannel;
      this.endChannel = endChannel;
      this.offset = offset;
    }

    public int getEndChannel() {
      return this.endChannel;
    }

    public int getStartChannel() {
      return this.startChannel;
    }

    public double getFrequency() {
      return this.frequency;
    }

    public double getOffset() {
      return this.offset;
    }
  }

  /**
   * Per-technology band lists, filled once by the static initialisers when the class is first used
   * and read by frequencyOf through bandsFor. Rows are scanned in insertion order, so reordering
   * them can change which band an overlapping channel resolves to.
   */
  private static abstract class BandTable {
    public static final List<Band> FIRST_BANDS = new ArrayList<Band>();
    public static final List<Band> SECOND_BANDS = new ArrayList<Band>();
    public static final List<Band> THIRD_BANDS = new ArrayList<Band>();

    static {
      // Each row is base frequency, first channel, last channel and offset. Only this table uses
      // nonzero offsets.
      FIRST_BANDS.add(new Band(890.0,1,124,45.0));
      FIRST_BANDS.add(new Band(824.2,128,251,45.0));
      FIRST_BANDS.add(new Band(450.6,259,293,10.0));
      FIRST_BANDS.add(new Band(479.0,306,340,10.0));
      FIRST_BANDS.add(new Band(747.2,438,511,30.0));
      FIRST_BANDS.add(new Band(1780.2,512,885,87.5));
      FIRST_BANDS.add(new Band(890.0,975,1023,45.0));
    }

    static {
      // Several ranges here overlap, such as 9250–9550 and 9400–9600, and for shared channels the
      // earlier row wins.
      SECOND_BANDS.add(new Band(875.0,712,763,0.0));
      SECOND_BANDS.add(new Band(1496.0,862,912,0.0));
      SECOND_BANDS.add(new Band(1805.0,1162,1513,0.0));
      SECOND_BANDS.add(new Band(2110.0,1537,1738,0.0));
      SECOND_BANDS.add(new Band(2620.0,2237,2563,0.0));
      SECOND_BANDS.add(new Band(925.0,2937,3088,0.0));
      SECOND_BANDS.add(new Band(2110.0,3112,3388,0.0));
      SECOND_BANDS.add(new Band(1476.0,3712,3787,0.0));
      SECOND_BANDS.add(new Band(729.0,3842,3903,0.0));
      SECOND_BANDS.add(new Band(746.0,4017,4043,0.0));
      SECOND_BANDS.add(new Band(758.0,4117,4143,0.0));
      SECOND_BANDS.add(new Band(869.0,4357,4458,0.0));
      SECOND_BANDS.add(new Band(875.0,4387,4413,0.0));
      SECOND_BANDS.add(new Band(791.0,4512,4638,0.0));
      SECOND_BANDS.add(new Band(3510.0,4662,5038,0.0));
      SECOND_BANDS.add(new Band(1930.0,5112,5413,0.0));
      SECOND_BANDS.add(new Band(859.0,5762,5913,0.0));
      SECOND_BANDS.add(new Band(1452.0,6617,6813,0.0));
      SECOND_BANDS.add(new Band(1845.0,9237,9387,0.0));
      SECOND_BANDS.add(new Band(1850.0,9250,9550,0.0));
      SECOND_BANDS.add(new Band(1880.0,9400,9600,0.0));
      SECOND_BANDS.add(new Band(1900.0,9500,9600,0.0));
      SECOND_BANDS.add(new Band(1910.0,9550,9650,0.0));
      SECOND_BANDS.add(new Band(1930.0,9650,9950,0.0));
      SECOND_BANDS.add(new Band(1930.0,9662,9938,0.0));
      SECOND_BANDS.add(new Band(2010.0,10050,10125,0.0));
      SECOND_BANDS.add(new Band(2110.0,10562,10838,0.0));
      SECOND_BANDS.add(new Band(2300.0,11500,12000,0.0));
      SECOND_BANDS.add(new Band(2570.0,12850,13100,0.0));
    }

    static {
      // The ranges run in contiguous stretches with gaps between them. For example, channels
      // 4950–5009 match no row and fall back to FOSPL_M.
      THIRD_BANDS.add(new Band(2110.0,0,599,0.0));
      THIRD_BANDS.add(new Band(1930.0,600,1199,0.0));
      THIRD_BANDS.add(new Band(1805.0,1200,1949,0.0));
      THIRD_BANDS.add(new Band(2110.0,1950,2399,0.0));
      THIRD_BANDS.add(new Band(869.0,2400,2649,0.0));
      THIRD_BANDS.add(new Band(875.0,2650,2749,0.0));
      THIRD_BANDS.add(new Band(2620.0,2750,3449,0.0));
      THIRD_BANDS.add(new Band(925.0,3450,3799,0.0));
      THIRD_BANDS.add(new Band(1844.9,3800,4149,0.0));
      THIRD_BANDS.add(new Band(2110.0,4150,4749,0.0));
      THIRD_BANDS.add(new Band(1475.9,4750,4949,0.0));
      THIRD_BANDS.add(new Band(729.0,5010,5179,0.0));
      THIRD_BANDS.add(new Band(746.0,5180,5279,0.0));
      THIRD_BANDS.add(new Band(758.0,5280,5379,0.0));
      THIRD_BANDS.add(new Band(734.0,5730,5849,0.0));
      THIRD_BANDS.add(new Band(860.0,5850,5999,0.0));
      THIRD_BANDS.add(new Band(875.0,6000,6149,0.0));
      THIRD_BANDS.add(new Band(791.0,6150,6449,0.0));
      THIRD_BANDS.add(new Band(1495.9,6450,6599,0.0));
      THIRD_BANDS.add(new Band(3510.0,6600,7399,0.0));
      THIRD_BANDS.add(new Band(2180.0,7500,7699,0.0));
      THIRD_BANDS.add(new Band(1525.0,7700,8039,0.0));
      THIRD_BANDS.add(new Band(1930.0,8040,8689,0.0));
      THIRD_BANDS.add(new Band(859.0,8690,9039,0.0));
      THIRD_BANDS.add(new Band(852.0,9040,9209,0.0));
      THIRD_BANDS.add(new Band(758.0,9210,9659,0.0));
      THIRD_BANDS.add(new Band(717.0,9660,9769,0.0));
      THIRD_BANDS.add(new Band(2350.0,9770,9869,0.0));
      THIRD_BANDS.add(new Band(462.5,9870,9919,0.0));
      THIRD_BANDS.add(new Band(1452.0,9920,10359,0.0));
      THIRD_BANDS.add(new Band(1900.0,36000,36199,0.0));
      THIRD_BANDS.add(new Band(2010.0,36200,36349,0.0));
      THIRD_BANDS.add(new Band(1850.0,36350,36949,0.0));
      THIRD_BANDS.add(new Band(1930.0,36950,37549,0.0));
      THIRD_BANDS.add(new Band(1910.0,37550,37749,0.0));
      THIRD_BANDS.add(new Band(2570.0,37750,38249,0.0));
      THIRD_BANDS.add(new Band(1880.0,38250,38649,0.0));
      THIRD_BANDS.add(new Band(2300.0,38650,39649,0.0));
      THIRD_BANDS.add(new Band(2496.0,39650,41589,0.0));
      THIRD_BANDS.add(new Band(3400.0,41590,43589,0.0));
      THIRD_BANDS.add(new Band(3600.0,43590,45589,0.0));
      THIRD_BANDS.add(new Band(703.0,45590,46589,0.0));
      THIRD_BANDS.add(new Band(1447.0,46590,46789,0.0));
      THIRD_BANDS.add(new Band(5150.0,46790,54539,0.0));
      THIRD_BANDS.add(new Band(5855.0,54540,55239,0.0));
      THIRD_BANDS.add(new Band(3550.0,55240,56739,0.0));
      THIRD_BANDS.add(new Band(3550.0,56740,58239,0.0));
      THIRD_BANDS.add(new Band(1432.0,58240,59089,0.0));
      THIRD_BANDS.add(new Band(1427.0,59090,59139,0.0));
      THIRD_BANDS.add(new Band(3300.0,59140,60139,0.0));
      THIRD_BANDS.add(new Band(2483.35,60140,60254,0.0));
      THIRD_BANDS.add(new Band(2110.0,65536,66435,0.0));
      THIRD_BANDS.add(new Band(2110.0,66436,67335,0.0));
      THIRD_BANDS.add(new Band(738.0,67336,67535,0.0));
      THIRD_BANDS.add(new Band(753.0,67536,67835,0.0));
      THIRD_BANDS.add(new Band(2570.0,67836,68335,0.0));
      THIRD_BANDS.add(new Band(1995.0,68336,68585,0.0));
      THIRD_BANDS.add(new Band(617.0,68586,68935,0.0));
      THIRD_BANDS.add(new Band(461.0,68936,68985,0.0));
      THIRD_BANDS.add(new Band(460.0,68986,69035,0.0));
      THIRD_BANDS.add(new Band(1475.0,69036,69465,0.0));
      THIRD_BANDS.add(new Band(1432.0,69466,70315,0.0));
      THIRD_BANDS.add(new Band(1427.0,70316,70365,0.0));
      THIRD_BANDS.add(new Band(728.0,70366,70545,0.0));
      THIRD_BANDS.add(new Band(420.0,70546,70595,0.0));
      THIRD_BANDS.add(new Band(422.0,70596,70645,0.0));
      THIRD_BANDS.add(new Band(5150.0,255144,256143,0.0));
      THIRD_BANDS.add(new Band(5725.0,260894,262143,0.0));
    }
  }

}
