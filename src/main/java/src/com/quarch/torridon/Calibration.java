package src.com.quarch.torridon;

import java.util.ArrayList;
import java.util.List;

/**
 * Current calibration of a PPM's 5V and 12V rails: points of (highest code, gain in uA per code, offset in uA),
 * each serving the codes above the point before it; a code's current is code x gain + offset
 */
public class Calibration {

    private static class CalPoint {
        final int code;
        final float gain;
        final float offset;

        CalPoint(int code, float gain, float offset) {
            this.code = code;
            this.gain = gain;
            this.offset = offset;
        }
    }

    private final List<CalPoint> v5Points = new ArrayList<CalPoint>();
    private final List<CalPoint> v12Points = new ArrayList<CalPoint>();

    public void add5VCalPoint(int code, float gain, float offset) {
        add(v5Points, new CalPoint(code, gain, offset));
    }

    public void add12VCalPoint(int code, float gain, float offset) {
        add(v12Points, new CalPoint(code, gain, offset));
    }

    private static void add(List<CalPoint> points, CalPoint point) {
        int i = 0;
        while (i < points.size() && points.get(i).code < point.code) i++;
        points.add(i, point);
    }

    /** current [uA] of a code: the first point whose code is not below it (the last for codes above all) */
    private static double uA(List<CalPoint> points, int code) {
        if (points.isEmpty()) return 0;
        CalPoint point = points.get(points.size() - 1);
        for (CalPoint p : points) {
            if (code <= p.code) {
                point = p;
                break;
            }
        }
        return code * (double) point.gain + point.offset;
    }

    public int get5VCurrentCalResult(int code) {
        return (int) Math.round(uA(v5Points, code) / 1000);
    }

    public int get12VCurrentCalResult(int code) {
        return (int) Math.round(uA(v12Points, code) / 1000);
    }

    public int get5VCurrentCaluAResult(int code) {
        return (int) Math.round(uA(v5Points, code));
    }

    public int get12VCurrentCaluAResult(int code) {
        return (int) Math.round(uA(v12Points, code));
    }
}
