/*
 * Draws and tracks a title bar, an optional subtitle and two soft-key labels along the screen
 * edges, plus centred message and button panels, all from static state. Panels are cut from
 * ImageCache image 19, whose top half is the normal look and bottom half the pressed look. Text
 * goes through BitmapText, and each label draw switches it to top-and-centre alignment and then
 * back to centre-and-centre. pressKey and releaseKey set and clear the flags that pick the half,
 * and setShown hides the soft keys and clears their flags.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox {

    /**
     * The "" literal means no label, and pressKey ignores a key whose label is empty.
     */
    private static String leftSoftText = "", rightSoftText = "";
    private static String titleText, subtitleText;
    /**
     * Set by key presses so the lower, pressed half of image 19 is drawn.
     */
    private static boolean leftSoftPressed = false, rightSoftPressed = false;
    private static boolean titleHighlighted = false;
    private static int titleY = 0;
    /**
     * While true, soft keys are not drawn and key presses don't mark them pressed.
     */
    private static boolean shown = false;

    public MessageBox() {
    }

    public static void drawTitle(Graphics graphics) {
        if (titleText != "") {
            if (titleHighlighted) {
                // The panel is spaceWidth × 10 + 5 wide, 65 for spaceWidth 6, cut from the right
                // end of image 19 and placed at screen x 0; the highlighted look starts at half
                // the image height.
                ImageCache.drawImageClipped(graphics, ImageCache.images[19], ImageCache.images[19].getWidth() - ((BitmapText.spaceWidth() * 10) + 5), ImageCache.images[19].getHeight() / 2, (BitmapText.spaceWidth() * 10) + 5, ImageCache.images[19].getHeight() / 2, 0, titleY, 0);
            } else {
                ImageCache.drawImageClipped(graphics, ImageCache.images[19], ImageCache.images[19].getWidth() - ((BitmapText.spaceWidth() * 10) + 5), 0, (BitmapText.spaceWidth() * 10) + 5, ImageCache.images[19].getHeight() / 2, 0, titleY, 0);
            }
            // Top-aligned and centred on half the label width, 30 for spaceWidth 6; afterwards the
            // alignment returns to (3, 3), which drawCenterText and drawButton then draw with.
            BitmapText.setAlignment(1, 3);
            BitmapText.drawText(graphics, titleText, (BitmapText.spaceWidth() * 10) / 2, titleY);
            BitmapText.setAlignment(3, 3);
            if (subtitleText != null && subtitleText != "") {
                // The subtitle panel is the left end of image 19, placed flush with the right edge
                // of the 240-pixel width: x 175 for spaceWidth 6.
                ImageCache.drawImageClipped(graphics, ImageCache.images[19], 0, 0, (BitmapText.spaceWidth() * 10) + 5, ImageCache.images[19].getHeight() / 2, 240 - ((BitmapText.spaceWidth() * 10) + 5), titleY, 0);
                BitmapText.setAlignment(1, 3);
                BitmapText.drawText(graphics, subtitleText, 240 - ((BitmapText.spaceWidth() * 10) / 2), titleY);
                BitmapText.setAlignment(3, 3);
            }
        }
    }

    public static void setTitleText(String text) {
        System.currentTimeMillis();
        // Each new title restarts at the top row.
        titleY = 0;
        titleText = text;
    }

    public static void setSoftTexts(String left, String right) {
        // Unlike clearSoftTexts, this keeps the pressed flags as they are.
        leftSoftText = left;
        rightSoftText = right;
    }

    public static void clearSoftTexts() {
        leftSoftText = "";
        leftSoftPressed = false;
        rightSoftText = "";
        rightSoftPressed = false;
    }

    public static void drawSoftTexts(Graphics g) {
        if (!shown) {
            drawLeftSoftText(g);
            drawRightSoftText(g);
        }
    }

    private static void drawLeftSoftText(Graphics g) {
        if (leftSoftText != "" && ImageCache.images[19] != null) {
            if (leftSoftPressed) {
                // The label row is 320 minus glyph height plus spacing, at the bottom of the
                // 320-pixel height; glyphHeight 14 and spacing 2 give y 308.
                ImageCache.drawImageClipped(g, ImageCache.images[19], (ImageCache.images[19].getWidth() - (BitmapText.spaceWidth() * 10)) - 5, ImageCache.images[19].getHeight() / 2, (BitmapText.spaceWidth() * 10) + 5, ImageCache.images[19].getHeight() / 2, 0, (320 - BitmapText.getGlyphHeight()) + BitmapText.getSpacing(), 0);
            } else {
                ImageCache.drawImageClipped(g, ImageCache.images[19], (ImageCache.images[19].getWidth() - (BitmapText.spaceWidth() * 10)) - 5, 0, (BitmapText.spaceWidth() * 10) + 5, ImageCache.images[19].getHeight() / 2, 0, (320 - BitmapText.getGlyphHeight()) + BitmapText.getSpacing(), 0);
            }
            BitmapText.setAlignment(1, 3);
            BitmapText.drawText(g, leftSoftText, (BitmapText.spaceWidth() * 10) / 2, (320 - BitmapText.getGlyphHeight()) + BitmapText.getSpacing());
            BitmapText.setAlignment(3, 3);
        }
    }

    private static void drawRightSoftText(Graphics g) {
        if (rightSoftText != "" && ImageCache.images[19] != null) {
            if (rightSoftPressed) {
                // Mirror of the left label: the source comes from the image's left end and is
                // placed at 240 minus the panel width.
                ImageCache.drawImageClipped(g, ImageCache.images[19], 0, ImageCache.images[19].getHeight() / 2, (BitmapText.spaceWidth() * 10) + 5, ImageCache.images[19].getHeight() / 2, 240 - ((BitmapText.spaceWidth() * 10) + 5), (320 - BitmapText.getGlyphHeight()) + BitmapText.getSpacing(), 0);
            } else {
                ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0, (BitmapText.spaceWidth() * 10) + 5, ImageCache.images[19].getHeight() / 2, 240 - ((BitmapText.spaceWidth() * 10) + 5), (320 - BitmapText.getGlyphHeight()) + BitmapText.getSpacing(), 0);
            }
            BitmapText.setAlignment(1, 3);
            BitmapText.drawText(g, rightSoftText, 240 - ((BitmapText.spaceWidth() * 10) / 2), (320 - BitmapText.getGlyphHeight()) + BitmapText.getSpacing());
            BitmapText.setAlignment(3, 3);
        }
    }

    public static void setLeftPressed() {
        leftSoftPressed = true;
    }

    public static void clearLeftPressed() {
        leftSoftPressed = false;
    }

    public static void clearRightPressed() {
        rightSoftPressed = false;
    }

    public static void setRightSoftText(String string) {
        rightSoftText = string;
    }

    public static void drawCenterText(Graphics g, String text) {
        if (text != null && text != "") {
            // Anchor 17 is Graphics.HCENTER | TOP, so the images centre on x 120; image 19 appears
            // only when there is text, image 21 always.
            g.drawImage(ImageCache.images[19], 120, 78, 17);
        }
        g.drawImage(ImageCache.images[21], 120, 93, 17);
        if (text != null && text != "") {
            // Uses the BitmapText alignment left current, centred both ways after this class's
            // label draws, so the text centres on (120, 86).
            BitmapText.drawText(g, text, 120, 86);
        }
    }

    public static void drawButton(Graphics g, String text) {
        if (text != null && text != "") {
            g.drawImage(ImageCache.images[19], 120, 79, 17);
        }
        // image 21 is drawn through two clip windows, each showing a different third of it
        g.setClip(120 - (ImageCache.images[21].getWidth() / 2), 93 - ((ImageCache.images[21].getHeight() / 3) / 2) + (ImageCache.images[21].getHeight() / 12), ImageCache.images[21].getWidth(), (ImageCache.images[21].getHeight() / 3) + (ImageCache.images[21].getHeight() / 3));
        g.drawImage(ImageCache.images[21], 120, (93 - ((ImageCache.images[21].getHeight() / 3) / 2)) + (ImageCache.images[21].getHeight() / 12), 17);
        // For an image 100 wide and 36 tall the first window is x 70, y 90, 100 × 24 over the
        // image placed at y 90; this second one starts at y 108 and is 24 tall, over the image
        // placed at y 96.
        g.setClip(120 - (ImageCache.images[21].getWidth() / 2), ((ImageCache.images[21].getHeight() / 3) + 93) + (ImageCache.images[21].getHeight() / 12), ImageCache.images[21].getWidth(), (ImageCache.images[21].getHeight() / 3) + (ImageCache.images[21].getHeight() / 3));
        g.drawImage(ImageCache.images[21], 120, (ImageCache.images[21].getHeight() / 12) + 93, 17);
        if (text != null && text != "") {
            // The clip goes back to the full screen before the text, otherwise the second window
            // would cut it.
            ImageCache.setScreenClip(g);
            BitmapText.drawText(g, text, 120, 86);
        }
    }

    public static void setShown(boolean visible) {
        // Changing visibility drops any pressed soft key, so it won't be drawn pressed later.
        shown = visible;
        leftSoftPressed = false;
        rightSoftPressed = false;
    }

    public static boolean isShown() {
        return shown;
    }

    /**
     * Returns whether the key was consumed: -7 and -6 for the right and left labels, 49 for the
     * title, each only when its text is set; while shown the key is still consumed but nothing is
     * marked.
     */
    public static boolean pressKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (rightSoftText == "") {
                    return false;
                }
                if (!shown) {
                    rightSoftPressed = true;
                }
                return true;
            case -6:
                if (leftSoftText == "") {
                    return false;
                }
                if (!shown) {
                    leftSoftPressed = true;
                }
                return true;
            case 49:
                if (titleText == "") {
                    return false;
                }
                if (!shown) {
                    titleHighlighted = true;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true only when the matching press was recorded, and clears it.
     */
    public static boolean releaseKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (!rightSoftPressed) {
                    return false;
                }
                rightSoftPressed = false;
                return true;
            case -6:
                if (!leftSoftPressed) {
                    return false;
                }
                leftSoftPressed = false;
                return true;
            case 49:
                if (!titleHighlighted) {
                    return false;
                }
                titleHighlighted = false;
                return true;
            default:
                return false;
        }
    }

    public static void clearTitleHighlight() {
        titleHighlighted = false;
    }
}
