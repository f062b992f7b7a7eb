/*
 * Runs one penguin actor on an 11-column puzzle grid: a cell position, a kind that selects one of
 * the static frame tables and sprite images, and a byte state machine whose current state is also
 * the table row being played. A move starts through startUpward, startDownward, startCrossing or
 * startSplit; all but startSplit save the cell first, and resetToSaved later restores it. tick
 * then advances frames by elapsed time and calls processMove on frame 1 of a row to push
 * neighbouring nodes through the PuzzleScreen. When a row's frames run out, tick calls
 * dispatchUpdate, which hands over to the step method for the kind. draw and drawFrame render from
 * the same tables, and isReady, isMoving and isIdle report the flags those steps leave behind.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Penguin {

    /**
     * Static, so one value is shared by every Penguin; resetToSaved flips it on each reset of a
     * kind 6 or kind 1 actor and uses it to decide whether autoMove stays on.
     */
    private static boolean flipToggle = true;
    /**
     * previous and follower are set only through setPrevious and setFollower and read only through
     * the matching getters; no other method of this class uses them.
     */
    private Penguin previous;
    private Penguin follower;
    /**
     * When false, draw skips the regular frame branches and only states 31 and 32 are drawn,
     * maybeWander never starts a wander, and isReady reports true for kinds other than 3 and 8.
     * updateAlien switches it off when it leaves through a 110 tile, and resetToSaved switches it
     * back on.
     */
    private boolean autoMove = true;
    /**
     * Column at index 0 and row at index 1, written by savePosition at the start of a move and
     * read back by resetToSaved.
     */
    private byte[] savedPosition = new byte[2];
    /**
     * Counts, for kind 5 in state 21, the times the node ahead is a kind-3 node; past 20 the sweep
     * gives up into state 10. Only resetToSaved sets it back to zero.
     */
    private int failCount = 0;
    /**
     * While true, tick advances frames, and draw renders the actor only in the pass whose
     * animatingPass is true. finishMove, haltMove, restartIdle and several step methods clear it
     * to end a move.
     */
    private boolean animating = false;
    /**
     * Set by finishMove and by some search exits once the turn has ended; isReady, maybeWander and
     * finishIfDone read it, and resetToSaved clears it.
     */
    private boolean turnDone = false;
    /**
     * Set when a push in processMove, pushAsClown or pushAsAlien moved a stuck node that is not
     * kind 3. While it is set, tick skips processMove, and the row steps end in haltMove instead
     * of going on to the next sideways state.
     */
    private boolean blocked = false;
    /**
     * Exists only for kind 3; a slot holding -1 is empty, so addCollected fills the first -1 slot
     * and resetToSaved refills every slot with -1.
     */
    private byte[] collected = null;
    /**
     * Counts the rows played in exit states 31 and 32; draw subtracts stepCount * 22 from the y
     * position there, and resetToSaved zeroes it.
     */
    private int stepCount = 0;
    /**
     * Sprite sheets laid out as frameWidth-wide columns, one per pose. Table entries above 50
     * select a column of altImage, counting 51 as its first column. altImage stays null for kinds
     * 3, 6 and 7.
     */
    private Image mainImage = null;
    private Image altImage = null;
    /**
     * Created by the kind 7 steps in states 25 and 26, drawn before the sprite in draw, and
     * dropped by tick once its advanceFrame returns true.
     */
    private WorkerEffect effect = null;
    /**
     * Scratch value for drawFrame: in the carried branch it holds a table row (13 or 14), in the
     * other branch the x pixel offset of a sprite column.
     */
    private int frameIndex = 0;
    /**
     * [0] holds the previous tick time, [1] the current tick time, and [2] the milliseconds
     * gathered since the last frame advance.
     */
    private long[] timestamps = {0, 0, 0};
    /**
     * Milliseconds per frame. dispatchUpdate sets it to 100 whenever frameDelays is null, which
     * every constructor branch leaves it.
     */
    private long frameDelay = 100;
    /**
     * In state 30 the frame moves only on every repeatCount-th elapse of the delay, counted in
     * repeatCounter. With 2 and a 100 ms delay each wander pose lasts about 200 ms; the alien sets
     * 0, so its wander advances on every elapse.
     */
    private int repeatCount = 2;
    private int repeatCounter = 0;
    /**
     * Row of frameTable being played. 0 is idle and 30 the wander; 1 to 12 are walk steps, 21 and
     * 22 the kind 5 sweeps, 23 the crossing, 25 to 28 the kind 7 steps, and 31 and 32 the alien's
     * exit.
     */
    private byte state = 0;
    /**
     * Index of the current triple in that row. -1 and -2 are turning poses drawn from row 0, and
     * tick ends the row when frame reaches the row's triple count.
     */
    private byte frame = 0;
    /**
     * Counts kind 7's passes through states 25 and 26; the second pass moves the actor on.
     */
    private byte phase = 0;
    // Per state: frames as triples of (sprite column, x offset, y offset); row 29 holds the sprite
    // columns drawn while Inuk carries the penguin.
    private static final byte[][] basicFrameTable = {
            {1, 0, 0, 13, 0, 0, 14, 0, 0, 7, -22, 0},
            {8, -22, 0, 9, -22, 0, 10, -22, 0},
            {11, 0, 7, 12, 0, 14, 7, -22, 22},
            {7, -22, 7, 7, -22, 14, 7, -22, 22},
            {6, -22, 0, 5, -22, 0, 4, -22, 0},
            {3, 0, 7, 2, 0, 14, 1, 0, 22},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            {2, 0, 0, 3, 0, 0, 4, 0, 0},
            {5, -22, 7, 6, -22, 14, 7, -22, 22},
            {7, -22, 7, 7, -22, 14, 7, -22, 22},
            {12, 0, 0, 11, 0, 0, 10, 0, 0},
            {9, -22, 7, 8, -22, 14, 1, 0, 22},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
            {4, -11, -22, 4, -15, -21, 4, -22, -22, 4, -29, -21},
            {10, -11, -22, 10, -5, -21, 10, 0, -22, 10, 5, -21},
            {4, -11, -29, 4, -11, -33, 4, -11, -39, 4, -11, -44},
            {10, -11, -29, 10, -11, -33, 10, -11, -39, 10, -11, -44},
            {4, -11, -29, 4, -11, -22, 4, -11, -14, 4, -11, -14},
            {10, -11, -29, 10, -11, -22, 10, -11, -14, 10, -11, -14},
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            {4, 10},
            {52, 0, 0, 51, 0, 0, 52, 0, 0}
    };
    /**
     * Used by kind 9. Rows 0 to 12 match basicFrameTable, and the only other filled row is 30, the
     * wander, whose seven poses all come from altImage (columns 51 to 53). tick reads
     * frameTable[state].length, so a state whose row is null must never become current.
     */
    private static final byte[][] kingFrameTable = {
            {1, 0, 0, 13, 0, 0, 14, 0, 0, 7, -22, 0},
            {8, -22, 0, 9, -22, 0, 10, -22, 0},
            {11, 0, 7, 12, 0, 14, 7, -22, 22},
            {7, -22, 7, 7, -22, 14, 7, -22, 22},
            {6, -22, 0, 5, -22, 0, 4, -22, 0},
            {3, 0, 7, 2, 0, 14, 1, 0, 22},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            {2, 0, 0, 3, 0, 0, 4, 0, 0},
            {5, -22, 7, 6, -22, 14, 7, -22, 22},
            {7, -22, 7, 7, -22, 14, 7, -22, 22},
            {12, 0, 0, 11, 0, 0, 10, 0, 0},
            {9, -22, 7, 8, -22, 14, 1, 0, 22},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            {51, 0, 0, 51, 0, 0, 52, 0, 0, 52, 0, 0, 53, 0, 0, 52, 0, 0, 51, 0, 0}
    };
    /**
     * Used by kind 3, whose sprites are 33 px wide and shifted 5 px left by the -5 x offsets. Row
     * 23, the crossing, has four poses, and row 29 names column 1 for both directions.
     */
    private static final byte[][] biggerFrameTable = {
            {1, -5, 0, 4, -5, 0, 1, -5, 0},
            {4, -5, 0, 1, -5, 0, 4, -5, 0},
            null,
            null,
            null,
            null,
            null,
            {4, -5, 0, 1, -5, 0, 4, -5, 0},
            null,
            null,
            null,
            null,
            null,
            {1, -5, 0, 1, -5, 0, 1, -5, 0, 1, -5, 0, 1, -5, 0},
            {1, -5, 0, 1, -5, 0, 1, -5, 0, 1, -5, 0, 1, -5, 0},
            {1, -7, -22, 4, -9, -21, 1, -13, -22, 4, -17, -21},
            {1, -3, -22, 4, 1, -21, 1, 7, -22, 4, 9, -21},
            {1, -5, -29, 4, -5, -33, 1, -5, -39, 4, -5, -44},
            {1, -5, -29, 4, -5, -33, 1, -5, -39, 4, -5, -44},
            {1, -5, -29, 4, -5, -22, 1, -5, -14, 4, -5, -14},
            {1, -5, -29, 4, -5, -22, 1, -5, -14, 4, -5, -14},
            null,
            null,
            {1, -5, 0, 2, -5, 0, 3, -5, 0, 2, -5, 0},
            null,
            null,
            null,
            null,
            null,
            {1, 1},
            {4, -5, 0, 1, -5, 0, 4, -5, 0}
    };
    /**
     * Used by kind 5. Rows 21 and 22 hold the sweep poses that updateSearch switches between, and
     * rows 6 and 12 have only two poses, so those steps end sooner than the three-pose rows.
     */
    private static final byte[][] clownFrameTable = {
            {1, 0, 0, 12, -22, 0, 13, -22, 0},
            {1, 0, 0, 8, -22, 0, 9, -22, 0},
            {4, -11, 7, 7, -11, 14, 6, -11, 22},
            {5, -11, 0, 4, -11, 5, 7, -11, 11, 6, -11, 15},
            {5, -44, 0, 3, -22, 0, 10, -22, 0},
            null,
            {7, -11, 0, 6, -15, 0},
            {1, 0, 0, 2, 0, 0, 3, 0, 0},
            {4, -11, 7, 5, -11, 14, 6, -11, 22},
            {4, -11, 0, 5, -11, 5, 6, -11, 11, 7, -11, 15},
            {4, -22, 0, 9, 0, 0, 11, 0, 0},
            null,
            {6, -11, 0, 7, -5, 0},
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
            {4, -11, -22, 4, -15, -21, 4, -22, -22, 4, -29, -21},
            {4, -11, -22, 4, -5, -21, 4, 0, -22, 4, 5, -21},
            {4, -11, -29, 4, -11, -33, 4, -11, -39, 4, -11, -44},
            {4, -11, -29, 4, -11, -33, 4, -11, -39, 4, -11, -44},
            {4, -11, -29, 4, -11, -22, 4, -11, -14, 4, -11, -14},
            {4, -11, -29, 4, -11, -22, 4, -11, -14, 4, -11, -14},
            {5, 0, 0, 4, -5, 0, 7, -11, 0, 6, -15, 0},
            {4, -22, 0, 5, -15, 0, 6, -11, 0, 7, -5, 0},
            null,
            null,
            null,
            null,
            null,
            null,
            {4, 4},
            {51, -2, 0, 1, 0, 0, 52, 1, 0, 1, 0, 0, 51, -2, 0, 1, 0, 0, 52, 1, 0}
    };
    /**
     * Used by kind 7. Rows 25 to 28 serve updateTransition: 27 and 28 slide the sprite 7, 14 and
     * then 22 px sideways, and 25 and 26 play four poses per pass, twice, before the walk goes on.
     * The wander row alternates columns 15 and 16.
     */
    private static final byte[][] workerFrameTable = {
            {1, 0, 0, 13, 0, 0, 14, 0, 0, 7, -22, 0},
            {8, -22, 0, 9, -22, 0, 10, -22, 0},
            {11, 0, 7, 12, 0, 14, 7, -22, 22},
            {7, -22, 7, 7, -22, 14, 7, -22, 22},
            {6, -22, 0, 5, -22, 0, 4, -22, 0},
            {3, 0, 7, 2, 0, 14, 1, 0, 22},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            {2, 0, 0, 3, 0, 0, 4, 0, 0},
            {5, -22, 7, 6, -22, 14, 7, -22, 22},
            {7, -22, 7, 7, -22, 14, 7, -22, 22},
            {12, 0, 0, 11, 0, 0, 10, 0, 0},
            {9, -22, 7, 8, -22, 14, 1, 0, 22},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
            {4, -11, -22, 4, -15, -21, 4, -22, -22, 4, -29, -21},
            {10, -11, -22, 10, -5, -21, 10, 0, -22, 10, 5, -21},
            {4, -11, -29, 4, -11, -33, 4, -11, -39, 4, -11, -44},
            {10, -11, -29, 10, -11, -33, 10, -11, -39, 10, -11, -44},
            {4, -11, -29, 4, -11, -22, 4, -11, -14, 4, -11, -14},
            {10, -11, -29, 10, -11, -22, 10, -11, -14, 10, -11, -14},
            null,
            null,
            null,
            null,
            {15, -11, 0, 16, -11, 0, 17, -11, 0, 18, -11, 0},
            {15, -11, 0, 16, -11, 0, 17, -11, 0, 18, -11, 0},
            {1, -7, 0, 1, -14, 0, 1, -22, 0},
            {1, 7, 0, 1, 14, 0, 1, 22, 0},
            {4, 10},
            {15, -8, 0, 16, -8, 0, 15, -8, 0, 16, -8, 0}
    };
    /**
     * Used by kind 6 until a split. Row 23, the crossing that commitMove ends with a split, has
     * two poses, and row 0 uses columns 24 and 25 where basicFrameTable has 13 and 14.
     */
    private static final byte[][] brothersFrameTable = {
            {1, 0, 0, 24, 0, 0, 25, 0, 0, 7, -22, 0},
            {8, -22, 0, 9, -22, 0, 10, -22, 0},
            {11, 0, 7, 12, 0, 14, 7, -22, 22},
            {7, -22, 7, 7, -22, 14, 7, -22, 22},
            {6, -22, 0, 5, -22, 0, 4, -22, 0},
            {3, 0, 7, 2, 0, 14, 1, 0, 22},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            {2, 0, 0, 3, 0, 0, 4, 0, 0},
            {5, -22, 7, 6, -22, 14, 7, -22, 22},
            {7, -22, 7, 7, -22, 14, 7, -22, 22},
            {12, 0, 0, 11, 0, 0, 10, 0, 0},
            {9, -22, 7, 8, -22, 14, 1, 0, 22},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
            {4, -11, -22, 4, -15, -21, 4, -22, -22, 4, -29, -21},
            {10, -11, -22, 10, -5, -21, 10, 0, -22, 10, 5, -21},
            {4, -11, -29, 4, -11, -33, 4, -11, -39, 4, -11, -44},
            {10, -11, -29, 10, -11, -33, 10, -11, -39, 10, -11, -44},
            {4, -11, -29, 4, -11, -22, 4, -11, -14, 4, -11, -14},
            {10, -11, -29, 10, -11, -22, 10, -11, -14, 10, -11, -14},
            null,
            null,
            {13, 0, 0, 14, 0, 0},
            null,
            null,
            null,
            null,
            null,
            {4, 10},
            {13, 0, 0, 14, 0, 0, 13, 0, 0}
    };
    /**
     * Loaded by startSplit for kind 1. Only rows 2 to 4, 8 to 10 and 29 are filled, which are the
     * states updateSplitBrother passes through after startSplit enters state 2 or 8.
     */
    private static final byte[][] splitBrotherFrameTable = {
            null,
            null,
            {15, 0, 0, 16, 0, 0, 17, 0, 0},
            {17, 0, 7, 17, 0, 14, 17, 0, 22},
            {17, 0, 0, 18, 0, 0, 19, 0, 0},
            null,
            null,
            null,
            {20, -22, 0, 21, -22, 0, 17, 0, 0},
            {17, 0, 7, 17, 0, 14, 17, 0, 22},
            {17, 0, 0, 22, -22, 0, 23, -22, 0},
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            {1, 1, 1},
            null
    };
    /**
     * Used by kind 8, whose sprite is a single 22 px column: every walk pose is column 1 moved by
     * 7, 14 or 22 px, so its motion comes from the offsets alone.
     */
    private static final byte[][] bridgerFrameTable = {
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
            {1, -7, 0, 1, -14, 0, 1, -22, 0},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            {1, -7, 0, 1, -14, 0, 1, -22, 0},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            {1, 7, 0, 1, 14, 0, 1, 22, 0},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            {1, 7, 0, 1, 14, 0, 1, 22, 0},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            {1, 0, 7, 1, 0, 14, 1, 0, 22},
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
            {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
            {1, 0, -22, 1, -5, -21, 1, -11, -22, 1, -14, -21},
            {1, 0, -22, 1, 5, -21, 1, 11, -22, 1, 14, -21},
            {1, 0, -29, 1, 0, -33, 1, 0, -39, 1, 0, -44},
            {1, 0, -29, 1, 0, -33, 1, 0, -39, 1, 0, -44},
            {1, 0, -29, 1, 0, -22, 1, 0, -14, 1, 0, -14},
            {1, 0, -29, 1, 0, -22, 1, 0, -14, 1, 0, -14},
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            {1, 1},
            {51, 0, 0, 52, 0, 0, 53, 0, 0}
    };
    /**
     * Used by kind 4. Its y offsets run negative because updateAlien moves the actor up rows. It
     * has 33 rows, and rows 31 and 32 are the exit poses drawn by draw's stepCount branch.
     */
    private static final byte[][] alienFrameTable = {
            {1, -22, 0, 13, -22, 5, 14, -22, 5, 7, 0, 0},
            {12, -22, 0, 11, -22, 0, 10, -22, 0},
            {9, 0, -7, 8, 0, -14, 1, -22, -22},
            {1, -22, -7, 1, -22, -14, 1, -22, -22},
            {2, -22, 0, 3, -22, 0, 4, -22, 0},
            {5, 0, -7, 6, 0, -14, 7, 0, -22},
            {7, 0, -7, 7, 0, -14, 7, 0, -22},
            {6, 0, 0, 5, 0, 0, 4, 0, 0},
            {3, -22, -7, 2, -22, -14, 1, -22, -22},
            {1, -22, -7, 1, -22, -14, 1, -22, -22},
            {8, 0, 0, 9, 0, 0, 10, 0, 0},
            {11, -22, -7, 12, -22, -14, 7, 0, -22},
            {7, 0, -7, 7, 0, -14, 7, 0, -22},
            {1, -22, 0, 1, -22, 0, 1, -22, 0, 1, -22, 0, 1, -22, 0},
            {1, -22, 0, 1, -22, 0, 1, -22, 0, 1, -22, 0, 1, -22, 0},
            {4, -11, -11, 4, -15, -14, 4, -22, -11, 4, -29, -14},
            {10, -11, -11, 10, -5, -14, 10, 0, -11, 10, 5, -14},
            {4, -11, -14, 4, -11, -14, 4, -11, -18, 4, -11, -22},
            {10, -11, -14, 10, -11, -14, 10, -11, -18, 10, -11, -22},
            {4, -11, -14, 4, -11, -6, 4, -11, -5, 4, -11, 0},
            {10, -11, -14, 10, -11, -6, 10, -11, -5, 10, -11, 0},
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            {4, 10},
            {51, 0, 0, 52, 0, 0, 53, 0, 0, 54, 0, 0, 53, 0, 0, 52, 0, 0, 51, 0, 0},
            {1, -22, -7, 1, -22, -14, 1, -22, -22},
            {7, 0, -7, 7, 0, -14, 7, 0, -22}
    };

    /**
     * Every neighbour lookup, push, tile query and tile change goes through this screen.
     */
    private PuzzleScreen map;
    /**
     * nodeIndex is this actor's index among the screen's nodes; processMove compares neighbour
     * results with it to skip itself, and the collected checks store it. col lies in 0..10 while
     * the actor is on the grid.
     */
    private byte nodeIndex, kind, col, row;
    /**
     * frameWidth is the width of one sprite column. frameHeight and altFrameHeight are the full
     * image heights, used to raise taller sprites so that their bottom meets the bottom of the 22
     * px cell.
     */
    private int frameWidth, frameHeight, altFrameHeight;
    /**
     * Earliest time in ms at which maybeWander may start the next wander.
     */
    private long nextMoveTime;
    /**
     * One of the static tables, chosen by kind; startSplit and resetToSaved replace it.
     */
    private byte[][] frameTable;
    /**
     * Per-state delays that dispatchUpdate would read by state index; every constructor branch
     * sets it to null, so the fixed 100 ms applies.
     */
    private long[] frameDelays;

    /**
     * Picks the table, sprite width and images from kind. Kinds 2 to 9 each have a branch, and
     * frameHeight needs mainImage set by one of them. capacity matters only for kind 3, where it
     * sizes the collected array.
     */
    public Penguin(byte nodeIndex, byte kind, byte col, byte row, PuzzleScreen map, byte capacity) {
        this.map = map;
        this.nodeIndex = nodeIndex;
        this.kind = kind;
        this.col = col;
        this.row = row;
        // Only kind 3 gets collected; filling it with -1 marks every slot empty for addCollected
        // and hasCollected.
        if (this.kind == 3) {
            this.collected = new byte[capacity];

            for (int i = 0; i < this.collected.length; ++i) {
                this.collected[i] = -1;
            }
        }

        // Kind to table: 2 basic, 3 bigger, 4 alien, 5 clown, 6 brothers, 7 worker, 8 bridger, 9
        // king. Kind 1 is reached only through startSplit.
        switch (this.kind) {
            case 2:
                this.frameTable = basicFrameTable;
                this.frameDelays = null;
                this.frameWidth = 44;
                this.mainImage = ImageCache.images[31];
                this.altImage = ImageCache.images[40];
                // Alternate sprites can have their own height, so it is kept apart for clipping in
                // draw.
                this.altFrameHeight = this.altImage.getHeight();
                break;
            case 3:
                this.frameTable = biggerFrameTable;
                this.frameDelays = null;
                this.frameWidth = 33;
                this.mainImage = ImageCache.images[32];
                break;
            case 4:
                this.frameTable = alienFrameTable;
                this.frameDelays = null;
                this.frameWidth = 44;
                this.mainImage = ImageCache.images[30];
                this.altImage = ImageCache.images[39];
                this.altFrameHeight = this.altImage.getHeight();
                this.repeatCount = 0;
                break;
            case 5:
                this.frameTable = clownFrameTable;
                this.frameDelays = null;
                this.frameWidth = 44;
                this.mainImage = ImageCache.images[34];
                this.altImage = ImageCache.images[42];
                this.altFrameHeight = this.altImage.getHeight();
                break;
            case 6:
                this.frameTable = brothersFrameTable;
                this.frameDelays = null;
                this.frameWidth = 44;
                this.mainImage = ImageCache.images[37];
                break;
            case 7:
                this.frameTable = workerFrameTable;
                this.frameDelays = null;
                this.frameWidth = 44;
                this.mainImage = ImageCache.images[36];
                break;
            case 8:
                this.frameTable = bridgerFrameTable;
                this.frameDelays = null;
                this.frameWidth = 22;
                this.mainImage = ImageCache.images[33];
                this.altImage = ImageCache.images[41];
                this.altFrameHeight = this.altImage.getHeight();
                break;
            case 9:
                this.frameTable = kingFrameTable;
                this.frameDelays = null;
                this.frameWidth = 44;
                this.mainImage = ImageCache.images[35];
                this.altImage = ImageCache.images[43];
                this.altFrameHeight = this.altImage.getHeight();
        }

        this.frameHeight = this.mainImage.getHeight();
        this.frame = 0;
        // The first wander waits ProgressBar.randomUpTo(9) whole seconds; a result of 4 gives now
        // + 4000 ms.
        this.nextMoveTime = System.currentTimeMillis() + ProgressBar.randomUpTo(9) * 1000;
    }

    /**
     * Step for kind 7. advanceWalk runs first and handles states 1 to 12, and the worker states 25
     * to 28 are then handled here. From 27, col drops by 1 into state 25; each end of row 25
     * raises phase, and at phase 2 the actor enters state 6, which advanceWalk continues, with one
     * WorkerEffect made at the current cell. 28 and 26 mirror this to the right, ending in state
     * 12.
     */
    private void updateTransition() {
        this.advanceWalk();
        switch (this.state) {
            case 25:
                // blocked is cleared on each pass so that the walk resuming in state 6 or 12 is
                // not halted by an earlier push.
                this.blocked = false;
                ++this.phase;
                if (this.phase == 2) {
                    this.state = 6;
                    // The null check keeps a running effect from being replaced; tick drops it
                    // once it has finished.
                    if (this.effect == null) {
                        this.effect = new WorkerEffect(this.map, (byte) 0, this.col, this.row);
                    }
                }
                break;
            case 26:
                this.blocked = false;
                ++this.phase;
                if (this.phase == 2) {
                    this.state = 12;
                    if (this.effect == null) {
                        this.effect = new WorkerEffect(this.map, (byte) 0, this.col, this.row);
                    }
                }
                break;
            case 27:
                --this.col;
                this.state = 25;
                break;
            case 28:
                ++this.col;
                this.state = 26;
        }

    }

    /**
     * Runs from tick on frame 1 of a moving state. It looks up the node ahead for the current
     * state, turns the actor round when that node is kind 3, records the actor in that node's
     * collected list, and pushes the node if the screen reports it stuck. Kind 3 does nothing, and
     * kinds 4 and 5 use their own push methods.
     */
    private void processMove() {
        if (this.kind != 3) {
            if (this.kind == 4) {
                this.pushAsAlien();
            } else if (this.kind == 5) {
                if (this.state != 4 && this.state != 10) {
                    this.pushAsClown();
                }
            } else if ((this.kind != 1 || this.state != 4 && this.state != 10 && this.state != 2 && this.state != 8) && (this.kind != 7 || this.state != 25 && this.state != 26 && this.state != 27 && this.state != 28)) {
                int mode;
                byte neighbor;
                boolean moved;
                // Each group of states chooses the lookup argument and the mode passed to
                // setNodeMode: states 1, 4 and 21 look with 2 and push with mode 2, while the two
                // row-step groups both look with 4 but push with 3 or 5.
                switch (this.state) {
                    case 1:
                    case 4:
                    case 21:
                        neighbor = this.map.findNeighbor(this.col, this.row, (byte) 2);
                        moved = false;
                        mode = 2;
                        break;
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                        neighbor = this.map.findNeighbor(this.col, this.row, (byte) 4);
                        moved = false;
                        mode = 3;
                        break;
                    case 7:
                    case 10:
                    case 22:
                        neighbor = this.map.findNeighbor(this.col, this.row, (byte) 6);
                        moved = false;
                        mode = 6;
                        break;
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                        neighbor = this.map.findNeighbor(this.col, this.row, (byte) 4);
                        moved = false;
                        mode = 5;
                        break;
                    // The crossing pushes on both sides: a stuck node found with 2 gets mode 3,
                    // and one found with 6 gets mode 5. neighbor ends as the second lookup, and
                    // mode stays 0 for the shared code below.
                    case 23: {
                        byte firstNeighbor = this.map.findNeighbor(this.col, this.row, (byte) 2);
                        if (firstNeighbor != 105 && firstNeighbor != 110 && this.map.isNodeStuck(firstNeighbor)) {
                            this.map.setNodeMode(firstNeighbor, (byte) 3);
                            moved = true;
                        } else {
                            moved = false;
                        }

                        neighbor = this.map.findNeighbor(this.col, this.row, (byte) 6);
                        if (neighbor != 105 && neighbor != 110 && this.map.isNodeStuck(neighbor)) {
                            this.map.setNodeMode(neighbor, (byte) 5);
                            mode = 0;
                            moved = true;
                            break;
                        }
                        mode = 0;
                        break;
                    }
                    default:
                        mode = 0;
                        neighbor = 0;
                        moved = false;
                        break;
                }

                // A kind 6 crossing stops here, having already pushed in the state 23 branch
                // above.
                if (this.kind != 6 || this.state != 23) {
                    // 105 and 110 are not used as node indices, so the node checks below are
                    // skipped for them.
                    if (neighbor != 105 && neighbor != 110) {
                        // A kind-3 node ahead reverses the walk: states 1, 5 and 6 go to 7, states
                        // 7, 11 and 12 go to 1, 4 and 10 swap, and the row steps 2/3 and 8/9 go to
                        // 10 and 4. Frame -1 or -2 shows a row 0 turning pose for one delay before
                        // frame 0. Kind 1 instead shifts col by one and swaps 2/3 with 8/9.
                        if (this.map.getNodeKind(neighbor) == 3) {
                            switch (this.state) {
                                case 1:
                                    this.state = 7;
                                    this.frame = -1;
                                    break;
                                case 2:
                                case 3:
                                    if (this.kind == 1) {
                                        ++this.col;
                                        this.state = 8;
                                    } else {
                                        this.state = 10;
                                    }
                                    break;
                                case 4:
                                    if (this.kind != 1) {
                                        this.state = 10;
                                        this.frame = -2;
                                    }
                                    break;
                                case 5:
                                case 6:
                                    this.state = 7;
                                    break;
                                case 7:
                                    this.state = 1;
                                    this.frame = -1;
                                    break;
                                case 8:
                                case 9:
                                    if (this.kind == 1) {
                                        --this.col;
                                        this.state = 2;
                                    } else {
                                        this.state = 4;
                                    }
                                    break;
                                case 10:
                                    if (this.kind != 1) {
                                        this.state = 4;
                                        this.frame = -2;
                                    }
                                    break;
                                case 11:
                                case 12:
                                    this.state = 1;
                            }
                        }

                        // A kind-3 neighbour that already lists this actor stops the animation
                        // instead of recording the actor twice.
                        if (neighbor != this.nodeIndex) {
                            if (this.map.getNodeKind(neighbor) == 3) {
                                if (!this.map.nodeHasCollected(neighbor, this.nodeIndex)) {
                                    this.map.addNodeCollected(neighbor, this.nodeIndex);
                                } else {
                                    this.animating = false;
                                }
                            }

                            // Only a node the screen reports as stuck is pushed.
                            if (this.map.isNodeStuck(neighbor)) {
                                this.map.setNodeMode(neighbor, (byte) mode);
                                moved = true;
                            }
                        }
                    }

                    // Pushing a kind-3 node leaves blocked unset, so the walk keeps going after
                    // bouncing off it.
                    if (moved && this.map.getNodeKind(neighbor) != 3) {
                        this.blocked = moved;
                    }
                }
            }
        }
    }

    /**
     * Push step for kind 5, called by processMove outside states 4 and 10. It chooses the lookup
     * and mode by state as processMove does. A kind-3 neighbour sends the actor into sweep state
     * 21 or 22 and sets that node to mode 4. Collection is then recorded and stuck nodes are
     * pushed, and a push that sets blocked ends or turns the move at once.
     */
    private void pushAsClown() {
        byte neighbor;
        int mode;
        switch (this.state) {
            case 1:
            case 6:
            case 21:
                mode = 2;
                neighbor = this.map.findNeighbor(this.col, this.row, (byte) 2);
                break;
            case 2:
            case 3:
                mode = 3;
                neighbor = this.map.findNeighbor(this.col, this.row, (byte) 4);
                break;
            case 7:
            case 12:
            case 22:
                mode = 6;
                neighbor = this.map.findNeighbor(this.col, this.row, (byte) 6);
                break;
            case 8:
            case 9:
                mode = 5;
                neighbor = this.map.findNeighbor(this.col, this.row, (byte) 4);
                break;
            default:
                neighbor = 0;
                mode = 0;
        }

        boolean moved = false;
        // From a row step (2, 3 or 8, 9), a kind-3 neighbour sends the actor sweeping the other
        // way through 22 or 21.
        if (neighbor != 105 && neighbor != 110 && this.map.getNodeKind(neighbor) == 3) {
            switch (this.state) {
                case 2:
                case 3:
                    this.state = 22;
                    break;
                case 8:
                case 9:
                    this.state = 21;
            }

            this.map.setNodeMode(neighbor, (byte) 4);
        }

        if (neighbor != 105 && neighbor != 110) {
            if (this.map.getNodeKind(neighbor) == 3) {
                if (!this.map.nodeHasCollected(neighbor, this.nodeIndex)) {
                    this.map.addNodeCollected(neighbor, this.nodeIndex);
                } else {
                    this.animating = false;
                }
            }

            if (this.map.isNodeStuck(neighbor)) {
                this.map.setNodeMode(neighbor, (byte) mode);
                moved = true;
            }
        }

        // Only kind 5 reaches this method, so a push sets blocked exactly when the pushed node is
        // not kind 3.
        if (moved && (this.kind != 5 || this.map.getNodeKind(neighbor) != 3)) {
            this.blocked = moved;
        }

        // blocked can only come from the push above, because tick skips processMove while it is
        // set. Sideways states turn into 4 or 10 with turnDone set, and row steps move down one
        // row and stop on idle frame 1.
        if (this.blocked) {
            switch (this.state) {
                case 1:
                case 6:
                case 21:
                    this.state = 4;
                    this.turnDone = true;
                    break;
                case 2:
                case 3:
                case 8:
                case 9:
                    ++this.row;
                    this.state = 0;
                    this.frame = 1;
                    this.finishMove();
                    break;
                case 7:
                case 12:
                case 22:
                    this.state = 10;
                    this.turnDone = true;
            }
        }

    }

    /**
     * Push step for kind 4. Row steps look with 0 instead of 4, and states outside the listed
     * groups also look with 0 and push with mode 0. A kind-3 node ahead swaps 1 with 7 (frame -2)
     * and 4 with 10 (frame -1). Unlike processMove, the collected check runs only when the node is
     * also stuck.
     */
    private void pushAsAlien() {
        boolean moved = false;
        byte neighbor;
        int mode;
        switch (this.state) {
            case 1:
            case 4:
                neighbor = this.map.findNeighbor(this.col, this.row, (byte) 2);
                mode = 2;
                break;
            case 2:
            case 5:
                neighbor = this.map.findNeighbor(this.col, this.row, (byte) 0);
                mode = 3;
                break;
            default:
                neighbor = this.map.findNeighbor(this.col, this.row, (byte) 0);
                mode = 0;
                break;
            case 7:
            case 10:
                neighbor = this.map.findNeighbor(this.col, this.row, (byte) 6);
                mode = 6;
                break;
            case 8:
            case 11:
                neighbor = this.map.findNeighbor(this.col, this.row, (byte) 0);
                mode = 5;
        }

        if (neighbor != 105 && neighbor != 110) {
            if (this.map.getNodeKind(neighbor) == 3) {
                switch (this.state) {
                    case 1:
                        this.state = 7;
                        this.frame = -2;
                        break;
                    case 7:
                        this.state = 1;
                        this.frame = -2;
                        break;
                    case 4:
                        this.state = 10;
                        this.frame = -1;
                        break;
                    case 10:
                        this.state = 4;
                        this.frame = -1;
                }
            }

            if (this.map.isNodeStuck(neighbor)) {
                if (this.map.getNodeKind(neighbor) == 3) {
                    if (!this.map.nodeHasCollected(neighbor, this.nodeIndex)) {
                        this.map.addNodeCollected(neighbor, this.nodeIndex);
                    } else {
                        this.animating = false;
                    }
                }

                this.map.setNodeMode(neighbor, (byte) mode);
                moved = true;
            }
        }

        if (moved && this.map.getNodeKind(neighbor) != 3) {
            this.blocked = moved;
        }

    }

    /**
     * Ends the move and rests on idle frame 2; for kind 4 that frame also makes draw repaint the
     * tile above the actor.
     */
    private void haltMove() {
        this.finishMove();
        this.state = 0;
        this.frame = 2;
    }

    /**
     * Stops tick from advancing frames and marks the turn done for isReady. state is left
     * unchanged, so tick then rests on that row's last pose.
     */
    private void finishMove() {
        this.animating = false;
        this.turnDone = true;
    }

    /**
     * Called by tick when the frame index passes the last triple of the current row. The end of a
     * wander (state 30) returns to idle and schedules the next one (randomUpTo(7) + 2) seconds
     * later, so a result of 3 waits 5000 ms. Other states go to the step method for the kind; kind
     * 2 uses advanceWalk directly.
     */
    private void dispatchUpdate() {
        if (this.frameDelays == null) {
            this.frameDelay = 100L;
        } else {
            this.frameDelay = this.frameDelays[this.state];
        }

        if (this.state == 30) {
            this.nextMoveTime = System.currentTimeMillis() + (ProgressBar.randomUpTo(7) + 2) * 1000;
            this.animating = false;
            this.state = 0;
            this.frame = 0;
        } else {
            switch (this.kind) {
                case 1:
                    this.updateSplitBrother();
                    break;
                case 2:
                    this.advanceWalk();
                    break;
                case 3:
                    this.updateBigger();
                    break;
                case 4:
                    this.updateAlien();
                    break;
                case 5:
                    this.updateSearch();
                    break;
                case 6:
                    this.commitMove();
                    break;
                case 7:
                    this.updateTransition();
                    break;
                case 8:
                    this.tryAdvance();
                    break;
                case 9:
                    this.finishIfDone();
            }
        }

    }

    /**
     * Step for kind 9. Winning is checked only after this actor's turn has ended, so a kind 9
     * actor still walking never reaches markWon.
     */
    private void finishIfDone() {
        this.advanceWalk();
        if (this.turnDone && this.map.allNodesDone()) {
            this.map.markWon();
        }

    }

    /**
     * Shared walk step. States 1 to 6 move col down and 7 to 12 move it up. Sideways states 1, 4,
     * 7 and 10 look with 3 or 5: a tile that ends the walk finishes the move, otherwise col moves
     * one cell and a row step starts. Row steps add 1 to row and look with 4: an ending tile
     * starts the next sideways state (haltMove if blocked), others keep stepping rows. A tile ends
     * the walk when it is neither 105 nor 115; for kind 8 any tile but 105 ends it.
     */
    private void advanceWalk() {
        switch (this.state) {
            case 1:
                // Example: col 5 in state 1 with 105 found by 3 moves to col 4 in state 2. If the
                // tile then found by 4 under the new row is 100, state 4 follows, and state 4
                // repeats the side check before state 5.
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 3) != 105 && (this.map.getAdjacentTile(this.col, this.row, (byte) 3) != 115 || this.kind == 8)) {
                    this.finishMove();
                } else {
                    --this.col;
                    this.state = 2;
                }
                break;
            // States 2 and 3 differ only in that 3 has no else: once a row step passes, the actor
            // stays in 3, adding a row each time, until a tile ends it.
            case 2:
                ++this.row;
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 105 && (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    if (this.blocked) {
                        this.haltMove();
                    } else {
                        this.state = 4;
                    }
                } else {
                    this.state = 3;
                }
                break;
            case 3:
                ++this.row;
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 105 && (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    if (this.blocked) {
                        this.haltMove();
                    } else {
                        this.state = 4;
                    }
                }
                break;
            case 4:
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 3) != 105 && (this.map.getAdjacentTile(this.col, this.row, (byte) 3) != 115 || this.kind == 8)) {
                    this.finishMove();
                } else {
                    --this.col;
                    this.state = 5;
                }
                break;
            case 5:
                ++this.row;
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 105 && (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    if (this.blocked) {
                        this.haltMove();
                    } else {
                        this.state = 1;
                    }
                } else {
                    this.state = 6;
                }
                break;
            case 6:
                ++this.row;
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 105 && (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    if (this.blocked) {
                        this.haltMove();
                    } else {
                        this.state = 1;
                    }
                }
                break;
            // Mirror of states 1 to 6: argument 5 replaces 3 and col grows instead of shrinking.
            case 7:
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 5) != 105 && (this.map.getAdjacentTile(this.col, this.row, (byte) 5) != 115 || this.kind == 8)) {
                    this.finishMove();
                } else {
                    ++this.col;
                    this.state = 8;
                }
                break;
            case 8:
                ++this.row;
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 105 && (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    if (this.blocked) {
                        this.haltMove();
                    } else {
                        this.state = 10;
                    }
                } else {
                    this.state = 9;
                }
                break;
            case 9:
                ++this.row;
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 105 && (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    if (this.blocked) {
                        this.haltMove();
                    } else {
                        this.state = 10;
                    }
                }
                break;
            case 10:
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 5) != 105 && (this.map.getAdjacentTile(this.col, this.row, (byte) 5) != 115 || this.kind == 8)) {
                    this.finishMove();
                } else {
                    ++this.col;
                    this.state = 11;
                }
                break;
            case 11:
                ++this.row;
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 105 && (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    if (this.blocked) {
                        this.haltMove();
                    } else {
                        this.state = 7;
                    }
                } else {
                    this.state = 12;
                }
                break;
            case 12:
                ++this.row;
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 105 && (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    if (this.blocked) {
                        this.haltMove();
                    } else {
                        this.state = 7;
                    }
                }
        }

    }

    /**
     * Step for kind 3. A crossing (23) moves to state 1, any other walk state returns to idle, and
     * idle stops the animation. isMoving is false for kind 3, so tick puts state 1 straight on its
     * last pose; after a crossing, one pose of row 1 and three idle poses play before animating
     * clears.
     */
    private void updateBigger() {
        switch (this.state) {
            case 0:
                this.animating = false;
                break;
            case 23:
                this.state = 1;
                break;
            default:
                this.frame = 0;
                this.state = 0;
        }

    }

    /**
     * Step for kind 6. advanceWalk leaves state 23 untouched, so when the crossing row ends the
     * move finishes and splitBrothers receives this actor's index and cell.
     */
    private void commitMove() {
        this.advanceWalk();
        if (this.state == 23) {
            this.finishMove();
            this.map.splitBrothers(this.nodeIndex, this.col, this.row);
        }

    }

    /**
     * Step for kind 1 after startSplit. It clears blocked and then moves down rows: states 2 and 8
     * check the tile below without moving, and 3 and 9 add 1 to row first. A tile that is neither
     * 105 nor 115 leads on to 4 or 10, which end the move; any other tile keeps the actor in 3 or
     * 9.
     */
    private void updateSplitBrother() {
        if (this.blocked) {
            this.blocked = false;
        }

        switch (this.state) {
            case 2:
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 105 && this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 115) {
                    this.state = 4;
                } else {
                    this.state = 3;
                }
                break;
            case 3:
                ++this.row;
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 105 && this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 115) {
                    this.state = 4;
                }
                break;
            case 4:
                this.finishMove();
                break;
            case 8:
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 105 && this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 115) {
                    this.state = 10;
                } else {
                    this.state = 9;
                }
                break;
            case 9:
                ++this.row;
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 105 && this.map.getAdjacentTile(this.col, this.row, (byte) 4) != 115) {
                    this.state = 10;
                }
                break;
            case 10:
                this.finishMove();
        }

    }

    /**
     * Step for kind 5. States 1 and 21 scan toward lower columns with argument 2, and 7 and 22
     * toward higher ones with 6. Row steps 2, 3, 8 and 9 add rows until argument 4 finds tile 100,
     * leading to 6 or 12, which pick the next sideways state. A kind-3 node ahead flips the sweep
     * between 21 and 22, an unready node stops the move through 4 or 10, and col -1 or 11 stops
     * animating.
     */
    private void updateSearch() {
        byte neighbor;
        switch (this.state) {
            case 1:
                // col -1 is one step past column 0; the update stops animating there without
                // marking the turn done.
                if (this.col == -1) {
                    this.animating = false;
                    return;
                }
                neighbor = this.map.findNeighbor(this.col, this.row, (byte) 2);
                // A 110 result still moves the actor one column and marks the turn done while the
                // animation keeps running.
                if (neighbor == 110) {
                    --this.col;
                    this.turnDone = true;
                    return;
                }
                // With 105 ahead the actor steps one column down; tile 100 found with 3 sends it
                // along sweep 21, anything else into row step 2.
                if (neighbor == 105) {
                    if (this.map.getAdjacentTile(this.col, this.row, (byte) 3) == 100) {
                        this.state = 21;
                    } else {
                        this.state = 2;
                    }

                    --this.col;
                    return;
                }
                if (this.map.getNodeKind(neighbor) == 3) {
                    this.state = 22;
                    return;
                }
                // An unready node ends the sweep through state 4, whose next update calls
                // finishMove.
                if (!this.map.isNodeReady(neighbor)) {
                    this.state = 4;
                    return;
                }
                // A ready node that is not kind 3 lets the actor step one column down.
                --this.col;
                return;
            case 2:
                ++this.row;
                // Tile 100 found with 4 ends the row steps in state 6; otherwise state 3 keeps
                // adding rows, and a 110 tile there stops the actor through state 4.
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) == 100) {
                    this.state = 6;
                } else {
                    this.state = 3;
                }
                return;
            case 3:
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) == 110) {
                    this.state = 4;
                } else {
                    ++this.row;
                    if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) == 100) {
                        this.state = 6;
                    }
                }
                return;
            case 4:
                this.finishMove();
                return;
            case 6:
                // State 6 scans again after the row steps: 110 or a node that is not kind 3 ends
                // the turn, 105 steps one column down into 21 or 2 depending on the tile found
                // with 3, and a kind-3 node turns the sweep through 22.
                neighbor = this.map.findNeighbor(this.col, this.row, (byte) 2);
                if (neighbor == 110) {
                    this.state = 4;
                    this.turnDone = true;
                } else if (neighbor == 105) {
                    if (this.map.getAdjacentTile(this.col, this.row, (byte) 3) != 105 && this.map.getAdjacentTile(this.col, this.row, (byte) 3) != 115) {
                        --this.col;
                        this.state = 21;
                    } else {
                        --this.col;
                        this.state = 2;
                    }
                } else if (this.map.getNodeKind(neighbor) == 3) {
                    this.state = 22;
                } else {
                    this.state = 4;
                    this.turnDone = true;
                }
                return;
            case 7:
                // Mirror of state 1 toward col 11. Results that break out of the switch reach the
                // closing ++col.
                if (this.col == 11) {
                    this.animating = false;
                    return;
                }
                neighbor = this.map.findNeighbor(this.col, this.row, (byte) 6);
                if (neighbor == 110) {
                    this.turnDone = true;
                    break;
                }
                if (neighbor == 105) {
                    if (this.map.getAdjacentTile(this.col, this.row, (byte) 5) == 100) {
                        this.state = 22;
                    } else {
                        this.state = 8;
                    }
                    break;
                }
                if (this.map.getNodeKind(neighbor) == 3) {
                    this.state = 21;
                    return;
                }
                if (!this.map.isNodeReady(neighbor)) {
                    this.state = 10;
                    this.turnDone = true;
                    return;
                }
                ++this.col;
                return;
            case 8:
                ++this.row;
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) == 100) {
                    this.state = 12;
                } else {
                    this.state = 9;
                }
                return;
            case 9:
                if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) == 110) {
                    this.state = 10;
                    this.turnDone = true;
                } else {
                    ++this.row;
                    if (this.map.getAdjacentTile(this.col, this.row, (byte) 4) == 100) {
                        this.state = 12;
                    }
                }
                return;
            case 10:
                this.finishMove();
                return;
            case 12:
                neighbor = this.map.findNeighbor(this.col, this.row, (byte) 6);
                if (neighbor == 110) {
                    this.state = 10;
                    this.turnDone = true;
                    return;
                }

                if (neighbor == 105) {
                    if (this.map.getAdjacentTile(this.col, this.row, (byte) 5) != 105 && this.map.getAdjacentTile(this.col, this.row, (byte) 5) != 115) {
                        this.state = 22;
                    } else {
                        this.state = 8;
                    }
                    break;
                }

                if (this.map.getNodeKind(neighbor) == 3) {
                    this.state = 21;
                } else {
                    this.state = 10;
                    this.turnDone = true;
                }
                return;
            case 21:
                if (this.col == -1) {
                    this.animating = false;
                    return;
                }

                neighbor = this.map.findNeighbor(this.col, this.row, (byte) 2);
                if (neighbor == 110) {
                    this.turnDone = true;
                } else if (neighbor == 105) {
                    // With 105 ahead the actor steps one column down either way, entering row step
                    // 2 unless the side tile is 100.
                    if (this.map.getAdjacentTile(this.col, this.row, (byte) 3) != 100) {
                        this.state = 2;
                    }
                } else {
                    if (this.map.getNodeKind(neighbor) == 3) {
                        // Each kind-3 hit in state 21 counts. On the 21st the sweep gives up in
                        // state 10, whose next update finishes the move; earlier hits bounce back
                        // into 22.
                        if (++this.failCount > 20) {
                            this.state = 10;
                            this.turnDone = false;
                            return;
                        }

                        this.state = 22;
                        return;
                    }

                    // An unready node ends the sweep through state 10 without moving.
                    if (!this.map.isNodeReady(neighbor)) {
                        this.state = 10;
                        return;
                    }
                }
                --this.col;
                return;
            case 22:
                if (this.col == 11) {
                    this.animating = false;
                    return;
                }
                // Mirror of state 21 toward col 11; 110, 105 and ready nodes break out to the
                // closing ++col.
                neighbor = this.map.findNeighbor(this.col, this.row, (byte) 6);
                if (neighbor == 110) {
                    this.turnDone = true;
                    break;
                }
                if (neighbor == 105) {
                    if (this.map.getAdjacentTile(this.col, this.row, (byte) 5) != 100) {
                        this.state = 8;
                    }
                    break;
                }
                if (this.map.getNodeKind(neighbor) == 3) {
                    this.state = 21;
                    return;
                }
                if (!this.map.isNodeReady(neighbor)) {
                    this.state = 10;
                    this.turnDone = true;
                    return;
                }
                break;
            default:
                return;
        }

        // Cases that break out of the switch step one column to the right.
        ++this.col;
    }

    /**
     * Step for kind 4, the vertical mirror of advanceWalk: row steps subtract 1 from row and look
     * with 0, and sideways states look with 1 (col down) or 7 (col up). 100 or 110 to the side
     * finishes the move, and 105 or 115 moves on. After a row step, 100 starts the next sideways
     * state (haltMove if blocked), and 105 or 115 keeps stepping. Values not listed leave state
     * unchanged, so the row replays.
     */
    private void updateAlien() {
        switch (this.state) {
            case 1:
                // A push during this pass has already set blocked, so the move ends without
                // looking sideways.
                if (blocked) {
                    finishMove();
                    return;
                }
                switch (map.getAdjacentTile(col, row, (byte) 1)) {
                    case 100:
                    case 110:
                        finishMove();
                        return;
                    case 105:
                    case 115:
                        col--;
                        state = 2;
                }
                return;
            case 2:
                row--;
                switch (map.getAdjacentTile(col, row, (byte) 0)) {
                    case 100:
                        if (blocked) {
                            haltMove();
                            return;
                        } else {
                            state = 4;
                            return;
                        }
                    case 105:
                    case 115:
                        state = 3;
                        return;
                    // A 110 after the first row step of a pass ends the move at once.
                    case 110:
                        finishMove();
                        frame = 1;
                        return;
                    default:
                        return;
                }
            case 3:
                row--;
                switch (map.getAdjacentTile(col, row, (byte) 0)) {
                    case 100:
                        if (blocked) {
                            haltMove();
                            return;
                        } else {
                            state = 4;
                            return;
                        }
                    // A 110 after the second row step starts the exit: with autoMove off, draw
                    // uses its stepCount branch, and this actor no longer wanders.
                    case 110:
                        turnDone = true;
                        autoMove = false;
                        state = 31;
                        return;
                    default:
                        return;
                }
            case 4:
                if (blocked) {
                    finishMove();
                    return;
                }
                switch (map.getAdjacentTile(col, row, (byte) 1)) {
                    case 100:
                    case 110:
                        finishMove();
                        return;
                    case 105:
                    case 115:
                        col--;
                        state = 5;
                        return;
                    default:
                        return;
                }
            case 5:
                row--;
                switch (map.getAdjacentTile(col, row, (byte) 0)) {
                    case 100:
                        if (blocked) {
                            haltMove();
                            return;
                        } else {
                            state = 1;
                            return;
                        }
                    case 105:
                    case 115:
                        state = 6;
                        return;
                    case 110:
                        finishMove();
                        frame = 1;
                        return;
                    default:
                        return;
                }
            case 6:
                row--;
                switch (map.getAdjacentTile(col, row, (byte) 0)) {
                    case 100:
                        if (blocked) {
                            haltMove();
                            return;
                        } else {
                            state = 1;
                            return;
                        }
                    case 110:
                        turnDone = true;
                        autoMove = false;
                        state = 32;
                        return;
                    default:
                        return;
                }
            case 7:
                if (blocked) {
                    finishMove();
                    return;
                }
                switch (map.getAdjacentTile(col, row, (byte) 7)) {
                    case 100:
                    case 110:
                        finishMove();
                        frame = 2;
                        return;
                    case 105:
                    case 115:
                        col++;
                        state = 8;
                        return;
                    default:
                        return;
                }
            case 8:
                row--;
                switch (map.getAdjacentTile(col, row, (byte) 0)) {
                    case 100:
                        if (blocked) {
                            haltMove();
                            return;
                        } else {
                            state = 10;
                            return;
                        }
                    case 105:
                    case 115:
                        state = 9;
                        return;
                    case 110:
                        finishMove();
                        frame = 1;
                        return;
                    default:
                        return;
                }
            case 9:
                row--;
                switch (map.getAdjacentTile(col, row, (byte) 0)) {
                    case 100:
                        if (blocked) {
                            haltMove();
                            return;
                        } else {
                            state = 10;
                            return;
                        }
                    case 110:
                        turnDone = true;
                        autoMove = false;
                        state = 31;
                        return;
                    default:
                        return;
                }
            case 10:
                if (blocked) {
                    finishMove();
                    return;
                }
                switch (map.getAdjacentTile(col, row, (byte) 7)) {
                    case 100:
                    case 110:
                        finishMove();
                        frame = 2;
                        return;
                    case 105:
                    case 115:
                        col++;
                        state = 11;
                        return;
                    default:
                        return;
                }
            case 11:
                row--;
                switch (map.getAdjacentTile(col, row, (byte) 0)) {
                    case 100:
                        if (blocked) {
                            haltMove();
                            return;
                        } else {
                            state = 7;
                            return;
                        }
                    case 105:
                    case 115:
                        state = 12;
                        return;
                    case 110:
                        finishMove();
                        frame = 1;
                        return;
                    default:
                        return;
                }
            case 12:
                row--;
                switch (map.getAdjacentTile(col, row, (byte) 0)) {
                    case 100:
                        if (blocked) {
                            haltMove();
                            return;
                        } else {
                            state = 7;
                            return;
                        }
                    case 110:
                        turnDone = true;
                        autoMove = false;
                        state = 32;
                        return;
                    default:
                        return;
                }
            // Each end of the exit row adds one step, and draw lifts the sprite 22 px per step
            // until the limit stops the animation.
            case 31:
                stepCount++;
                if (stepCount * 22 > 102) {
                    animating = false;
                    state = 0;
                    return;
                }
                return;
            case 32:
                stepCount++;
                if (stepCount * 22 > 102) {
                    animating = false;
                    state = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Step for kind 8. In any walk state, if the screen reports the cell at row + 1 free, the
     * actor marks it, moves into it and stops idle, so the move ends in that cell; otherwise the
     * normal walk step runs.
     */
    private void tryAdvance() {
        switch (this.state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                if (this.map.isTileFree(this.col, (byte) (this.row + 1))) {
                    this.map.markTile(this.col, (byte) (this.row + 1));
                    ++this.row;
                    this.state = 0;
                    this.animating = false;
                    return;
                }
                // falls through
            default:
                this.advanceWalk();
        }
    }

    public final byte getRow() {
        return this.row;
    }

    /**
     * Writes value into the first -1 slot. Callers must leave a free slot: with every slot filled
     * the scan runs past the end and throws ArrayIndexOutOfBoundsException, and for kinds other
     * than 3 collected is null and the scan throws NullPointerException. Duplicates are not
     * checked here.
     */
    public final void addCollected(byte value) {
        int i;
        for (i = 0; this.collected[i] != -1; ++i) {
        }

        this.collected[i] = value;
    }

    /**
     * Moves the actor without touching savedPosition, state or the screen's tiles.
     */
    public final void setPosition(byte col, byte row) {
        this.col = col;
        this.row = row;
    }

    /**
     * Starts the idle wander (state 30) when autoMove is on, the turn is not done, nothing is
     * animating, nextMoveTime has passed, and the actor is at least 3 columns or 2 rows from the
     * target. Example with target (5, 4): col 2 or 8 qualifies at once, while col 3 to 7 needs row
     * 2 or less, or 6 or more.
     */
    public final void maybeWander(int targetCol, int targetRow) {
        if (this.autoMove && !this.turnDone && !this.animating && (this.col <= targetCol - 3 || this.col >= targetCol + 3 || this.row <= targetRow - 2 || this.row >= targetRow + 2) && this.nextMoveTime <= System.currentTimeMillis()) {
            this.state = 30;
            this.animating = true;
        }

    }

    /**
     * Draws this actor relative to another actor whose frame, state and cell are passed in. dir 2
     * and 4 collapse to 3, and 6 and 8 to 7; 3 picks the first of each pair of values, any other
     * dir the second. Mover states 7 and 8 place the sprite at the mover's cell, and other states
     * draw the pose from row 29 at offsetX and offsetY, shifted by LayoutConstants entries for
     * this kind and by lineHeights[moverFrame + 2].
     */
    public final void drawFrame(Graphics g, int offsetX, int offsetY, byte dir, int moverFrame, byte moverState, int moverCol, int moverRow) {
        switch (dir) {
            case 2:
            case 4:
                dir = 3;
                break;
            case 3:
            default:
                break;
            case 6:
            case 8:
                dir = 7;
        }

        switch (moverState) {
            case 8:
                moverFrame = 4 - moverFrame;
                // falls through
            case 7:
                if (dir == 3) {
                    frameIndex = 13;
                } else {
                    frameIndex = 14;
                }

                // Inuk picking this penguin up (mover state 7) or putting it down (8): moverFrame
                // picks a triple in row 13 or 14 by dir, and for putting down the index is
                // mirrored as 4 - moverFrame. Those rows hold five triples, so moverFrame must lie
                // in 0..4. The y offset also adds the current frame's y from the same row.
                ImageCache.drawImageClipped(g, mainImage, 0, 0, frameWidth, frameHeight, (moverCol * 22 - 1) + frameTable[frameIndex][moverFrame * 3 + 1], moverRow * 22 + 80 + frameTable[frameIndex][moverFrame * 3 + 2] - (frameHeight - 22) + frameTable[frameIndex][frame * 3 + 2], 20);
                break;
            default:
                if (dir == 3) {
                    // frameIndex here is the x offset of the column in the sheet:
                    // basicFrameTable's {4, 10} with frameWidth 44 gives 132 for dir 3 and 396
                    // otherwise.
                    frameIndex = (frameTable[29][0] - 1) * frameWidth;
                } else {
                    frameIndex = (frameTable[29][1] - 1) * frameWidth;
                }

                if (dir == 3) {
                    // The final 20 is Graphics.TOP | Graphics.LEFT (16 + 4), which anchors the
                    // image at its top-left corner.
                    ImageCache.drawImageClipped(g, mainImage, frameIndex, 0, frameWidth, frameHeight, offsetX + 22 + 3 - 8 - LayoutConstants.frameRegions[kind][0], offsetY - frameHeight + LayoutConstants.lineHeights[moverFrame + 2] + LayoutConstants.frameRegions[kind][1], 20);
                } else {
                    ImageCache.drawImageClipped(g, mainImage, frameIndex, 0, frameWidth, frameHeight, offsetX + 3 + 8 - LayoutConstants.frameRegions[kind][2], offsetY - frameHeight + LayoutConstants.lineHeights[moverFrame + 2] + LayoutConstants.frameRegions[kind][3], 20);
                }
        }

    }

    /**
     * Renders the actor only when animating equals animatingPass, so calling it once with false
     * and once with true draws still and moving actors in separate passes. The effect is drawn
     * first and so lies under the sprite. Each branch clips to a frameWidth-wide window and draws
     * the whole sheet shifted left by frameWidth * (column - 1), so only that column shows.
     */
    public final void draw(Graphics g, boolean animatingPass) {
        if (this.animating == animatingPass) {
            if (this.effect != null) {
                this.effect.draw(g);
            }

            if (this.autoMove) {
                // Frames -1 and -2 draw the first and fourth triples of row 0, the column at index
                // 0 or 9 and the offsets after it, instead of the current state's row. These
                // values are set by processMove and pushAsAlien on a reversal.
                if (this.frame == -1) {
                    g.setClip(this.col * 22 - 1 + this.frameTable[0][1], this.row * 22 + 80 + this.frameTable[0][2] - (this.frameHeight - 22), this.frameWidth, this.frameHeight);
                    g.drawImage(this.mainImage, this.col * 22 - 1 + this.frameTable[0][1] - this.frameWidth * (this.frameTable[0][0] - 1), this.row * 22 + 80 + this.frameTable[0][2] - (this.frameHeight - 22), 20);
                } else if (this.frame == -2) {
                    g.setClip(this.col * 22 - 1 + this.frameTable[0][10], this.row * 22 + 80 + this.frameTable[0][11] - (this.frameHeight - 22), this.frameWidth, this.frameHeight);
                    g.drawImage(this.mainImage, this.col * 22 - 1 + this.frameTable[0][10] - this.frameWidth * (this.frameTable[0][9] - 1), this.row * 22 + 80 + this.frameTable[0][11] - (this.frameHeight - 22), 20);
                } else if (this.frameTable[this.state][this.frame * 3] > 50) {
                    // Sprite columns above 50 come from the alternate image.
                    g.setClip(this.col * 22 - 1 + this.frameTable[this.state][this.frame * 3 + 1], this.row * 22 + 80 + this.frameTable[this.state][this.frame * 3 + 2] - (this.altFrameHeight - 22), this.frameWidth, this.altFrameHeight);
                    // Example: column 52 shifts altImage left by one frameWidth, showing its
                    // second column.
                    g.drawImage(this.altImage, this.col * 22 - 1 + this.frameTable[this.state][this.frame * 3 + 1] - this.frameWidth * (this.frameTable[this.state][this.frame * 3] - 51), this.row * 22 + 80 + this.frameTable[this.state][this.frame * 3 + 2] - (this.altFrameHeight - 22), 20);
                } else {
                    // Example: basicFrameTable, col 3, state 1, frame 0 reads (8, -22, 0); the
                    // clip starts at x 66 - 1 - 22 = 43 and the sheet at 43 - 44 * 7 = -265, so
                    // column 8 shows. y adds row * 22 + 80 and raises the sprite by frameHeight -
                    // 22 so its bottom meets the cell's.
                    g.setClip(this.col * 22 - 1 + this.frameTable[this.state][this.frame * 3 + 1], this.row * 22 + 80 + this.frameTable[this.state][this.frame * 3 + 2] - (this.frameHeight - 22), this.frameWidth, this.frameHeight);
                    g.drawImage(this.mainImage, this.col * 22 - 1 + this.frameTable[this.state][this.frame * 3 + 1] - this.frameWidth * (this.frameTable[this.state][this.frame * 3] - 1), this.row * 22 + 80 + this.frameTable[this.state][this.frame * 3 + 2] - (this.frameHeight - 22), 20);
                }
            } else if (this.state == 32 || this.state == 31) {
                // States 31 and 32 ignore row and draw from y = 80 upward by stepCount * 22;
                // updateAlien stops at stepCount 5, because 5 * 22 = 110 > 102.
                g.setClip(this.col * 22 - 1 + this.frameTable[this.state][this.frame * 3 + 1], 80 - this.stepCount * 22 + this.frameTable[this.state][this.frame * 3 + 2] - (this.frameHeight - 22), this.frameWidth, this.frameHeight);
                g.drawImage(this.mainImage, this.col * 22 - 1 + this.frameTable[this.state][this.frame * 3 + 1] - this.frameWidth * (this.frameTable[this.state][this.frame * 3] - 1), 80 - this.stepCount * 22 + this.frameTable[this.state][this.frame * 3 + 2] - (this.frameHeight - 22), 20);
            }

            if (this.kind == 4 && this.state == 0 && (this.frame == 1 || this.frame == 2)) {
                // An idle kind 4 on frame 1 or 2 repaints the tile one row above, on top of its
                // sprite.
                TileRenderer.drawTile(g, this.map.getAdjacentTile(this.col, (byte) (this.row - 1), (byte) 8), this.col, this.row - 1, -1, 80);
            }
        }

    }

    public final void setPrevious(Penguin previous) {
        this.previous = previous;
    }

    /**
     * Switching it off hides the regular frames in draw and makes isReady true for kinds other
     * than 3 and 8.
     */
    public final void setAutoMove(boolean autoMove) {
        this.autoMove = autoMove;
    }

    public final Penguin getPrevious() {
        return this.previous;
    }

    public final void setFollower(Penguin follower) {
        this.follower = follower;
    }

    /**
     * Linear scan of the slots. It is meaningful only for kind 3, since collected is null for
     * other kinds, and passing -1 matches any empty slot.
     */
    public final boolean hasCollected(byte value) {
        for (int i = 0; i < this.collected.length; ++i) {
            if (this.collected[i] == value) {
                return true;
            }
        }

        return false;
    }

    public final Penguin getFollower() {
        return this.follower;
    }

    /**
     * Undoes a move: the actor returns to the saved cell in the idle pose with its move flags
     * cleared. The cell comes back as one index, row * 11 + col; col 4, row 2 gives 26.
     */
    public final byte resetToSaved() {
        this.state = 0;
        this.frame = 0;
        this.col = this.savedPosition[0];
        this.row = this.savedPosition[1];
        this.animating = false;
        this.turnDone = false;
        this.blocked = false;
        this.autoMove = true;
        // Kinds 6 and 1 are turned back into kind 6 with the brothers' table. The shared static
        // toggle flips on each such reset, so every second one also starts with autoMove off.
        if (this.kind == 6 || this.kind == 1) {
            if (!flipToggle) {
                this.autoMove = false;
            }

            this.kind = 6;
            this.frameTable = brothersFrameTable;
            flipToggle = !flipToggle;
        }

        // Kind 3 also forgets every node it had collected.
        if (this.kind == 3) {
            for (int i = 0; i < this.collected.length; ++i) {
                this.collected[i] = -1;
            }
        }

        // phase and stepCount restart so that kind 7's two passes and kind 4's exit count from
        // zero again.
        this.failCount = 0;
        this.phase = 0;
        this.stepCount = 0;
        return (byte) (this.row * 11 + this.col);
    }

    /**
     * Splitting turns the actor into kind 1, drawn from the split brother's table. It steps one
     * column left into state 2 if it was crossing (state 23), otherwise one column right into
     * state 8.
     */
    public final void startSplit() {
        this.frameTable = splitBrotherFrameTable;
        this.kind = 1;
        if (this.state == 23) {
            this.state = 2;
            --this.col;
        } else {
            this.state = 8;
            ++this.col;
        }

        this.frame = 0;
        this.timestamps[2] = 0L;
        this.timestamps[1] = System.currentTimeMillis();
        this.animating = true;
    }

    /**
     * Called first by startCrossing, startUpward and startDownward; resetToSaved restores from it.
     */
    public final void savePosition() {
        this.savedPosition[0] = this.col;
        this.savedPosition[1] = this.row;
    }

    /**
     * Same reset as the end of a wander in dispatchUpdate: idle pose and a new wait of
     * (randomUpTo(7) + 2) seconds, with turnDone and the position left as they are.
     */
    public final void restartIdle() {
        this.animating = false;
        this.state = 0;
        this.frame = 0;
        this.nextMoveTime = System.currentTimeMillis() + (ProgressBar.randomUpTo(7) + 2) * 1000;
    }

    public final byte getKind() {
        return this.kind;
    }

    /**
     * Kinds 3 and 8 report ready at any time; the others once their turn is done or once autoMove
     * has been switched off.
     */
    public final boolean isReady() {
        if (this.kind != 3 && this.kind != 8) {
            return !this.autoMove || this.turnDone;
        } else {
            return true;
        }
    }

    /**
     * A wander never counts as moving, nor does kind 3 in any state; tick uses this with isIdle to
     * rest a stopped actor on its last pose.
     */
    public final boolean isMoving() {
        if (this.state == 30) {
            return false;
        } else if (this.kind == 3) {
            return false;
        } else {
            return this.animating;
        }
    }

    /**
     * Idle covers both the rest state 0 and the wander state 30.
     */
    public final boolean isIdle() {
        return this.state == 0 || this.state == 30;
    }

    /**
     * Each call first advances the effect and then, while animating, moves at most one frame.
     * Order matters: frame 1 triggers processMove before the end-of-row check, and the end of a
     * row hands over to dispatchUpdate, which can change state, col and row, so later calls read
     * the new state's row.
     */
    public final void tick() {
        if (this.effect != null) {
            if (this.effect.advanceFrame()) {
                this.effect = null;
            }
        }

        if (this.animating) {
            timestamps[0] = timestamps[1];
            timestamps[1] = System.currentTimeMillis();
            // timestamps[2] collects the time elapsed since the last advance, so a slow tick still
            // advances at most one frame. startUpward, startDownward, startCrossing and
            // startSplit set timestamps[1] to now first, so the first delta after an idle gap is
            // small rather than the whole idle time.
            timestamps[2] += timestamps[1] - timestamps[0];
            if (timestamps[2] >= frameDelay) {
                // -2 becomes -1 before the increment, so both turning poses last one delay before
                // frame 0 follows.
                if (frame == -2) {
                    frame = -1;
                }

                // In a wander only every repeatCount-th elapse moves the frame; with repeatCount 0
                // the else branch advances it every time.
                if (state == 30 && repeatCount > 0) {
                    repeatCounter++;
                    if (repeatCounter == repeatCount) {
                        frame++;
                        repeatCounter = 0;
                    }
                } else {
                    frame++;
                }

                // Pushes are checked once per row, on frame 1, and only while the actor is inside
                // columns 0 to 10, not wandering and not already blocked.
                if (col >= 0 && col < 11 && frame == 1 && state != 30 && !blocked) {
                    processMove();
                }
                if (frame == frameTable[state].length / 3) {
                    frame = 0;
                    dispatchUpdate();
                    // An actor that stopped outside idle, where finishMove leaves its state, rests
                    // on the row's last pose: for a three-pose row, frame becomes 2.
                    if (state != 32 && state != 31
                            && !isMoving() && !isIdle()) {
                        frame = (byte) (frameTable[state].length / 3 - 1);
                    }
                }
                // The accumulator restarts at zero rather than keeping the excess, so with 60 ms
                // between ticks and a 100 ms delay, a frame advances every second tick, about
                // every 120 ms.
                timestamps[2] = 0L;
            }
        }
    }

    /**
     * Starts crossing row 23 for any kind after saving the cell. Unlike startUpward and
     * startDownward it leaves the screen tile alone. The kind's step method decides what follows
     * when the row ends: kind 3 moves to state 1, and kind 6 splits.
     */
    public final void startCrossing() {
        this.savePosition();
        if (this.kind == 3) {
            this.state = 23;
            this.frame = 0;
            this.timestamps[2] = 0L;
            this.timestamps[1] = System.currentTimeMillis();
            this.animating = true;
        } else {
            this.state = 23;
            this.frame = 0;
            this.timestamps[2] = 0L;
            this.timestamps[1] = System.currentTimeMillis();
            this.animating = true;
        }

    }

    /**
     * Starts a move toward lower columns (state 1, then advanceWalk's states 1 to 6) after saving
     * the cell; kinds other than 3 clear their tile on the screen first. Kind 7 enters state 27
     * instead when the lookup with 2 gives 105 and the tile found with 3 is 100. Kind 4 starts in
     * 4 or 3 depending on whether the tile found with 0 is 100.
     */
    public final void startUpward() {
        this.savePosition();
        if (this.kind != 3) {
            this.map.clearTile(this.col, this.row);
        }

        if (this.kind == 7) {
            if (this.map.findNeighbor(this.col, this.row, (byte) 2) == 105 && this.map.getAdjacentTile(this.col, this.row, (byte) 3) == 100) {
                this.state = 27;
            } else {
                this.state = 1;
            }
        } else if (this.kind != 4) {
            this.state = 1;
        } else if (this.map.getAdjacentTile(this.col, this.row, (byte) 0) == 100) {
            this.state = 4;
        } else {
            this.state = 3;
        }

        this.frame = 0;
        this.timestamps[2] = 0L;
        this.timestamps[1] = System.currentTimeMillis();
        this.animating = true;
    }

    /**
     * Mirror of startUpward toward higher columns: state 7, kind 7's state 28 under the lookups
     * with 6 and 5, and kind 4's state 10 or 9.
     */
    public final void startDownward() {
        this.savePosition();
        if (this.kind != 3) {
            this.map.clearTile(this.col, this.row);
        }

        if (this.kind == 7) {
            if (this.map.findNeighbor(this.col, this.row, (byte) 6) == 105 && this.map.getAdjacentTile(this.col, this.row, (byte) 5) == 100) {
                this.state = 28;
            } else {
                this.state = 7;
            }
        } else if (this.kind != 4) {
            this.state = 7;
        } else if (this.map.getAdjacentTile(this.col, this.row, (byte) 0) == 100) {
            this.state = 10;
        } else {
            this.state = 9;
        }

        this.frame = 0;
        this.timestamps[2] = 0L;
        this.timestamps[1] = System.currentTimeMillis();
        this.animating = true;
    }
}
