import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

/** The world map: walking between nodes, the iris into a level, the way back, the cheat. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

    @Test
    public void inukWalksBetweenOpenNodesAndTheIrisClosesOnTheLevel() {
        AppDriver app = AppDriver.start(true);
        // Every node is opened first, so both paths from the start can be walked.
        app.openEveryNode();
        // Up follows the path on the side Inuk faces: right, to node 3.
        app.walkTo(KEYCODE_2, 3);
        // The first left only turns him round; the second walks to node 2.
        app.key(KEYCODE_4);
        // The 300 ms wait gives a walk time to show in gameState, had the first left started one.
        app.waitMs(300);
        assertEquals("not walking", 1, AppDriver.field(app.canvas().levelMapScreen, "gameState"));
        app.walkTo(KEYCODE_4, 2);

        // BACK to the menu; PLAY, now CONTINUE, finds him where he was.
        app.key(KEYCODE_MENU);
        app.waitForPage("the main menu", 0);
        app.key(KEYCODE_5);
        app.waitForPage("CONTINUE", 1);
        app.toMap();
        // Standing on node 2 already means world 2, before any level is entered.
        assertEquals(2, ProgressTracker.getWorld());

        // The iris closes round Inuk on node 2, and world 2's first level, TERRACE, opens.
        app.key(KEYCODE_5);
        // The round hole must be seen while the map screen still exists, not after the level
        // replaces it.
        app.waitFor("the iris closing round", () -> app.canvas().levelMapScreen != null
                && AppDriver.roundHole(app.screen()), 5000);
        // Level state 1 is awaited for up to 20 s, since loading follows the iris.
        app.waitFor("TERRACE", () -> app.level() != null && app.level().state == 1, 20000);
        assertEquals(2, ProgressTracker.getWorld());
        assertEquals(1, ProgressTracker.getLevel());
    }

    @Test
    public void oneOnTheMapOpensEveryNodeOnlyAfterTheCheatCodeOnTheMenu() throws Exception {
        AppDriver app = AppDriver.start(true);
        app.toMainMenu(false);
        app.toMap();
        // Before the world is complete the extra last node stays hidden, and the title logo that
        // the intro and the menu showed is unloaded.
        assertEquals(-1, ((int[]) AppDriver.field(app.canvas().levelMapScreen, "mapCells"))[63]);
        assertNull(ImageCache.images[22]);
        app.key(KEYCODE_1);
        // Without the cheat, 1 must do nothing; 500 ms is long enough for an effect to have shown.
        app.waitMs(500);
        assertEquals("node 2 still hidden", -1, ProgressTracker.bestLevels[1]);
        app.key(KEYCODE_MENU);
        app.waitForPage("the main menu", 0);

        app.cheat();
        assertTrue(app.canvas().isCheatEnabled());
        app.toMap();
        app.key(KEYCODE_1);
        // The cheat also saves, and record 1 of "game" holds one byte per node.
        byte[] saved = AppDriver.record("game", 1);
        // There are 16 nodes, and each one must read 3 both in memory and in the store.
        for (int i = 0; i < 16; i++) {
            assertEquals("node " + (i + 1), 3, ProgressTracker.bestLevels[i]);
            assertEquals("saved node " + (i + 1), 3, saved[i]);
        }
    }
}
