// Build step: writes the CMYK tables that color/CMYKColorProfile reads from the assets, for the two
// profiles "fogra39" and "USswopv2": <code>_inputcurves.txt (index L a b), <code>_outputcurves.txt
// (index C M Y K) with 256 rows each, and <code>_clut.txt (row C M Y K) with 33^3 rows, L slowest,
// b fastest; every value 0-255, one space between columns. They are made from a short plain rule,
// not from a measured profile: Lab (D50) -> sRGB -> naive CMY, grey-component replacement for K,
// and a dot-gain curve per channel. The profiles differ in black generation and dot gain.
// Usage: java tools/CmykTables.java <assets>/cmyk
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;

public class CmykTables {
    static final int GRID = 33;

    /** code, black start, black amount, dot-gain exponent for C/M/Y and for K */
    static final Object[][] PROFILES = {
        { "fogra39", 0.10, 0.95, 1.15, 1.10 },
        { "USswopv2", 0.20, 0.85, 1.25, 1.20 },
    };

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[0]);
        Files.createDirectories(dir);
        for (Object[] p : PROFILES) {
            String code = (String) p[0];
            double start = (Double) p[1], amount = (Double) p[2], cmyGain = (Double) p[3], kGain = (Double) p[4];

            StringBuilder in = new StringBuilder(), out = new StringBuilder();
            for (int i = 0; i < 256; i++) {
                in.append(i).append(' ').append(i).append(' ').append(i).append(' ').append(i).append('\n');
                int cmy = (int) Math.round(255 * Math.pow(i / 255.0, cmyGain));
                int k = (int) Math.round(255 * Math.pow(i / 255.0, kGain));
                out.append(i).append(' ').append(cmy).append(' ').append(cmy).append(' ').append(cmy).append(' ').append(k).append('\n');
            }

            StringBuilder clut = new StringBuilder(GRID * GRID * GRID * 18);
            int row = 0;
            for (int li = 0; li < GRID; li++) {
                for (int ai = 0; ai < GRID; ai++) {
                    for (int bi = 0; bi < GRID; bi++) {
                        // the grid points CMYKColorProfile interpolates between
                        double[] rgb = labToSrgb(li * 100.0 / (GRID - 1), ai * 8.0 - 128, bi * 8.0 - 128);
                        double c = 1 - rgb[0], m = 1 - rgb[1], y = 1 - rgb[2];
                        double grey = Math.min(c, Math.min(m, y));
                        double k = amount * Math.max(0, (grey - start) / (1 - start));
                        if (k < 1) {
                            c = (c - k) / (1 - k);
                            m = (m - k) / (1 - k);
                            y = (y - k) / (1 - k);
                        }
                        clut.append(row++).append(' ').append(to255(c)).append(' ').append(to255(m)).append(' ')
                            .append(to255(y)).append(' ').append(to255(k)).append('\n');
                    }
                }
            }

            Files.write(dir.resolve(code + "_inputcurves.txt"), in.toString().getBytes(StandardCharsets.UTF_8));
            Files.write(dir.resolve(code + "_outputcurves.txt"), out.toString().getBytes(StandardCharsets.UTF_8));
            Files.write(dir.resolve(code + "_clut.txt"), clut.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static int to255(double v) {
        return (int) Math.round(255 * Math.min(Math.max(v, 0), 1));
    }

    /** D50 Lab to gamma-encoded sRGB in 0..1 (clipped), with Bradford D50 -> D65 as the app does. */
    static double[] labToSrgb(double l, double a, double b) {
        double fy = (l + 16) / 116, fx = fy + a / 500, fz = fy - b / 200;
        double x = 0.96422 * finv(fx), y = finv(fy), z = 0.82521 * finv(fz);
        double x65 = 0.9555766 * x - 0.0230393 * y + 0.0631636 * z;
        double y65 = -0.0282895 * x + 1.0099416 * y + 0.0210077 * z;
        double z65 = 0.0122982 * x - 0.0204830 * y + 1.3299098 * z;
        return new double[] {
            encode(3.2404542 * x65 - 1.5371385 * y65 - 0.4985314 * z65),
            encode(-0.9692660 * x65 + 1.8760108 * y65 + 0.0415560 * z65),
            encode(0.0556434 * x65 - 0.2040259 * y65 + 1.0572252 * z65),
        };
    }

    static double finv(double t) {
        return t * t * t > 216.0 / 24389 ? t * t * t : (116 * t - 16) * 27 / 24389;
    }

    static double encode(double v) {
        v = Math.min(Math.max(v, 0), 1);
        return v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
    }
}
