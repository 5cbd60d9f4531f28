/*
 * Converts LAB to CMYK fractions using three integer tables that are loaded from assets when an
 * instance is built. convertToCmyk scales each LAB component to 0..255 and maps it through the
 * input table. It uses those results as coordinates in a 33x33x33 grid, blends the eight
 * surrounding grid rows for each ink, and maps each blended value through the output table. Every
 * lookup reads the shared curves map through lookupCurveData, so the constructor must finish
 * loading before any conversion.
 */
package com.belrovan.cube.color;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class converts LAB to a CMYK based state.  It works by reading in three parts:<br/><br/>
 * 1. Input Curve - A LUT with 4 columns, looked up for each individual value of the input LAB.<br/><br/>
 * 2. Output Curve - A LUT with 5 columns, looked up for each output channel.<br/><br/>
 * 3. CLUT (Color LUT) - A LUT with 5 columns, indexed by the values of the input curve, and containing the
 * CMYK values to be interpolated.
 */
public final class CMYKColorProfile {

    private static final String CURVE_FILE_PREFIX = "cmyk/";

    private static final String CURVE_FILE_SUFFIX = ".txt";

    private static final String INPUT_CURVE = "inputcurves";

    private static final String OUTPUT_CURVE = "outputcurves";

    private static final String CLUT_CURVE = "clut";

    /**
     * Keyed by the three table names. Each value holds one int array per text line, in file order,
     * so a list index is a row number.
     */
    private HashMap<String, ArrayList<int[]>> curves = new HashMap<String, ArrayList<int[]>>();

    private String curveName;

    /**
     * Loads the input (4 columns), output (5) and grid (5) tables from assets named
     * cmyk/<profile>_<table>.txt. A missing file surfaces as IOException and no object is built.
     */
    public CMYKColorProfile(final String colorProfile, final Context context) throws IOException {
        curveName = colorProfile;

        Log.d("Cube-" + this.getClass().getSimpleName(),
                "Loading curve data for: " + colorProfile);

        curves.put(INPUT_CURVE, loadCurveFile(context, new File(CURVE_FILE_PREFIX
                + colorProfile + "_" + INPUT_CURVE + CURVE_FILE_SUFFIX), 4));
        curves.put(OUTPUT_CURVE, loadCurveFile(context, new File(CURVE_FILE_PREFIX
                + colorProfile + "_" + OUTPUT_CURVE + CURVE_FILE_SUFFIX), 5));
        curves.put(CLUT_CURVE, loadCurveFile(context, new File(CURVE_FILE_PREFIX
                + colorProfile + "_" + CLUT_CURVE + CURVE_FILE_SUFFIX), 5));

        Log.d("Cube-" + this.getClass().getSimpleName(),
                "Finished loading curves: " + colorProfile);
    }

    /**
     * Reads the asset line by line as UTF-8 and splits each line on single whitespace characters.
     * Each line must yield exactly fields tokens, or a RuntimeException stops loading. Two spaces
     * in a row produce an empty token and fail that count, and a non-numeric token throws
     * NumberFormatException.
     */
    private ArrayList<int[]> loadCurveFile(final Context context, final File fileName,
                                                            final int fields) throws IOException {
        final ArrayList<int[]> curveList = new ArrayList<int[]>();
        final InputStream inputStream = context.getAssets().open(fileName.getPath());
        // Closing the reader also closes the asset stream.
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
            String line = reader.readLine();
            while (line != null) {
                final String[] tokens = line.split("\\s");
                if (tokens.length != fields) {
                    throw new RuntimeException("Invalid line, invalid number of entries: " + tokens.length);
                }

                final int[] curvePoint = new int[fields];
                for (int i = 0; i < tokens.length; i++) {
                    curvePoint[i] = Integer.parseInt(tokens[i]);
                }
                curveList.add(curvePoint);
                line = reader.readLine();
            }
            return curveList;
        }
    }

    public float[] convertToCmyk(final LAB input) {
        // L in 0..100 and a, b in -128..128 are rescaled to 0..255 input-table indices. For
        // example L=50 gives 127.5, which falls between rows 127 and 128.
        final float lValue =     (input.l / 100f) * 255f;
        final float aValue = ((   input.a + 128) / 256f) * 255f;
        final float bValue = ((   input.b + 128) / 256f) * 255f;

        // Column 0 of every table is never read; here columns 1 to 3 hold the L, a and b curves.
        final int inputCurveL = lookupInputCurve(lValue, 1);
        final int inputCurveA = lookupInputCurve(aValue, 2);
        final int inputCurveB = lookupInputCurve(bValue, 3);

        // Dividing by 7.96875 maps the 0..255 curve output onto grid positions 0..32. For example
        // 255 becomes 32.0 and 100 becomes about 12.55.
        final float clutLIndex = inputCurveL / 7.96875f;
        final float clutAIndex = inputCurveA / 7.96875f;
        final float clutBIndex = inputCurveB / 7.96875f;

        // Floor and ceil pick the two neighbouring grid planes on each axis. On an exact grid
        // position the two coincide and the bias below is zero, so the blend reduces to that one
        // row.
        final int clutLow  = (int) Math.floor(clutLIndex);
        final int clutHigh = (int) Math.ceil( clutLIndex);
        final int clutLowA  = (int) Math.floor(clutAIndex);
        final int clutHighA = (int) Math.ceil( clutAIndex);
        final int clutLowB  = (int) Math.floor(clutBIndex);
        final int clutHighB = (int) Math.ceil( clutBIndex);

        final float bias  = clutLIndex - clutLow;
        final float biasA = clutAIndex - clutLowA;
        final float biasB = clutBIndex - clutLowB;

        // Grid rows are ordered with L slowest and b fastest, so row = L*1089 + a*33 + b; grid
        // point (12, 16, 16) gives 13068 + 528 + 16 = 13612. The suffix digits name which of L, a
        // and b use the high neighbour, and columns 1 to 4 hold C, M, Y and K.
        final int clutC000 = lookupCLUTByRow(clutLow  * 33 * 33 + clutLowA  * 33 + clutLowB, 1);
        final int clutM000 = lookupCLUTByRow(clutLow  * 33 * 33 + clutLowA  * 33 + clutLowB, 2);
        final int clutY000 = lookupCLUTByRow(clutLow  * 33 * 33 + clutLowA  * 33 + clutLowB, 3);
        final int clutK000 = lookupCLUTByRow(clutLow  * 33 * 33 + clutLowA  * 33 + clutLowB, 4);

        final int clutC100 = lookupCLUTByRow(clutHigh * 33 * 33 + clutLowA  * 33 + clutLowB, 1);
        final int clutM100 = lookupCLUTByRow(clutHigh * 33 * 33 + clutLowA  * 33 + clutLowB, 2);
        final int clutY100 = lookupCLUTByRow(clutHigh * 33 * 33 + clutLowA  * 33 + clutLowB, 3);
        final int clutK100 = lookupCLUTByRow(clutHigh * 33 * 33 + clutLowA  * 33 + clutLowB, 4);

        final int clutC010 = lookupCLUTByRow(clutLow  * 33 * 33 + clutHighA * 33 + clutLowB, 1);
        final int clutM010 = lookupCLUTByRow(clutLow  * 33 * 33 + clutHighA * 33 + clutLowB, 2);
        final int clutY010 = lookupCLUTByRow(clutLow  * 33 * 33 + clutHighA * 33 + clutLowB, 3);
        final int clutK010 = lookupCLUTByRow(clutLow  * 33 * 33 + clutHighA * 33 + clutLowB, 4);

        final int clutC110 = lookupCLUTByRow(clutHigh * 33 * 33 + clutHighA * 33 + clutLowB, 1);
        final int clutM110 = lookupCLUTByRow(clutHigh * 33 * 33 + clutHighA * 33 + clutLowB, 2);
        final int clutY110 = lookupCLUTByRow(clutHigh * 33 * 33 + clutHighA * 33 + clutLowB, 3);
        final int clutK110 = lookupCLUTByRow(clutHigh * 33 * 33 + clutHighA * 33 + clutLowB, 4);

        final int clutC001 = lookupCLUTByRow(clutLow  * 33 * 33 + clutLowA  * 33 + clutHighB, 1);
        final int clutM001 = lookupCLUTByRow(clutLow  * 33 * 33 + clutLowA  * 33 + clutHighB, 2);
        final int clutY001 = lookupCLUTByRow(clutLow  * 33 * 33 + clutLowA  * 33 + clutHighB, 3);
        final int clutK001 = lookupCLUTByRow(clutLow  * 33 * 33 + clutLowA  * 33 + clutHighB, 4);

        final int clutC101 = lookupCLUTByRow(clutHigh * 33 * 33 + clutLowA  * 33 + clutHighB, 1);
        final int clutM101 = lookupCLUTByRow(clutHigh * 33 * 33 + clutLowA  * 33 + clutHighB, 2);
        final int clutY101 = lookupCLUTByRow(clutHigh * 33 * 33 + clutLowA  * 33 + clutHighB, 3);
        final int clutK101 = lookupCLUTByRow(clutHigh * 33 * 33 + clutLowA  * 33 + clutHighB, 4);

        final int clutC011 = lookupCLUTByRow(clutLow  * 33 * 33 + clutHighA * 33 + clutHighB, 1);
        final int clutM011 = lookupCLUTByRow(clutLow  * 33 * 33 + clutHighA * 33 + clutHighB, 2);
        final int clutY011 = lookupCLUTByRow(clutLow  * 33 * 33 + clutHighA * 33 + clutHighB, 3);
        final int clutK011 = lookupCLUTByRow(clutLow  * 33 * 33 + clutHighA * 33 + clutHighB, 4);

        final int clutC111 = lookupCLUTByRow(clutHigh * 33 * 33 + clutHighA * 33 + clutHighB, 1);
        final int clutM111 = lookupCLUTByRow(clutHigh * 33 * 33 + clutHighA * 33 + clutHighB, 2);
        final int clutY111 = lookupCLUTByRow(clutHigh * 33 * 33 + clutHighA * 33 + clutHighB, 3);
        final int clutK111 = lookupCLUTByRow(clutHigh * 33 * 33 + clutHighA * 33 + clutHighB, 4);

        // Weights for the low neighbours. Each low and high weight pair sums to one, so the eight
        // corner weights below also sum to one.
        final float negBias  = 1 - bias;
        final float negBiasA = 1 - biasA;
        final float negBiasB = 1 - biasB;

        // Blends along L first, then a, then b; for example bias 0.25 between 40 and 60 gives 45
        // along L. The float result becomes a row index into the output table's cyan column.
        final int c = lookupOutputCurve(
             negBiasB * (
                    negBiasA * (clutC000 * negBias + clutC100 * bias) +
                    biasA	 * (clutC010 * negBias + clutC110 * bias)) +
             biasB	  * (
                    negBiasA * (clutC001 * negBias + clutC101 * bias) +
                    biasA	 * (clutC011 * negBias + clutC111 * bias))
        , 1);
        final int m = lookupOutputCurve(
             negBiasB * (
                    negBiasA * (clutM000 * negBias + clutM100 * bias) +
                    biasA    * (clutM010 * negBias + clutM110 * bias)) +
             biasB	  * (
                    negBiasA * (clutM001 * negBias + clutM101 * bias) +
                    biasA	 * (clutM011 * negBias + clutM111 * bias))
        , 2);
        final int y = lookupOutputCurve(
                negBiasB * (
                        negBiasA * (clutY000 * negBias + clutY100 * bias) +
                        biasA    * (clutY010 * negBias + clutY110 * bias)) +
                        biasB    * (
                        negBiasA * (clutY001 * negBias + clutY101 * bias) +
                        biasA    * (clutY011 * negBias + clutY111 * bias))
        , 3);
        final int k = lookupOutputCurve(
                negBiasB * (
                        negBiasA * (clutK000 * negBias + clutK100 * bias) +
                        biasA    * (clutK010 * negBias + clutK110 * bias)) +
                        biasB    * (
                        negBiasA * (clutK001 * negBias + clutK101 * bias) +
                        biasA    * (clutK011 * negBias + clutK111 * bias))
        , 4);

        // Output table values are divided by 255, giving fractions in 0..1 when the table holds
        // values in 0..255.
        final float[] cmyk = new float[] {0, 0, 0, 0};
        cmyk[0] = c / 255f;
        cmyk[1] = m / 255f;
        cmyk[2] = y / 255f;
        cmyk[3] = k / 255f;
        // Zero lightness forces full black ink, whatever K was interpolated.
        if (input.l == 0) {
            cmyk[3] = 1;
        }
        return cmyk;
    }

    private int lookupInputCurve(final double curveIndex, final int column) {
        return lookupCurveData(INPUT_CURVE, curveIndex, column);
    }

    private int lookupOutputCurve(final double curveIndex, final int column) {
        return lookupCurveData(OUTPUT_CURVE, curveIndex, column);
    }

    private int lookupCLUTByRow(final int curveIndex, final int column) {
        return lookupCurveData(CLUT_CURVE, curveIndex, column);
    }

    /**
     * An integral index reads that row directly. A fractional one reads the rows at floor and ceil
     * and returns low plus half their difference with integer division, whatever the fraction. So
     * 10 and 15 give 12, and 15 and 10 give 13.
     */
    private int lookupCurveData(final String curveKey, final double curveIndex, final int column) {
        if (curveIndex % 1 == 0) {
            return curves.get(curveKey).get((int) Math.round(curveIndex))[column];
        } else {
            final int low = curves.get(curveKey).get((int) Math.floor(curveIndex))[column];
            final int high = curves.get(curveKey).get((int) Math.ceil(curveIndex))[column];
            return Math.round((high - low) / 2) + low;
        }
    }

    /**
     * Returns "CMYK-" followed by the profile code given to the constructor.
     */
    public String getName() {
        return "CMYK-" + curveName;
    }

}
