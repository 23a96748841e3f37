package unnamed;

/**
 * Fixed-point trigonometry. Angles are radians in 16.16 (205887 is pi), results are 16.16.
 */
public class Trig {
    static final int PI = 205887;

    public static int sin(int angle) {
        return (int) (Math.sin(angle / 65536.0) * 65536.0);
    }

    public static int cos(int angle) {
        return (int) (Math.cos(angle / 65536.0) * 65536.0);
    }

    /**
     * The angle of the vector (dx, dy) from the x axis, in -pi..pi. Uses the approximation
     * atan(z) = z * (pi / 4 + 0.273 * (1 - z)) for 0 <= z <= 1, within 0.005 radians.
     */
    public static int hypotAngle(int dx, int dy) {
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = dy < 0 ? -(long) dy : dy;
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int z = (int) (((ax < ay ? ax : ay) << 16) / (ax < ay ? ay : ax));
        int angle = (int) ((long) z * (PI / 4 + (int) (17891L * (65536 - z) >> 16)) >> 16);
        if (ay > ax) {
            angle = PI / 2 - angle;
        }
        if (dx < 0) {
            angle = PI - angle;
        }
        return dy < 0 ? -angle : angle;
    }
}
