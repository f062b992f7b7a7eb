import org.junit.Test;
import org.junit.runner.RunWith;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

/** Android's pause and a level's pause menu (key 1) and its confirmations, on world 1's first level. */
@RunWith(MidpTestRunner.class)
public class LevelTest {

    @Test
    public void overlayResumesOn5AndPauseMenuAsksBeforeLeavingAndGoesBackToPlay() {
        // true runs the intro with the language list, as on a first run; LevelTest only plays
        // through it.
        AppDriver app = AppDriver.start(true);
        app.playFirstLevel();
        // Android's pause: a soft key on the interrupted overlay, then 5 resumes play.
        app.pause();
        app.resume();
        // The left soft key on the interrupted overlay has to come before 5, which resumes play.
        app.key(KEYCODE_MENU);
        app.key(KEYCODE_5);
        // The canvas that pauseApp hid must be shown again as soon as 5 is pressed.
        assertFalse(app.canvas().isHidden());
        app.waitForPlay();
        app.key(KEYCODE_1);
        waitForState(app, "the pause menu", 4);
        // MAIN MENU asks first; NO goes back to the pause menu.
        app.key(KEYCODE_5);
        waitForState(app, "ARE YOU SURE?", 5);
        // Back acts as the right soft key, so it answers NO.
        app.key(KEYCODE_BACK);
        waitForState(app, "the pause menu", 4);
        // RULES, and the left soft key back.
        app.keys(KEYCODE_8, KEYCODE_8, KEYCODE_5);
        waitForState(app, "the rules", 7);
        app.key(KEYCODE_MENU);
        waitForState(app, "the pause menu", 4);
        // SOUND, below RULES, turns the sound on; the left soft key saves it and plays on.
        app.keys(KEYCODE_8, KEYCODE_5);
        app.waitFor("sound on", () -> app.canvas().isSoundOn(), 5000);
        app.key(KEYCODE_MENU);
        app.waitForPlay();
        // Byte 0 of the saved state is the sound flag, and 1 means on.
        assertEquals(1, SaveStore.loadState()[0]);
        // MAP, once confirmed, leaves the level.
        app.key(KEYCODE_1);
        waitForState(app, "the pause menu", 4);
        app.keys(KEYCODE_8, KEYCODE_5);
        waitForState(app, "ARE YOU SURE?", 5);
        // The left soft key answers YES.
        app.key(KEYCODE_MENU);
        app.waitFor("the map", app::onMap, 15000);
    }

    /** PuzzleScreen's state: 4 the pause menu, 5 its question, 7 its rules. */
    private static void waitForState(AppDriver app, String what, int state) {
        // level() is read again on each poll, for up to 10 s.
        app.waitFor(what, () -> app.level().state == state, 10000);
    }
}
