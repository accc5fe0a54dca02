/*
 * Computes the distance in meters between two points on an ellipsoid, using Vincenty's inverse
 * method. It first converts both latitudes to reduced latitudes. It then refines the longitude on
 * the auxiliary sphere until two passes agree to within 1e-12 radians, and corrects the arc length
 * with a series in uSq. Coincident points return 0 at once.
 */
package com.ralbedor.guard.n1.patrol;

import com.ralbedor.guard.n1.duty.GeoPoint;
import com.ralbedor.guard.n1.duty.Geofence;

public abstract class CheckpointDistance {

    /**
     * Meters on the WGS-84 ellipsoid (Vincenty inverse). Falls back to the geofence distance
     * when the iteration does not converge within 200 steps.
     */
    public static double meters(GeoPoint a, GeoPoint b) {
        final double f = 0.0033528106647474805;
        final double b2 = 6.356752314245179E06;
        double L = Math.toRadians(b.getLongitude() - a.getLongitude());
        // The factor 0.9966471893352525 equals 1 - f, which turns a geodetic latitude into a
        // reduced latitude.
        double u1 = Math.atan(0.9966471893352525 * Math.tan(Math.toRadians(a.getLatitude())));
        double u2 = Math.atan(0.9966471893352525 * Math.tan(Math.toRadians(b.getLatitude())));
        double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1);
        double sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
        double lambda = L;
        double sinSigma, cosSigma, sigma, sinAlpha, cos2Alpha, cos2SigmaM;
        int i = 0;
        while (i < 200) {
            double sinLambda = Math.sin(lambda), cosLambda = Math.cos(lambda);
            sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda)
                    + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
            // Coincident points give a sinSigma of 0. Returning here also avoids dividing by
            // sinSigma a few lines below.
            if (sinSigma == 0) {
                return 0.0;
            }
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cos2Alpha = 1 - sinAlpha * sinAlpha;
            // A cos2Alpha of 0 means the path runs along the equator, so 0 is used instead of
            // dividing by it.
            cos2SigmaM = cos2Alpha == 0 ? 0 : cosSigma - 2 * sinU1 * sinU2 / cos2Alpha;
            double c = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
            double nextLambda = L + (1 - c) * f * sinAlpha
                    * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
            // Convergence means two passes differ by less than 1e-12 radians. Only then is the
            // distance series evaluated.
            if (Math.abs(nextLambda - lambda) < 1e-12) {
                // The denominator equals b2 squared.
                double uSq = cos2Alpha * 2.723316061075547E11 / 4.0408299984661445E13;
                double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
                double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
                double deltaSigma = B * sinSigma * (cos2SigmaM + B / 4
                        * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                        - B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
                // Multiplying by b2, the semi-minor axis, turns the corrected arc sigma -
                // deltaSigma into meters.
                return b2 * A * (sigma - deltaSigma);
            }
            i++;
            lambda = nextLambda;
        }
        // Reached only after 200 passes without convergence, which Vincenty's method is known to
        // suffer for nearly antipodal points.
        return Geofence.Companion.distanceMeters(a, b);
    }
}
