/*
 * Draws a horizontal progress bar from three filled rectangles, a border, a track and a fill
 * scaled to a 0–100 percentage, with an optional image centred above it, using static state shared
 * by all callers. It also holds a shared Random for a bounded random helper.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar {

    private static int barX = 30;
    private static int barY = 300;
    private static int borderWidth = 1;
    private static int barWidth = 179;
    private static int barHeight = 6;
    private static int[] borderColor = {249, 213, 106};
    private static int[] trackColor = {187, 54, 36};
    private static int[] fillColor = {228, 154, 31};
    private static int progress = 0;
    public static Random random = new Random();
    private static Image barImage;

    public ProgressBar() {
    }

    /**
     * Clamps to 0–100: 150 becomes 100 and -5 becomes 0.
     */
    public static void setProgress(int value) {
        if (value < 0) {
            progress = 0;
        } else if (value > 100) {
            progress = 100;
        } else {
            progress = value;
        }
    }

    public static void setBorderColor(int red, int green, int blue) {
        borderColor[0] = red;
        borderColor[1] = green;
        borderColor[2] = blue;
    }

    public static void setTrackColor(int red, int green, int blue) {
        trackColor[0] = red;
        trackColor[1] = green;
        trackColor[2] = blue;
    }

    public static void setFillColor(int red, int green, int blue) {
        fillColor[0] = red;
        fillColor[1] = green;
        fillColor[2] = blue;
    }

    public static void setBarImage(Image image) {
        barImage = image;
    }

    public static void drawProgress(Graphics g) {
        if (barImage != null) {
            // Centred in 240 pixels, with its bottom edge 2 pixels above the border's top.
            g.drawImage(barImage, (240 - barImage.getWidth()) / 2, (barY - barImage.getHeight()) - borderWidth - 2, 0);
        }
        g.setColor(borderColor[0], borderColor[1], borderColor[2]);
        // The border is grown by borderWidth on every side, giving 29, 299, 181 × 8 with the
        // defaults; the track and fill then cover its inside.
        g.fillRect(barX - borderWidth, barY - borderWidth, barWidth + (borderWidth * 2), barHeight + (borderWidth * 2));
        g.setColor(trackColor[0], trackColor[1], trackColor[2]);
        g.fillRect(barX, barY, barWidth, barHeight);
        g.setColor(fillColor[0], fillColor[1], fillColor[2]);
        // Integer width: 50 percent of 179 gives 89.
        g.fillRect(barX, barY, (barWidth * progress) / 100, barHeight);
    }

    public static int randomUpTo(int max) {
        // The remainder lies in -max to max and abs folds it to 0 to max; with max 5 and nextInt
        // -13, the remainder -1 gives 1.
        return Math.abs(random.nextInt() % (max + 1));
    }
}
