/*
 * Renders strings from a bitmap font image whose glyphs sit side by side in a strip. glyphIndex
 * turns a character into a strip position, the run table in LayoutConstants.glyphWidths gives each
 * glyph's width (charWidth) and x position (glyphOffset), and drawText copies glyphs one at a time
 * through ImageCache. Font, alignment and mirror state are shared statics set before drawing; the
 * setters that change them, except setFont's spacing, do nothing while drawText runs, as tracked
 * by the drawing flag. A two-row font image lets the mirror setters pick the lower row as the
 * source.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapText {

    private static Image fontImage = null;
    private static int glyphHeight;
    /**
     * Horizontal mode read by drawText: 1 ends the text at x, 3 centres it on x, and any other
     * value starts it at baseX.
     */
    private static int alignment = 1;
    private static int baseX = 0;
    /**
     * Vertical shift added to y for every glyph, derived from glyphHeight by setAlignment.
     */
    private static int alignOffset = 0;
    private static boolean mirrored = false;
    /**
     * Top row of the strip to copy from: 0, or glyphHeight when the lower row is selected.
     */
    private static int sourceY = 0;
    private static int spacing = 0;
    /**
     * True only while drawText runs; the guarded setters check it and leave state unchanged.
     */
    private static boolean drawing = false;

    public BitmapText() {
    }

    // glyphWidths holds runs as pairs of (glyph width, last glyph index of the run)
    private static int charWidth(char ch) {
        int glyphIndex = glyphIndex(ch);
        int i = 1;
        // Walks the odd slots, each the last index of a run, until one reaches glyphIndex, then
        // returns the width in the slot before it; with runs {5, 25, 4, 40}, index 30 passes 25,
        // stops at 40 and yields 4. Past the end of the table it returns -1.
        while (glyphIndex > LayoutConstants.glyphWidths[i]) {
            i += 2;
            if (i >= LayoutConstants.glyphWidths.length) {
                return -1;
            }
        }
        return LayoutConstants.glyphWidths[i - 1];
    }

    private static int textWidth(String str) {
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            // Each glyph adds its width minus one, so neighbours share a one-pixel column; two
            // 8-pixel glyphs measure 14.
            width = (width + charWidth(str.charAt(i))) - 1;
        }
        return width;
    }

    public static void drawText(Graphics g, String text, int x, int y) {
        drawing = true;
        // Only modes 1 and 3 replace this start position; other modes begin at baseX.
        int drawX = baseX;
        int drawY = alignOffset;
        if (g != null && fontImage != null && (text != null && text != "")) {
            switch (alignment) {
                case 1:
                    // Right alignment: the text ends at x.
                    drawX = x - textWidth(text);
                    break;
                case 3:
                    // Integer halving: a 15-pixel text at x 120 starts at 113.
                    drawX = x - (textWidth(text) / 2);
                    break;
            }
            for (int i = 0; i < text.length(); i++) {
                int glyphIndex = glyphIndex(text.charAt(i));
                // dots and dashes are nudged right while drawn, then the shift is undone
                if (text.charAt(i) == '.') {
                    drawX += 2;
                }
                if (text.charAt(i) == '-') {
                    drawX++;
                }
                // Characters with no glyph, space included, advance by the space width instead of
                // drawing.
                if (glyphIndex != -1) {
                    // The strip x from glyphOffset, sourceY, the glyph's width and glyphHeight
                    // select the source; the glyph lands at y plus alignOffset.
                    ImageCache.drawImageClipped(g, fontImage, glyphOffset(text.charAt(i)), sourceY, charWidth(text.charAt(i)), glyphHeight, drawX, y + drawY, 0);
                    // The advance matches textWidth's width-minus-one step, so measured and drawn
                    // lengths agree.
                    drawX = (drawX + charWidth(text.charAt(i))) - 1;
                } else {
                    drawX += spaceWidth();
                }
                // Undoes the earlier nudge, so only the dot or dash itself moves and the following
                // characters keep their place.
                if (text.charAt(i) == '.') {
                    drawX -= 2;
                }
                if (text.charAt(i) == '-') {
                    drawX--;
                }
            }
        }
        // Runs even when nothing was drawn, resetting the clip through ImageCache.
        ImageCache.setScreenClip(g);
        drawing = false;
    }

    private static void setFontImage(Image image, boolean twoRows) {
        if (!drawing) {
            fontImage = image;
            if (twoRows) {
                // With two rows each glyph is half the image tall, and the mirror setters use this
                // height to reach the lower half.
                glyphHeight = fontImage.getHeight() / 2;
            } else {
                glyphHeight = fontImage.getHeight();
            }
        }
    }

    public static void setFont(Image image, boolean twoRows, int space) {
        setFontImage(image, twoRows);
        // Spacing is stored even while drawing, unlike the image.
        spacing = space;
    }

    public static void setAlignment(int base, int align) {
        if (!drawing) {
            alignment = align;
            // Only align 2 also resets baseX.
            switch (align) {
                case 2:
                    baseX = 0;
                    break;
            }
            // base picks the vertical anchor: 2 puts y at the glyph bottom, 3 at its middle,
            // anything else at its top; with glyphHeight 12, base 3 gives -6. glyphHeight is read
            // now, so the font must be set first.
            switch (base) {
                case 2:
                    alignOffset = -glyphHeight;
                    break;
                case 3:
                    alignOffset = -(glyphHeight / 2);
                    break;
                default:
                    alignOffset = 0;
                    break;
            }
        }
    }

    public static boolean toggleMirror() {
        // Returns the new state, or the unchanged one while drawing; sourceY comes from
        // glyphHeight at this call and is not refreshed by a later setFont.
        if (drawing) {
            return mirrored;
        }
        mirrored = !mirrored;
        if (mirrored) {
            sourceY = glyphHeight;
        } else {
            sourceY = 0;
        }
        return mirrored;
    }

    public static boolean setMirror(boolean mirror) {
        if (drawing) {
            return mirrored;
        }
        // Returns the state before the change, whereas toggleMirror returns the new one.
        boolean previous = mirrored;
        mirrored = mirror;
        if (mirrored) {
            sourceY = glyphHeight;
            return previous;
        }
        sourceY = 0;
        return previous;
    }

    public static int spaceWidth() {
        // The width of the first run in glyphWidths doubles as the space advance.
        return LayoutConstants.glyphWidths[0];
    }

    // Maps a character code to its position in the font strip, -1 if it has none
    private static int glyphIndex(int ch) {
        // Explicit cases cover punctuation, lowercase a to j (75 to 84) and accented capitals; 199
        // and 231 share glyph 69.
        switch (ch) {
            case 32:
                return -1;
            case 33:
                return 36;
            case 35:
                return 86;
            case 37:
                return 72;
            case 39:
                return 40;
            case 40:
                return 45;
            case 41:
                return 46;
            case 42:
                return 87;
            case 44:
                return 41;
            case 45:
                return 44;
            case 46:
                return 42;
            case 47:
                return 71;
            case 58:
                return 43;
            case 63:
                return 38;
            case 64:
                return 73;
            case 97:
                return 75;
            case 98:
                return 76;
            case 99:
                return 77;
            case 100:
                return 78;
            case 101:
                return 79;
            case 102:
                return 80;
            case 103:
                return 81;
            case 104:
                return 82;
            case 105:
                return 83;
            case 106:
                return 84;
            case 161:
                return 37;
            case 169:
                return 74;
            case 178:
                return 85;
            case 191:
                return 39;
            case 192:
                return 48;
            case 193:
                return 47;
            case 194:
                return 49;
            case 195:
                return 50;
            case 196:
                return 51;
            case 199:
            case 231:
                return 69;
            case 200:
                return 53;
            case 201:
                return 52;
            case 202:
                return 54;
            case 203:
                return 55;
            case 204:
                return 57;
            case 205:
                return 56;
            case 206:
                return 58;
            case 207:
                return 59;
            case 209:
                return 70;
            case 210:
                return 61;
            case 211:
                return 60;
            case 212:
                return 62;
            case 213:
                return 63;
            case 214:
                return 64;
            case 217:
                return 66;
            case 218:
                return 65;
            case 219:
                return 67;
            case 220:
                return 68;
            default:
                // A to Z take indices 0 to 25.
                if (ch > 64 && ch < 91) {
                    return ch - 65;
                }
                // Anything left outside '0' to '9', such as other lowercase letters, has no glyph.
                if (ch <= 47 || ch >= 58) {
                    return -1;
                }
                // Digits follow the capitals: '0' (48) maps to 26 and '9' (57) to 35.
                return ch - 22;
        }
    }

    // Horizontal pixel offset of the glyph in the font strip, summing the widths of all preceding runs
    private static int glyphOffset(char ch) {
        int glyphIndex = glyphIndex(ch);
        int lastIndex = 0;
        int offset = 0;
        int i = 1;
        // Each run passed adds its width times its glyph count; with runs {5, 25, 4, 40}, index 30
        // gets 5 × 25 = 125 from the first run plus 4 × (30 − 25) = 20, so x 145.
        while (glyphIndex > LayoutConstants.glyphWidths[i]) {
            offset += LayoutConstants.glyphWidths[i - 1] * (LayoutConstants.glyphWidths[i] - lastIndex);
            lastIndex = LayoutConstants.glyphWidths[i];
            i += 2;
            if (i >= LayoutConstants.glyphWidths.length) {
                return -1;
            }
        }
        return offset + (LayoutConstants.glyphWidths[i - 1] * (glyphIndex - lastIndex));
    }

    /**
     * Sets the source row the way setMirror does but leaves the mirrored flag alone, so a later
     * toggleMirror flips the old flag.
     */
    public static void setMirrorOffset(boolean mirrored) {
        if (!drawing) {
            if (mirrored) {
                sourceY = glyphHeight;
            } else {
                sourceY = 0;
            }
        }
    }

    public static int getGlyphHeight() {
        return glyphHeight;
    }

    /**
     * Read by MessageBox to place its soft-key labels.
     */
    public static int getSpacing() {
        return spacing;
    }
}
