// Stand-in for JSR-184 (M3G). Transform: real 4x4 matrix math, row-major, translation at
// [3],[7],[11]. Starts as the identity. postScale and postRotate multiply on the right
// (M = M*S, M = M*R), so they leave the translation alone.
package javax.microedition.m3g;

public class Transform {
    private final float[] m = identity();

    public Transform() {
    }

    static float[] identity() {
        float[] a = new float[16];
        a[0] = a[5] = a[10] = a[15] = 1.0f;
        return a;
    }

    /**
     * Here and in set, a short array throws IndexOutOfBounds, not M3G's IllegalArgumentException.
     */
    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void postScale(float sx, float sy, float sz) {
        for (int r = 0; r < 4; r++) {
            m[r * 4] *= sx;
            m[r * 4 + 1] *= sy;
            m[r * 4 + 2] *= sz;
        }
    }

    /** Rotates by angle degrees about the axis (ax,ay,az), which need not be unit length. */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return;
        }
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        double x = ax / len, y = ay / len, z = az / len;
        double rad = Math.toRadians(angle);
        double c = Math.cos(rad), s = Math.sin(rad), t = 1.0 - c;
        // Rodrigues' rotation matrix, row-major 3x3
        double[] rot = {
            t * x * x + c,     t * x * y - s * z, t * x * z + s * y,
            t * x * y + s * z, t * y * y + c,     t * y * z - s * x,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c
        };
        for (int r = 0; r < 4; r++) {
            double m0 = m[r * 4], m1 = m[r * 4 + 1], m2 = m[r * 4 + 2];
            for (int j = 0; j < 3; j++) {
                m[r * 4 + j] = (float) (m0 * rot[j] + m1 * rot[3 + j] + m2 * rot[6 + j]);
            }
        }
    }
}
