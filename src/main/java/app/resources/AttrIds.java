/*
 * Holds public int positions and int arrays of attribute ids. Each index constant names a position
 * in one of the arrays, so an array's order and length must stay in step with the indexes that
 * point into it. Every array lists its values in ascending order.
 */
package app.resources;

// Styleable attribute arrays and the indexes into them.
public final class AttrIds {

    /**
     * Each int constant is a constant variable, so Java copies its value into every class that
     * reads it at compile time, and those classes must be rebuilt after a change. Equal values,
     * such as ATTR_A and ATTR_A2 both being 2, are expected, since each is a position in its own
     * array.
     */
    public static final int ATTR_A = 2;
    public static final int ATTR_A0 = 1;
    public static final int ATTR_A1 = 4;
    public static final int ATTR_A2 = 2;
    public static final int ATTR_A3 = 0;
    public static final int ATTR_B = 3;
    /**
     * ATTR_B0 is 86, and ATTR_C0 through ATTR_M0 run from 116 to 126. Of the arrays below, only
     * ATTR_LC_Y0, with 127 entries, is long enough for such positions, and 126 is its last slot.
     */
    public static final int ATTR_B0 = 86;
    public static final int ATTR_B1 = 5;
    public static final int ATTR_B2 = 3;
    public static final int ATTR_B3 = 1;
    public static final int ATTR_C = 4;
    /**
     * The index constants never change at run time, so a value that runs past its array's length
     * fails only when it is used, with ArrayIndexOutOfBoundsException.
     */
    public static final int ATTR_C0 = 116;
    public static final int ATTR_C1 = 6;
    public static final int ATTR_C2 = 4;
    public static final int ATTR_C3 = 2;
    public static final int ATTR_D = 5;
    public static final int ATTR_D0 = 117;
    public static final int ATTR_D1 = 7;
    public static final int ATTR_E0 = 118;
    /**
     * ATTR_A1 through ATTR_S1 count up one at a time from 4 to 22. Position 22 needs an array of
     * at least 23 entries.
     */
    public static final int ATTR_E1 = 8;
    public static final int ATTR_F0 = 119;
    public static final int ATTR_F1 = 9;
    public static final int ATTR_F2 = 0;
    public static final int ATTR_G = 0;
    public static final int ATTR_G0 = 120;
    public static final int ATTR_G1 = 10;
    public static final int ATTR_G2 = 1;
    public static final int ATTR_H = 1;
    public static final int ATTR_H0 = 121;
    public static final int ATTR_H1 = 11;
    public static final int ATTR_H2 = 2;
    public static final int ATTR_I = 2;
    public static final int ATTR_I0 = 122;
    public static final int ATTR_I1 = 12;
    public static final int ATTR_I2 = 10;
    public static final int ATTR_J = 3;
    public static final int ATTR_J0 = 123;
    public static final int ATTR_J1 = 13;
    public static final int ATTR_J2 = 11;
    public static final int ATTR_K = 4;
    public static final int ATTR_K0 = 124;
    public static final int ATTR_K1 = 14;
    public static final int ATTR_K2 = 12;
    public static final int ATTR_L = 5;
    public static final int ATTR_L0 = 125;
    public static final int ATTR_L1 = 15;
    public static final int ATTR_L2 = 13;
    public static final int ATTR_M = 6;
    public static final int ATTR_M0 = 126;
    public static final int ATTR_M1 = 16;
    public static final int ATTR_M2 = 14;
    public static final int ATTR_N = 7;
    public static final int ATTR_N1 = 17;
    public static final int ATTR_N2 = 15;
    public static final int ATTR_O0 = 0;
    public static final int ATTR_O1 = 18;
    public static final int ATTR_P1 = 19;
    public static final int ATTR_P2 = 0;
    public static final int ATTR_Q = 1;
    public static final int ATTR_Q0 = 0;
    public static final int ATTR_Q1 = 20;
    public static final int ATTR_Q2 = 2;
    public static final int ATTR_R = 2;
    public static final int ATTR_R0 = 1;
    public static final int ATTR_R1 = 21;
    public static final int ATTR_R2 = 3;
    public static final int ATTR_S = 3;
    public static final int ATTR_S0 = 2;
    public static final int ATTR_S1 = 22;
    public static final int ATTR_S2 = 4;
    public static final int ATTR_T0 = 3;
    public static final int ATTR_T2 = 5;
    public static final int ATTR_U = 0;
    public static final int ATTR_U1 = 1;
    public static final int ATTR_U2 = 6;
    public static final int ATTR_V = 1;
    public static final int ATTR_V0 = 0;
    public static final int ATTR_V1 = 5;
    public static final int ATTR_V2 = 7;
    public static final int ATTR_W = 2;
    public static final int ATTR_W0 = 1;
    public static final int ATTR_W1 = 7;
    public static final int ATTR_W2 = 8;
    public static final int ATTR_X = 3;
    public static final int ATTR_X0 = 2;
    public static final int ATTR_X1 = 8;
    public static final int ATTR_X2 = 9;
    public static final int ATTR_Y0 = 3;
    public static final int ATTR_Y2 = 10;
    public static final int ATTR_Z = 0;
    public static final int ATTR_Z1 = 0;
    /**
     * ATTR_Z2 ends the run that starts with ATTR_P2 at 0. Apart from ATTR_Q2, which jumps to 2,
     * each step in that run adds one, reaching 11.
     */
    public static final int ATTR_Z2 = 11;
    public static final int ATTR_LC_A0 = 1;
    public static final int ATTR_LC_A2 = 2;
    /**
     * ATTR_LC_A3 through ATTR_LC_R3 count up one at a time from 12 to 29. Position 29 is the last
     * slot of a 30-entry array, and only ATTR_O2 and ATTR_LC_Y0 are that long.
     */
    public static final int ATTR_LC_A3 = 12;
    public static final int ATTR_LC_B = 0;
    public static final int ATTR_LC_B0 = 2;
    public static final int ATTR_LC_B1 = 0;
    public static final int ATTR_LC_B3 = 13;
    public static final int ATTR_LC_C = 1;
    public static final int ATTR_LC_C0 = 3;
    public static final int ATTR_LC_C1 = 1;
    public static final int ATTR_LC_C3 = 14;
    public static final int ATTR_LC_D = 2;
    public static final int ATTR_LC_D0 = 4;
    public static final int ATTR_LC_D1 = 2;
    public static final int ATTR_LC_D2 = 0;
    public static final int ATTR_LC_D3 = 15;
    public static final int ATTR_LC_E = 3;
    public static final int ATTR_LC_E0 = 5;
    public static final int ATTR_LC_E1 = 3;
    public static final int ATTR_LC_E2 = 1;
    public static final int ATTR_LC_E3 = 16;
    public static final int ATTR_LC_F = 7;
    public static final int ATTR_LC_F0 = 6;
    public static final int ATTR_LC_F1 = 4;
    public static final int ATTR_LC_F3 = 17;
    public static final int ATTR_LC_G = 9;
    public static final int ATTR_LC_G1 = 5;
    public static final int ATTR_LC_G2 = 1;
    public static final int ATTR_LC_G3 = 18;
    public static final int ATTR_LC_H = 10;
    public static final int ATTR_LC_H0 = 1;
    public static final int ATTR_LC_H1 = 6;
    public static final int ATTR_LC_H2 = 2;
    public static final int ATTR_LC_H3 = 19;
    public static final int ATTR_LC_I = 12;
    public static final int ATTR_LC_I0 = 2;
    public static final int ATTR_LC_I1 = 7;
    public static final int ATTR_LC_I2 = 5;
    public static final int ATTR_LC_I3 = 20;
    public static final int ATTR_LC_J = 13;
    public static final int ATTR_LC_J0 = 3;
    public static final int ATTR_LC_J1 = 8;
    public static final int ATTR_LC_J2 = 6;
    public static final int ATTR_LC_J3 = 21;
    public static final int ATTR_LC_K = 14;
    public static final int ATTR_LC_K0 = 4;
    public static final int ATTR_LC_K2 = 12;
    public static final int ATTR_LC_K3 = 22;
    public static final int ATTR_LC_L = 15;
    public static final int ATTR_LC_L0 = 5;
    public static final int ATTR_LC_L2 = 13;
    public static final int ATTR_LC_L3 = 23;
    public static final int ATTR_LC_M = 17;
    public static final int ATTR_LC_M0 = 6;
    public static final int ATTR_LC_M1 = 0;
    public static final int ATTR_LC_M2 = 14;
    public static final int ATTR_LC_M3 = 24;
    public static final int ATTR_LC_N = 20;
    public static final int ATTR_LC_N0 = 7;
    public static final int ATTR_LC_N1 = 1;
    public static final int ATTR_LC_N2 = 15;
    public static final int ATTR_LC_N3 = 25;
    public static final int ATTR_LC_O = 22;
    public static final int ATTR_LC_O0 = 8;
    public static final int ATTR_LC_O2 = 18;
    public static final int ATTR_LC_O3 = 26;
    public static final int ATTR_LC_P = 25;
    public static final int ATTR_LC_P0 = 9;
    public static final int ATTR_LC_P1 = 0;
    public static final int ATTR_LC_P2 = 19;
    public static final int ATTR_LC_P3 = 27;
    public static final int ATTR_LC_Q = 26;
    public static final int ATTR_LC_Q0 = 10;
    public static final int ATTR_LC_Q1 = 1;
    public static final int ATTR_LC_Q2 = 20;
    public static final int ATTR_LC_Q3 = 28;
    public static final int ATTR_LC_R = 27;
    public static final int ATTR_LC_R0 = 11;
    public static final int ATTR_LC_R1 = 2;
    public static final int ATTR_LC_R2 = 21;
    public static final int ATTR_LC_R3 = 29;
    public static final int ATTR_LC_S = 28;
    public static final int ATTR_LC_S0 = 12;
    public static final int ATTR_LC_S1 = 3;
    public static final int ATTR_LC_S2 = 22;
    public static final int ATTR_LC_T0 = 13;
    public static final int ATTR_LC_T1 = 4;
    public static final int ATTR_LC_T2 = 23;
    /**
     * A new run starts here at 0, in ATTR_LC_T3, ATTR_LC_W3, ATTR_LC_X3 and ATTR_LC_Y3, so only
     * small arrays are needed for these positions.
     */
    public static final int ATTR_LC_T3 = 0;
    public static final int ATTR_LC_U = 0;
    public static final int ATTR_LC_U0 = 14;
    public static final int ATTR_LC_U1 = 5;
    public static final int ATTR_LC_U2 = 25;
    public static final int ATTR_LC_U3 = 4;
    public static final int ATTR_LC_V0 = 15;
    public static final int ATTR_LC_V2 = 26;
    public static final int ATTR_LC_W = 0;
    public static final int ATTR_LC_W0 = 18;
    public static final int ATTR_LC_W1 = 0;
    /**
     * Position 28 needs at least 29 entries, which ATTR_LC_A, ATTR_LC_F2, ATTR_O2 and ATTR_LC_Y0
     * all have.
     */
    public static final int ATTR_LC_W2 = 28;
    public static final int ATTR_LC_W3 = 0;
    public static final int ATTR_LC_X0 = 19;
    public static final int ATTR_LC_X1 = 1;
    public static final int ATTR_LC_X3 = 1;
    public static final int ATTR_LC_Y1 = 2;
    public static final int ATTR_LC_Y2 = 0;
    public static final int ATTR_LC_Y3 = 2;
    public static final int ATTR_LC_Z = 0;
    public static final int ATTR_LC_Z0 = 0;
    public static final int ATTR_LC_Z1 = 3;
    public static final int ATTR_LC_Z2 = 1;

    /**
     * Has 29 entries, so valid positions run from 0 to 28. Its first value also opens ATTR_LC_Y,
     * so the arrays share ids rather than split them up.
     */
    public static final int[] ATTR_LC_A = new int[]{
            2130968652, 2130968659, 2130968660, 2130968898, 2130968899, 2130968900, 2130968901, 2130968902,
            2130968903, 2130968944, 2130968967, 2130968968, 2130969000, 2130969123, 2130969131, 2130969137,
            2130969138, 2130969142, 2130969161, 2130969183, 2130969309, 2130969442, 2130969499, 2130969507,
            2130969508, 2130969636, 2130969640, 2130969774, 2130969788};

    /**
     * Single-entry array: only position 0 is valid. The same value is also the first entry of
     * ATTR_LC_K1.
     */
    public static final int[] ATTR_LC_T = new int[]{16842931};

    /**
     * Single-entry array: only position 0 is valid.
     */
    public static final int[] ATTR_LC_V = new int[]{16843071};

    /**
     * Has zero length, so any position, even 0, throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] ATTR_LC_X = new int[0];

    /**
     * Six entries. All but 2130968813 also appear in ATTR_LC_A.
     */
    public static final int[] ATTR_LC_Y = new int[]{
            2130968652, 2130968659, 2130968813, 2130969123, 2130969640, 2130969788};

    /**
     * Two entries, at positions 0 and 1.
     */
    public static final int[] ATTR_E = new int[]{2130969029, 2130969167};

    /**
     * Eight entries, at positions 0 to 7.
     */
    public static final int[] ATTR_F = new int[]{
            16842994, 2130968727, 2130968730, 2130969298, 2130969299, 2130969437, 2130969575, 2130969583};

    /**
     * Has zero length, like ATTR_LC_X, so it has no valid position.
     */
    public static final int[] ATTR_O = new int[0];

    /**
     * Four entries, at positions 0 to 3.
     */
    public static final int[] ATTR_P = new int[]{16843033, 2130969605, 2130969771, 2130969772};

    /**
     * Four entries. Its first value also appears in ATTR_D2.
     */
    public static final int[] ATTR_T = new int[]{16843074, 2130969765, 2130969766, 2130969767};

    /**
     * Seven entries, at positions 0 to 6. Its first value also opens ATTR_LC_G0 and ATTR_LC_F2.
     */
    public static final int[] ATTR_Y = new int[]{
            16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};

    /**
     * Has 22 entries, at positions 0 to 21. Its last four values match the last four of ATTR_E2.
     */
    public static final int[] ATTR_LC_G0 = new int[]{
            16842804, 2130968645, 2130968646, 2130968647, 2130968648, 2130968649, 2130968980, 2130968981,
            2130968982, 2130968983, 2130968985, 2130968986, 2130968987, 2130968988, 2130969004, 2130969064,
            2130969100, 2130969109, 2130969211, 2130969291, 2130969683, 2130969738};

    /**
     * The largest array, laid out in rows of eight with a final row of seven. Inserting or
     * removing a value anywhere but the end shifts every later position that an index constant may
     * point at.
     */
    public static final int[] ATTR_LC_Y0 = new int[]{
            16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584,
            2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593,
            2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601,
            2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609,
            2130968610, 2130968611, 2130968617, 2130968620, 2130968621, 2130968622, 2130968623, 2130968643,
            2130968700, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968732, 2130968733,
            2130968759, 2130968770, 2130968826, 2130968827, 2130968828, 2130968830, 2130968831, 2130968832,
            2130968833, 2130968858, 2130968860, 2130968882, 2130968913, 2130968964, 2130968965, 2130968966,
            2130968970, 2130968975, 2130968993, 2130968994, 2130968997, 2130968998, 2130968999, 2130969137,
            2130969155, 2130969294, 2130969295, 2130969296, 2130969297, 2130969300, 2130969301, 2130969302,
            2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969470, 2130969471,
            2130969472, 2130969498, 2130969500, 2130969515, 2130969517, 2130969518, 2130969519, 2130969546,
            2130969549, 2130969550, 2130969551, 2130969593, 2130969594, 2130969647, 2130969706, 2130969708,
            2130969709, 2130969710, 2130969712, 2130969713, 2130969714, 2130969715, 2130969726, 2130969727,
            2130969791, 2130969792, 2130969794, 2130969795, 2130969832, 2130969846, 2130969847, 2130969848,
            2130969849, 2130969850, 2130969851, 2130969852, 2130969853, 2130969854, 2130969855};

    /**
     * Single-entry array: only position 0 is valid.
     */
    public static final int[] ATTR_N0 = new int[]{2130968624};

    /**
     * Four entries, at positions 0 to 3.
     */
    public static final int[] ATTR_P0 = new int[]{16843016, 2130968756, 2130968757, 2130968758};

    /**
     * Four entries, at positions 0 to 3.
     */
    public static final int[] ATTR_U0 = new int[]{16843015, 2130968724, 2130968734, 2130968735};

    /**
     * Eight entries, at positions 0 to 7.
     */
    public static final int[] ATTR_Z0 = new int[]{
            2130968638, 2130968639, 2130968680, 2130968825, 2130968984, 2130969115, 2130969592, 2130969749};

    /**
     * Nine entries, at positions 0 to 8.
     */
    public static final int[] ATTR_LC_A1 = new int[]{
            16842927, 16842948, 16843046, 16843047, 16843048, 2130968968, 2130968973, 2130969374, 2130969571};

    /**
     * Four entries, at positions 0 to 3.
     */
    public static final int[] ATTR_LC_K1 = new int[]{16842931, 16842996, 16842997, 16843137};

    /**
     * Two entries, at positions 0 and 1.
     */
    public static final int[] ATTR_LC_L1 = new int[]{16843436, 16843437};

    /**
     * Six entries. Five of them also appear in ATTR_LC_V1; only 16843232 does not.
     */
    public static final int[] ATTR_LC_O1 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

    /**
     * Has 23 entries, so 22 is its last valid position.
     */
    public static final int[] ATTR_LC_V1 = new int[]{
            16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968626, 2130968897,
            2130969148, 2130969149, 2130969450, 2130969569, 2130969797};

    /**
     * Nine entries, at positions 0 to 8.
     */
    public static final int[] ATTR_T1 = new int[]{
            16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969504, 2130969630};

    /**
     * Three entries, at positions 0 to 2.
     */
    public static final int[] ATTR_Y1 = new int[]{16843126, 16843465, 2130969459};

    /**
     * Single-entry array: only position 0 is valid.
     */
    public static final int[] ATTR_LC_B2 = new int[]{2130969616};

    /**
     * Two entries, at positions 0 and 1.
     */
    public static final int[] ATTR_LC_C2 = new int[]{2130969461, 2130969468};

    /**
     * Has 29 entries, the same length as ATTR_LC_A but with different contents, so an index valid
     * for one is not tied to the other's values.
     */
    public static final int[] ATTR_LC_F2 = new int[]{
            16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968630, 2130968631,
            2130968644, 2130968651, 2130968661, 2130968806, 2130968887, 2130968957, 2130969117, 2130969122,
            2130969130, 2130969150, 2130969214, 2130969512, 2130969513, 2130969543, 2130969544, 2130969545,
            2130969635, 2130969644, 2130969827, 2130969838};

    /**
     * Five entries. The last value also appears in ATTR_LC_A and ATTR_O2.
     */
    public static final int[] ATTR_LC_X2 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969499};

    /**
     * Has 14 entries, at positions 0 to 13.
     */
    public static final int[] ATTR_D2 = new int[]{
            16843044, 16843045, 16843074, 2130969574, 2130969599, 2130969645, 2130969646, 2130969648,
            2130969759, 2130969760, 2130969761, 2130969802, 2130969812, 2130969813};

    /**
     * Has 16 entries, at positions 0 to 15.
     */
    public static final int[] ATTR_E2 = new int[]{
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130969100, 2130969109, 2130969683, 2130969738};

    /**
     * Has 30 entries, so valid positions run from 0 to 29.
     */
    public static final int[] ATTR_O2 = new int[]{
            16842927, 16843072, 2130968725, 2130968814, 2130968815, 2130968898, 2130968899, 2130968900,
            2130968901, 2130968902, 2130968903, 2130969309, 2130969311, 2130969366, 2130969375, 2130969439,
            2130969440, 2130969499, 2130969636, 2130969638, 2130969639, 2130969774, 2130969778, 2130969779,
            2130969780, 2130969781, 2130969782, 2130969783, 2130969785, 2130969786};

    /**
     * Five entries, at positions 0 to 4.
     */
    public static final int[] ATTR_LC_S3 = new int[]{16842752, 16842970, 2130969463, 2130969466, 2130969748};

    /**
     * Three entries, at positions 0 to 2.
     */
    public static final int[] ATTR_LC_V3 = new int[]{16842964, 2130968661, 2130968662};

    /**
     * Three entries, at positions 0 to 2.
     */
    public static final int[] ATTR_LC_Z3 = new int[]{16842960, 16842994, 16842995};

}
