/**
 * Derives fixed vertical offsets from the height of image 19 and holds constant size and region
 * tables. Image 19 must already be loaded when this class is first used, or its static initializer
 * fails.
 */
public final class LayoutConstants {

    // Y positions derived from the menu bar image height
    public static final int titleY;
    public static final int buttonY;
    public static final int footerY;

    public static final int[] glyphWidths;

    public static final int[] lineHeights;

    public static final int[][] frameRegions;

    static {
        // With an image height of 40: titleY is 160-10-25-6 = 119, buttonY is 160-10-26+25 = 149,
        // and footerY is 160-40-9 = 111.
        titleY = 160 - ImageCache.images[19].getHeight() / 4 - 25 - 6;
        buttonY = 160 - ImageCache.images[19].getHeight() / 4 - 26 + 25;
        footerY = 160 - ImageCache.images[19].getHeight() - 9;

        glyphWidths = new int[] {9, 85};
        lineHeights = new int[] {26, 8, 6, 6, 8, 5, 5};

        // Entries 0 and 1 are null, so readers of those indices get null.
        frameRegions = new int[][] {
            null,
            null,
            {31, 0, 21, 0},
            {24, 0, 17, 0},
            {22, 15, 27, 15},
            {29, 0, 22, 0},
            {32, 0, 20, 0},
            {30, 0, 22, 0},
            {18, 0, 10, 0}
        };
    }
}
