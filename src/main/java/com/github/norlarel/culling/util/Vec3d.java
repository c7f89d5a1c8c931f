package com.github.norlarel.culling.util;

/**
 * Mutable point or vector for the ray trace.
 */
public class Vec3d {

    public double x;
    public double y;
    public double z;

    public Vec3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3d addVector(double dx, double dy, double dz) {
        // Gives a new point and leaves this one as it is, though the fields stay public and
        // mutable.
        return new Vec3d(x + dx, y + dy, z + dz);
    }

    public double squareDistanceTo(Vec3d vec) {
        double dx = vec.x - x;
        double dy = vec.y - y;
        double dz = vec.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // The point on the segment from this to vec where x has the given value, or null where the
    // segment doesn't reach it; likewise for y and z.
    public Vec3d getIntermediateWithXValue(Vec3d vec, double value) {
        return pointAt(vec, fraction(x, vec.x, value));
    }

    public Vec3d getIntermediateWithYValue(Vec3d vec, double value) {
        return pointAt(vec, fraction(y, vec.y, value));
    }

    public Vec3d getIntermediateWithZValue(Vec3d vec, double value) {
        return pointAt(vec, fraction(z, vec.z, value));
    }

    // A segment parallel to the plane gives an infinite or NaN fraction, which fails the range
    // check like a plane beyond either end.
    private static double fraction(double from, double to, double value) {
        // From x 0.5 to 10.5 with value 5 the fraction is 4.5 / 10 = 0.45; value 11 gives 1.05,
        // outside 0 to 1, so the getters give null.
        double fraction = (value - from) / (to - from);
        return fraction >= 0.0D && fraction <= 1.0D ? fraction : Double.NaN;
    }

    private Vec3d pointAt(Vec3d vec, double fraction) {
        if (Double.isNaN(fraction)) return null;
        // Each coordinate moves by the same fraction, so the point stays on the segment and its
        // chosen coordinate equals value up to rounding.
        return new Vec3d(x + (vec.x - x) * fraction, y + (vec.y - y) * fraction, z + (vec.z - z) * fraction);
    }
}
