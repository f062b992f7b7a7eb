import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * End screen after the last world: the end picture with the credits block of the current language
 * rolling up over it. Any action key returns to the main menu.
 */
public final class CreditsScreen {

    private MainCanvas canvas;
    private String[] lines;
    // Top of the first credits line; starts below the screen and moves up 2 px per tick.
    private int scrollY = 320;

    public CreditsScreen(MainCanvas canvas) {
        this.canvas = canvas;
        // Image 44 is the end picture that paint reads; its reference is taken and the cache
        // reloaded before the first paint, and releaseImages drops it again.
        ImageCache.addImageRef(44);
        ImageCache.reloadImages();
        lines = GameTexts.credits[canvas.getLanguage()];
        MessageBox.setSoftTexts(GameTexts.texts[canvas.getLanguage()][10], "");
        canvas.setFrameTime(50L);
        if (canvas.isSoundOn()) {
            canvas.soundPlayer.play("/audio/ice_win.mid", 1);
        }
    }

    public static void releaseImages() {
        ImageCache.releaseImageRef(44);
        ImageCache.reloadImages();
    }

    public void paint(Graphics g) {
        ImageCache.setScreenClip(g);
        // The curtain colour of the map fills what the picture leaves uncovered.
        g.setColor(20, 28, 74);
        g.fillRect(0, 0, 240, 320);
        Image end = ImageCache.images[44];
        g.drawImage(end, (240 - end.getWidth()) / 2, (320 - end.getHeight()) / 2, 0);
        // Rows glyphHeight + 2 px apart, in the second font colour, as on the menu's credits pages.
        BitmapText.setMirrorOffset(true);
        for (int i = 0; i < lines.length; i++) {
            int y = scrollY + i * (BitmapText.getGlyphHeight() + 2);
            // A row is drawn only while y lies within one glyph height of the screen; with 12 px
            // glyphs that is y from -11 to 331.
            if (y > -BitmapText.getGlyphHeight() && y < 320 + BitmapText.getGlyphHeight()) {
                BitmapText.drawText(g, lines[i], 120, y);
            }
        }
        BitmapText.setMirrorOffset(false);
        MessageBox.drawSoftTexts(g);
    }

    public boolean update() {
        if (canvas.consumeAction()) {
            canvas.setNextScreenId(2);
            return false;
        }
        // Once the last line has left the top, the block rolls in again from the bottom.
        scrollY -= 2;
        // The block is lines.length rows of glyphHeight + 2 px; 8 lines of 12 px glyphs give 112,
        // so scrollY restarts below -112.
        if (scrollY < -lines.length * (BitmapText.getGlyphHeight() + 2)) {
            scrollY = 320;
        }
        canvas.requestRepaint();
        return true;
    }

    /**
     * Every key only raises the action flag; update consumes it on its next call.
     */
    public void onKey(int keyCode) {
        canvas.signalAction();
    }
}
