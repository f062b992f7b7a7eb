/**
 * Sine and cosine in 16.16 fixed point (65536 = 1.0), one entry per degree. Entry i is for the
 * angle 90 - i, so (r * sinTable[i] >> 16, r * cosTable[i] >> 16) runs clockwise round the circle
 * on screen (y down) from its right-hand point: 0-89 lower right, 90-179 lower left, 180-269
 * upper left, 270-359 upper right, the quadrants the iris and wipe fill loops expect.
 */
public final class MathTables {

    public static final int[] sinTable = new int[360];
    public static final int[] cosTable = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            // For example, entry 0 is (65536, 0), the right-hand point, and entry 90 is (0,
            // 65536), straight down on screen.
            sinTable[i] = (int) Math.round(Math.sin(Math.toRadians(90 - i)) * 65536);
            cosTable[i] = (int) Math.round(Math.cos(Math.toRadians(90 - i)) * 65536);
        }
    }
}
