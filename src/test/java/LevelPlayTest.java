import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

/**
 * Levels played through Main with the keys each layout of LevelPieces notes, a world at a time:
 * each level is first checked to stand as its tables say; a push starts the chain, and a level is
 * won when the king finishes last.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelPlayTest {

    private static final int LEFT = AppDriver.LEFT, RIGHT = AppDriver.RIGHT;

    private AppDriver app;

    @Test
    public void worldOneIsWonLevelByLevelWithKeysAndItsMovesAndKindsFollowTheRules() throws Exception {
        app = AppDriver.start(true);
        app.toMainMenu(false);
        // Before PLAY no "game" store exists. false asks open not to create one.
        assertThrows(RecordStoreNotFoundException.class, () -> RecordStore.openRecordStore("game", false));
        app.toMap();
        assertEquals("PLAY made the game store, nothing won yet", 0, AppDriver.record("game", 1)[0]);
        app.key(KEYCODE_5);
        app.waitFor("the wipe opening round", () -> app.level() != null && app.level().state == 6
                && AppDriver.roundHole(app.screen()), 15000);

        // FLAT: one step right, then the push sends the basic penguin into the king.
        loaded(1, 1);
        app.step(KEYCODE_6, 3, 7, RIGHT);
        pushAndWin(2);
        assertEquals(1, ProgressTracker.bestLevels[0]);
        assertEquals("the map shows level 1 done", 1, ProgressTracker.levelStates[0]);
        assertEquals("saved", 1, AppDriver.record("game", 1)[0]);
        // Record 2 holds {world, next level}.
        assertArrayEquals("world 1, next level 2", new byte[] {1, 2}, AppDriver.record("game", 2));

        // NEXT loads LEDGE. No climbing off the ladder's column; the king cannot be taken.
        app.key(KEYCODE_BACK);
        loaded(1, 2);
        // Inuk stays at 8: this key only turns him left.
        app.step(KEYCODE_4, 8, 7, LEFT);
        refused(KEYCODE_2);
        refused(KEYCODE_8);
        for (int x = 7; x >= 5; x--) app.step(KEYCODE_4, x, 7, LEFT);
        refused(KEYCODE_5);
        assertFalse(app.inuk().isCarrying());
        // Back to the ladder and up to the ledge, where the basic penguin is taken two cells on...
        for (int x = 5; x <= 9; x++) app.step(KEYCODE_6, x, 7, RIGHT);
        app.key(KEYCODE_2);
        app.waitFor("Inuk climbing", () -> app.inuk().isClimbing(), 5000);
        app.waitFor("Inuk on the ledge", () -> app.inuk().isIdle() && app.inuk().getTileY() == 4, 10000);
        app.step(KEYCODE_4, 9, 4, LEFT); // a turn
        app.step(KEYCODE_4, 8, 4, LEFT);
        app.step(KEYCODE_4, 7, 4, LEFT);
        take(true);
        // ...carried to the ledge's end, where he walks no further, and dropped there...
        app.step(KEYCODE_4, 6, 4, LEFT);
        app.step(KEYCODE_4, 5, 4, LEFT);
        // He is at the ledge's end, so a further left step is refused.
        refused(KEYCODE_4);
        take(false);
        assertTrue("it stands where Inuk does", app.level().isCursorOnLinked());
        // ...and pushed off from the right: it falls, is turned back by the bigger penguin and
        // pushes the king; the bigger one never moves.
        app.step(KEYCODE_6, 5, 4, RIGHT);
        app.step(KEYCODE_6, 6, 4, RIGHT);
        app.step(KEYCODE_4, 6, 4, LEFT);
        pushAndWin(3);
        // Kind 3 is the bigger penguin, still on its cell.
        assertEquals("the bigger penguin stays", 3, kindAt(3, 7));

        // NEXT loads ALCOVE: the alien falls upward to the rock above and pushes the king there.
        app.key(KEYCODE_BACK);
        loaded(1, 3);
        // The penguin object is held before the push so its row can be read after it has moved.
        Penguin alien = penguinAt(5, 7);
        app.step(KEYCODE_4, 7, 7, LEFT);
        app.step(KEYCODE_4, 6, 7, LEFT);
        pushAndWin(4);
        // It fell upward, from row 7 to row 6.
        assertEquals("the alien's row", 6, alien.getRow());
        assertEquals(3, ProgressTracker.bestLevels[0]);
        // The last NEXT goes back to the map, where the gates to nodes 2 and 3 open.
        app.key(KEYCODE_BACK);
        // 0 for worlds 2 and 3 marks their nodes open with no level won.
        app.waitFor("nodes 2 and 3 open", () -> app.canvas().levelMapScreen != null
                && ProgressTracker.bestLevels[1] == 0 && ProgressTracker.bestLevels[2] == 0, 15000);
    }

    @Test
    public void clownSlidesBrothersSplitWorkerDigs() {
        enterWorld(KEYCODE_4, 2); // a left turn first, so that up leads to node 2

        // World 2 level 1: the clown slides six cells to the king and pushes it.
        loaded(2, 1);
        climbTo(KEYCODE_8, 7);
        pushAndWin(2);

        // Level 2: the basic penguin falls on the brothers, who split into two.
        app.key(KEYCODE_BACK);
        loaded(2, 2);
        // The brothers' index is taken before the split. The second brother is expected at the
        // next index.
        byte brothers = app.level().findNeighbor((byte) 5, (byte) 6, (byte) 8);
        climbTo(KEYCODE_2, 4);
        app.step(KEYCODE_4, 8, 4, LEFT);
        app.step(KEYCODE_4, 7, 4, LEFT);
        pushAndWin(3);
        assertEquals("one brother", 1, app.level().getNodeKind(brothers));
        assertEquals("the other", 1, app.level().getNodeKind((byte) (brothers + 1)));

        // Level 3: the worker digs through the ice floor down to the king below it.
        app.key(KEYCODE_BACK);
        loaded(2, 3);
        // The row is read from where Inuk stands, and the worker is at column 2 on that row.
        int y = app.inuk().getTileY();
        Penguin worker = penguinAt(2, y);
        app.step(KEYCODE_6, 1, y, RIGHT);
        pushAndWin(4);
        assertNotEquals("the ice the worker broke", 1, app.level().getAdjacentTile((byte) 3, (byte) (y + 1), (byte) 8));
        // Two rows down: through the broken ice to the king's row.
        assertEquals("the worker's row", y + 2, worker.getRow());
    }

    @Test
    public void bridgerFillsAHoleAndEveryKindTogether() {
        enterWorld(0, 3);

        // World 3 level 1: the bridger drops into the hole below it and fills it.
        loaded(3, 1);
        app.step(KEYCODE_6, 2, 7, RIGHT);
        app.step(KEYCODE_6, 3, 7, RIGHT);
        pushAndWin(2);
        // The hole's tile becomes 2 once the bridger fills it.
        assertEquals("the filled hole", 2, app.level().getAdjacentTile((byte) 4, (byte) 8, (byte) 8));

        // Level 2: basic, brothers, bridger, clown, bigger and king in one chain.
        app.key(KEYCODE_BACK);
        loaded(3, 2);
        climbTo(KEYCODE_2, 5);
        for (int x = 9; x >= 7; x--) app.step(KEYCODE_4, x, 5, LEFT);
        pushAndWin(3);
        assertEquals("the filled gap", 2, app.level().getAdjacentTile((byte) 3, (byte) 8, (byte) 8));
        assertEquals("the bigger penguin stays", 3, kindAt(9, 7));
    }

    @Test
    public void pushReleasedWhileInukStillStepsIsIgnoredAndTheLevelPlaysOn() {
        app = AppDriver.start(true);
        app.playFirstLevel();
        // 6, and PUSH pressed and released as soon as Inuk steps, the keys straight to the activity.
        app.send(ACTION_DOWN, KEYCODE_6);
        app.waitFor("Inuk stepping", () -> !app.inuk().isIdle(), 5000);
        app.send(ACTION_UP, KEYCODE_6);
        app.send(ACTION_DOWN, KEYCODE_BACK);
        app.send(ACTION_UP, KEYCODE_BACK);
        // Checked straight after the release: Inuk is still stepping, so the push came in
        // mid-step.
        assertFalse("PUSH released while Inuk steps", app.inuk().isIdle());
        // Column 3 is one step right of the start at 2.
        app.waitFor("Inuk standing", () -> app.inuk().isIdle() && app.inuk().getTileX() == 3, 5000);
        // The level still takes keys: a walk left and back, and then the push wins.
        app.step(KEYCODE_4, 3, 7, LEFT); // a turn
        app.step(KEYCODE_4, 2, 7, LEFT);
        app.step(KEYCODE_6, 2, 7, RIGHT);
        app.step(KEYCODE_6, 3, 7, RIGHT);
        pushAndWin(2);
    }

    /** Every node open; a turn (when turnKey is not 0), up to the world's node and into its first level. */
    private void enterWorld(int turnKey, int world) {
        app = AppDriver.start(true);
        app.openEveryNode();
        if (turnKey != 0) app.key(turnKey);
        app.walkTo(KEYCODE_2, world);
        app.key(KEYCODE_5);
    }

    /** The level is playing, and Inuk and each penguin stand where LevelPieces puts them. */
    private void loaded(int world, int lvl) {
        app.waitForPlay();
        assertEquals(world, ProgressTracker.getWorld());
        assertEquals(lvl, ProgressTracker.getLevel());
        // 121 cells of an 11x11 grid, column c%11 and row c/11. For example, c=29 is column 7, row
        // 2. Values 0 and 1 expect no penguin, and 1 marks Inuk's cell.
        byte[] table = LevelPieces.levelStates[world - 1][lvl - 1];
        for (int c = 0; c < 121; c++) {
            int kind = table[c] < 2 ? 0 : table[c];
            assertEquals("cell " + c % 11 + "," + c / 11, kind, kindAt(c % 11, c / 11));
            if (table[c] == 1) {
                assertEquals("Inuk's column", c % 11, app.inuk().getTileX());
                assertEquals("Inuk's row", c / 11, app.inuk().getTileY());
            }
        }
    }

    private int kindAt(int x, int y) {
        byte i = app.level().findNeighbor((byte) x, (byte) y, (byte) 8);
        // 105 means no penguin stands there.
        return i == 105 ? 0 : app.level().getNodeKind(i);
    }

    private Penguin penguinAt(int x, int y) {
        // The private nodes array is read by reflection, indexed by what findNeighbor returns.
        return ((Penguin[]) AppDriver.field(app.level(), "nodes"))[app.level().findNeighbor((byte) x, (byte) y, (byte) 8)];
    }

    /** A ladder key; Inuk then stands on row y. */
    private void climbTo(int key, int y) {
        app.key(key);
        app.waitFor("Inuk on row " + y, () -> app.inuk().isIdle() && app.inuk().getTileY() == y, 10000);
    }

    /** A key that must leave Inuk where he stands. */
    private void refused(int key) {
        int x = app.inuk().getTileX(), y = app.inuk().getTileY();
        app.key(key);
        // Half a second gives a move time to start before Inuk is checked.
        app.waitMs(500);
        assertTrue(app.inuk().isIdle());
        assertEquals(x, app.inuk().getTileX());
        assertEquals(y, app.inuk().getTileY());
    }

    private void take(boolean carrying) {
        app.key(KEYCODE_5);
        app.waitFor(carrying ? "a penguin taken" : "the penguin dropped",
                () -> app.inuk().isIdle() && app.inuk().isCarrying() == carrying, 10000);
    }

    /** The push: the chain runs and the level is won, the level number now the next one. */
    private void pushAndWin(int nextLevel) {
        // BACK is the push key while Inuk plays.
        app.key(KEYCODE_BACK);
        app.waitForResult();
        assertEquals("won", nextLevel, ProgressTracker.getLevel());
    }
}
