import com.sylelin.dorbezo.util.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

/**
 * The saved choices and progress on a new launch. A new launch is a new process: its test starts
 * in a sandbox of its own, from the stores as a first run leaves them, written by the game's own
 * SaveStore. (The first run's side: LifecycleTest's quit and LevelPlayTest's world 1.)
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundAndSaveTest {

    /**
     * This has the same form as LifecycleTest's "/data/data/" plus the package name.
     */
    private static final String APP_DIR = "/data/data/com.cydevan.ume.u1308218679216/";

    @Test
    public void nextLaunchSkipsTheLanguageListAndKeepsTheLanguage() throws Exception {
        firstRunLeft(new byte[] {1, 1}, null);
        AppDriver app = AppDriver.start(false);
        // The test waits for either state, so a wrongly shown list fails the assert instead of
        // timing out.
        app.waitFor("the intro's question", () -> app.titleState() == 3 || app.titleState() == 0, 30000);
        assertEquals("no language list", 0, app.titleState());
        assertEquals(1, app.canvas().getLanguage());
        app.waitFor("the question in Spanish", () -> AppDriver.shows(app.screen(), GameTexts.texts[1][0], 160), 5000);
    }

    @Test
    public void nextLaunchContinuesTheSavedProgressAndNewGameResetsIt() throws Exception {
        // There is one byte per node, and -1 marks a hidden node, as in MapTest.
        byte[] won = {1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0};
        firstRunLeft(new byte[] {0, 0}, won);
        AppDriver app = AppDriver.start(false);
        app.toMainMenu(false);
        app.key(KEYCODE_5); // PLAY
        app.waitForPage("CONTINUE / NEW GAME", 1);
        app.toMap(); // CONTINUE
        assertEquals("the map has world 1's won level", 1, ProgressTracker.levelStates[0]);

        app.key(KEYCODE_MENU); // back to the main menu
        app.waitForPage("the main menu", 0);
        app.key(KEYCODE_5);
        app.waitForPage("CONTINUE / NEW GAME", 1);
        app.keys(KEYCODE_8, KEYCODE_5, KEYCODE_MENU); // NEW GAME, YES
        app.waitFor("the map", app::onMap, 15000);
        assertEquals(0, ProgressTracker.levelStates[0]);
        // NEW GAME clears node 1 in the store as well as in memory.
        assertEquals(0, AppDriver.record("game", 1)[0]);
        // Record 2 holds world and level; the first run left 1, 2, and NEW GAME goes back to 1, 1.
        assertArrayEquals(new byte[] {1, 1}, AppDriver.record("game", 2));
    }

    /**
     * The app's folder as a first run leaves it: "states" and, with progress, "game" (world 1,
     * level 2 next), written by SaveStore where DorbeZo puts the stores.
     */
    private static void firstRunLeft(byte[] states, byte[] progress) throws Exception {
        // Earlier files are wiped first, and reverse order deletes a folder's contents before the
        // folder.
        if (new File(APP_DIR).exists()) {
            try (Stream<Path> files = Files.walk(new File(APP_DIR).toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // The paths must be set before SaveStore writes, because the stores go wherever they
        // point.
        Const.rms_Tmp_Path = Const.sound_Tmp_Path = APP_DIR;
        SaveStore.saveState(states);
        if (progress != null) {
            // World and level are set before saveGame, which saves them with the progress.
            ProgressTracker.setWorld((byte) 1);
            ProgressTracker.setLevel((byte) 2);
            SaveStore.saveGame(progress);
        }
    }
}
