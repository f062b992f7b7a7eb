import android.media.MediaPlayer;

import com.sylelin.dorbezo.impl.AudioPlayerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main menu and its pages, from the first run's intro on, with the sound answered YES. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {

    private AppDriver app;

    @Before
    public void toMainMenu() {
        app = AppDriver.start(true);
        app.toMainMenu(true);
    }

    /** The left half of the text window (game x 20-108, y 100-220): clear of the page arrows. */
    private int[] leftOfText() {
        // A screen pixel is half a game pixel, so the 88 x 120 game area is 176 x 240 screen
        // pixels. Game x 20 lands at screen x 40, and game y 100 at screen y 413.
        int[] px = new int[176 * 240];
        // The stride of 176 equals the width, so the rows pack into the array without gaps.
        app.screen().getPixels(px, 0, 176, 40, 413, 176, 240);
        return px;
    }

    @Test
    public void soundYesLoopsTheTuneAndOptionsSetLanguageAndSoundOffAndLeftSoftSaves() throws Exception {
        AudioPlayerImpl tune = AppDriver.tune();
        MediaPlayer mp = tune.getMediaPlayer();
        assertTrue(mp.isPlaying());
        assertTrue(mp.isLooping());
        // The player plays the copied temporary file, and its bytes must match the asset exactly.
        assertEquals(DataSource.toDataSource(tune.getPath()), shadowOf(mp).getDataSource());
        try (InputStream asset = app.activity.getAssets().open("audio/ice_menu.mid")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(tune.getPath()).toPath()));
        }

        app.keys(KEYCODE_8, KEYCODE_5);
        app.waitForPage("the options", 2);
        // LANGUAGE opens the list; the third name is French.
        app.key(KEYCODE_5);
        app.waitForPage("the language list", 5);
        // Two presses of 8 move from the first name to the third.
        app.keys(KEYCODE_8, KEYCODE_8, KEYCODE_5);
        app.waitForPage("the options again", 2);
        assertEquals(2, app.canvas().getLanguage());
        // The list saves at once and keeps the sound byte as it was.
        assertArrayEquals("the list saves sound on, French", new byte[] {1, 2}, SaveStore.loadState());
        // Back in the options: SOUND turns it off, and only the left soft key saves that.
        app.keys(KEYCODE_8, KEYCODE_5);
        app.waitFor("the tune to stop", () -> !app.canvas().isSoundOn()
                && shadowOf(mp).getState() == ShadowMediaPlayer.State.END, 10000);
        // Turning sound off on its own saves nothing, so byte 0 still reads 1.
        assertEquals(1, SaveStore.loadState()[0]);
        app.key(KEYCODE_MENU);
        app.waitForPage("the main menu", 0);
        // Only the left soft key writes the sound change, so the record becomes sound off and
        // language 2.
        assertArrayEquals(new byte[] {0, 2}, SaveStore.loadState());
    }

    @Test
    public void rulesAndCreditsPageOnWith8AndBackWith2() {
        app.keys(KEYCODE_8, KEYCODE_8, KEYCODE_5);
        app.waitForPage("the rules", 3);
        int[] first = leftOfText();
        app.key(KEYCODE_8);
        // Pages are told apart by snapshots of the text area, because the arrows stay the same on
        // every page.
        app.waitFor("the second page", () -> !Arrays.equals(first, leftOfText()), 5000);
        app.key(KEYCODE_2);
        app.waitFor("the first page again", () -> Arrays.equals(first, leftOfText()), 5000);
        app.key(KEYCODE_MENU);
        app.waitForPage("the main menu", 0);

        // The cursor stayed on RULES, so CREDITS is one down.
        app.keys(KEYCODE_8, KEYCODE_5);
        app.waitForPage("the credits", 4);
        int[] credits = leftOfText();
        // The check also fails if both pages happened to draw alike.
        assertFalse("the credits are not the rules", Arrays.equals(first, credits));
        app.key(KEYCODE_8);
        app.waitFor("the credits' second page", () -> !Arrays.equals(credits, leftOfText()), 5000);
        app.key(KEYCODE_MENU);
        app.waitForPage("the main menu", 0);
    }

    @Test
    public void quitAsksAndNoGoesBackToTheMenu() {
        // Up from PLAY wraps round to QUIT.
        app.keys(KEYCODE_2, KEYCODE_5);
        app.waitForPage("ARE YOU SURE?", 7);
        app.key(KEYCODE_BACK);
        app.waitForPage("the main menu", 0);
        // The wait leaves time for a late exit to show before isFinishing is checked.
        app.waitMs(500);
        assertFalse(app.activity.isFinishing());
        assertEquals(0, app.menuPage());
    }
}
