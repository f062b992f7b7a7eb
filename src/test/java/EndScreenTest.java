import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

/**
 * The end: with the cheat, the map's last node is completed, the curtain falls, the end screen
 * shows its picture with the credits rolling over it, and a key goes back to the main menu.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndScreenTest {

    @Test
    public void lastNodeCompletedShowsTheEndScreenAndAKeyGoesBackToTheMainMenu() {
        AppDriver app = AppDriver.start(true);
        // Every node open, then up to node 13 and from there to the last node, 22 (world 16).
        app.openEveryNode();
        app.walkTo(KEYCODE_2, 3);
        app.walkTo(KEYCODE_2, 6);
        app.key(KEYCODE_4);
        app.walkTo(KEYCODE_2, 9);
        app.walkTo(KEYCODE_2, 13);
        app.walkTo(KEYCODE_2, 16);
        app.key(KEYCODE_3);
        app.waitFor("the end screen", () -> app.canvas().endScreen != null, 20000);

        // The picture fills the left edge, where no credits line reaches; the credits text rolls
        // up over the middle of it.
        Bitmap end = ImageCache.images[44].getImpl().getBitmap();
        // Waits until more than 200 sampled pixels differ from the picture, which means the
        // credits have rolled into the strip.
        app.waitFor("the credits text over the picture", () -> textPixels(app.screen(), end) > 200, 15000);
        Bitmap screen = app.screen();
        // Every 9th row above the keypad and every 6th column of the left 24, where no credits
        // line reaches.
        for (int y = 0; y < 270; y += 9) {
            for (int x = 0; x < 24; x += 6) {
                assertTrue("the picture at " + x + "," + y, AppDriver.near(AppDriver.gamePixel(screen, x, y), end.getPixel(x, y)));
            }
        }

        app.key(KEYCODE_5);
        // Both conditions together: the menu is made and the end screen has been let go.
        app.waitFor("the main menu", () -> app.canvas().menuScreen != null && app.canvas().endScreen == null, 10000);
    }

    /** Game pixels above the keypad in the middle strip that differ from the picture. */
    private static int textPixels(Bitmap screen, Bitmap end) {
        int n = 0;
        for (int y = 0; y < 270; y++) {
            // Every other column from 40 to 198: 80 columns by 270 rows, 21600 samples.
            for (int x = 40; x < 200; x += 2) {
                if (!AppDriver.near(AppDriver.gamePixel(screen, x, y), end.getPixel(x, y))) n++;
            }
        }
        return n;
    }
}
