/*
 * Runs the whole app through AppDriver to check the intro's language list, Android's pause and
 * resume, QUIT with its question, and the Back key. Each test starts the app afresh and waits on
 * title states, or on pixels and texts found on the screen. It then asserts on canvas flags, the
 * tune's media player, the record stores, the app's files and whether the process was killed.
 */
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Process;

import com.sylelin.dorbezo.util.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

import javax.microedition.lcdui.Display;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

/** The intro, Android's pause, QUIT and the Back key, through Main as the app joins it. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LifecycleTest {

    @Test
    public void introOffersTheLanguagesAndTheMenuComesInTheChosenOneWithMovingHighlight() {
        AppDriver app = AppDriver.start(true);
        app.waitFor("the language list", () -> app.titleState() == 3, 30000);
        app.key(KEYCODE_8);
        // One press of 8 moves from language 0 to language 1.
        assertEquals("8 moves to the second language", 1, app.canvas().getLanguage());
        app.toMainMenu(false);

        // The first index of GameTexts.texts picks the language; 146 is the y at which barPixel
        // places item 0, so text 20 is looked for on that row.
        app.waitFor("the menu in Spanish", () -> AppDriver.shows(app.screen(), GameTexts.texts[1][20], 146), 5000);
        Bitmap before = app.screen();
        assertFalse(AppDriver.shows(before, GameTexts.texts[0][20], 146));
        // Before the move, item 0's bar and item 1's bar must differ so that the highlight can be
        // seen moving: after 8, item 1 takes item 0's old colour and item 0 takes item 1's.
        assertNotEquals(barPixel(before, 0), barPixel(before, 1));
        app.key(KEYCODE_8);
        app.waitFor("the highlight on the second item", () -> barPixel(app.screen(), 1) == barPixel(before, 0), 5000);
        assertEquals("and off the first", barPixel(before, 1), barPixel(app.screen(), 0));
    }

    @Test
    public void androidPauseStopsTheTuneAndShowsTheInterruptedOverlayUntil5IsReleased() {
        AppDriver app = AppDriver.start(true);
        MainCanvas canvas = app.toMainMenu(true);
        MediaPlayer tune = AppDriver.tune().getMediaPlayer();
        assertTrue(tune.isPlaying());
        // The menu's pixel at 5,5 is kept, so that leaving the overlay can be detected by this
        // pixel coming back.
        int menuPixel = AppDriver.gamePixel(app.screen(), 5, 5);

        app.pause();
        assertTrue("pauseApp hid the canvas", canvas.isHidden());
        assertFalse(tune.isPlaying());
        app.resume();
        // The overlay is recognised by a light blue near 5,5 and by text 33 of language 0 drawn at
        // y 86.
        app.waitFor("the overlay", () -> AppDriver.near(AppDriver.gamePixel(app.screen(), 5, 5), Color.rgb(116, 181, 253))
                && AppDriver.shows(app.screen(), GameTexts.texts[0][33], 86), 5000);

        app.key(KEYCODE_5);
        assertFalse(canvas.isHidden());
        app.waitFor("the menu and its tune again",
                () -> AppDriver.gamePixel(app.screen(), 5, 5) == menuPixel && tune.isPlaying(), 5000);
    }

    @Test
    public void quitYesEndsTheAppAndTheChosenLanguageAndSoundOutliveIt() throws Exception {
        AppDriver app = AppDriver.start(true);
        app.waitFor("the language list", () -> app.titleState() == 3, 30000);
        app.key(KEYCODE_8);
        app.toMainMenu(true);
        // Sound is stored as 1 by toMainMenu(true), and the language as 1 because 8 was pressed
        // once.
        assertArrayEquals("states: sound on, the second language", new byte[] {1, 1}, AppDriver.record("states", 1));
        File appDir = new File("/data/data/" + app.activity.getPackageName());
        assertTrue("the tune's temporary file", appDir.listFiles(File::isFile).length > 0);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // From the first item, up wraps round to the last item, QUIT.
        app.keys(KEYCODE_2, KEYCODE_5); // up wraps to QUIT
        app.waitFor("ARE YOU SURE?", () -> AppDriver.shows(app.screen(), GameTexts.texts[1][22], 86), 10000);
        app.key(KEYCODE_MENU); // YES
        app.waitFor("the activity to be destroyed", app.activity::isDestroyed, 10000);
        assertTrue(app.activity.isFinishing());
        assertNull("MidletApp.exit dropped the display", Display.getInstance());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("the temporary files are removed", 0, appDir.listFiles(File::isFile).length);
        // The record stores are expected to outlive the killed process unchanged.
        assertArrayEquals("the stores stay", new byte[] {1, 1}, AppDriver.record("states", 1));
    }

    @Test
    public void backKeyIsTheRightSoftKeyFromTheViewAndFromTheActivity() {
        AppDriver app = AppDriver.start(true);
        app.waitFor("the language list", () -> app.titleState() == 3, 30000);
        // With focus on canvasImpl, Back reaches the view first and is sent on as the right soft
        // key.
        assertTrue(Device.getInstance().getUI().canvasImpl.hasFocus());
        app.key(KEYCODE_BACK); // confirms the language as -7
        app.waitFor("the sound question", () -> app.titleState() == 0, 10000);

        // Without focus, Back takes the activity's path to Display.onKeyBack instead; the sound
        // question must still get NO, and the activity must not finish.
        Device.getInstance().getUI().canvasImpl.clearFocus();
        assertFalse(Device.getInstance().getUI().canvasImpl.hasFocus());
        app.key(KEYCODE_BACK); // the activity hands it to Display.onKeyBack: NO
        app.waitFor("PRESS 5", () -> app.titleState() == 2, 10000);
        assertFalse(app.canvas().isSoundOn());
        assertFalse(app.activity.isFinishing());
    }

    /** A point of main-menu item i's bar, left of its text. */
    private static int barPixel(Bitmap screen, int i) {
        // x is 3 pixels inside the left edge of bar image 19 centred on 120; y is 146 plus 25 per
        // item, so item 1 is at 171.
        return AppDriver.gamePixel(screen, 120 - ImageCache.images[19].getWidth() / 2 + 3, 146 + 25 * i);
    }
}
