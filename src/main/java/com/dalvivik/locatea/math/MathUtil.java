/*
 * Converts speeds between meters per second and knots by way of kilometers per hour: times 3.6,
 * then divided by 1.852.
 */
package com.dalvivik.locatea.math;

public class MathUtil {

    public static float getKnots(float metersPerSecond) {
        float res = metersPerSecond * 3.6F;
        res /= 1.852F;
        return res;
    }

    public static float getMetersPerSecond(float knots) {
        float res = knots * 1.852F;
        res /= 3.6F;
        return res;
    }

}
