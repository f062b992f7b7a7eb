import org.junit.Test;
import org.junit.runner.RunWith;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

/** The pushes that lose, on world 1's first level (FLAT: Inuk at 2, the basic penguin at 4, the king at 5). */
@RunWith(MidpTestRunner.class)
public class GameRulesTest {

    private AppDriver app;

    @Test
    public void pushesLoseUnlessEveryPenguinFallsAndTheKingLast() {
        app = AppDriver.start(true);
        app.playFirstLevel();
        // The basic penguin pushed left falls alone and leaves the king standing.
        pushLeftAndLose(3, 5);
        // A loss records no level for world 1.
        assertEquals(0, ProgressTracker.bestLevels[0]);
        // The left soft key undoes the push: the basic penguin is back beside Inuk.
        app.key(KEYCODE_MENU);
        app.waitForPlay();
        assertTrue(app.level().isCursorNextToNode());
        // The king pushed first, into the basic penguin: both fall, the king not last.
        pushLeftAndLose(5, 6);
        // RETRY loads the level afresh.
        app.key(KEYCODE_BACK);
        app.waitForPlay();
        assertEquals(2, app.inuk().getTileX());
        assertEquals(AppDriver.RIGHT, app.inuk().getMoveMode());
        // MAP from the pause menu: the level's background and tiles are unloaded.
        app.key(KEYCODE_1);
        app.waitFor("the pause menu", () -> app.level().state == 4, 10000);
        // 8 moves down to MAP and 5 picks it, which asks ARE YOU SURE?
        app.keys(KEYCODE_8, KEYCODE_5);
        app.waitFor("ARE YOU SURE?", () -> app.level().state == 5, 10000);
        app.key(KEYCODE_MENU);
        app.waitFor("the map", app::onMap, 15000);
        // Both image slots are emptied when the level is left for the map.
        assertNull(ImageCache.images[13]);
        assertNull(ImageCache.images[16]);
    }

    /** Inuk goes right from column x0 to x1 (the first key a turn where he faces left), turns and pushes. */
    private void pushLeftAndLose(int x0, int x1) {
        // Inclusive of x1. For 3..5 that is three keys: the turn at 3, then steps to 4 and 5.
        for (int x = x0; x <= x1; x++) app.step(KEYCODE_6, x, 7, AppDriver.RIGHT);
        app.step(KEYCODE_4, x1, 7, AppDriver.LEFT);
        app.key(KEYCODE_BACK);
        app.waitForResult();
        // A loss leaves the level number where it was.
        assertEquals("lost: still level 1", 1, ProgressTracker.getLevel());
    }
}
