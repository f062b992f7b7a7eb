/*
 * Runs one puzzle level on an 11 by 11 board as a numbered state machine: stepwise loading, a
 * circle-wipe reveal, play, settling, a result banner, a pause menu, an exit confirmation and a
 * rules screen. Each frame, update handles key flags raised earlier, applies any state queued in
 * nextState, then advances the current state; paint and the key callbacks dispatch on the same
 * number. boardCells holds tile codes drawn onto a static offscreen image, and boardState holds
 * piece kinds at load, then each occupying node's index plus one. Nodes live in an array and in a
 * row-ordered linked list used for drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * States: -1 leaves the screen, 0 loads the level, 6 plays the wipe, 1 is play, 2 waits for moving
 * nodes to stop, 3 shows the result, 4 is the pause menu, 5 asks to confirm an exit choice and 7
 * shows the rules.
 */
public final class PuzzleScreen {

    /**
     * Number of slots in nodes, counted in load step 2: a kind 6 cell counts twice, kinds 0 and 1
     * not at all, and any other kind once.
     */
    private byte nodeCount;
    /**
     * While loading, the next slot placeTile fills; during play, the slot of the node the cursor
     * took, set by popNode and swapNodeState and written back by pushNode.
     */
    private byte nodeIndex;
    /**
     * Heading drawn on the rules screen, text 30 of the current language.
     */
    private String title;
    /**
     * Created in load step 2 and dropped by releaseLevelData; most play methods read its cell
     * index and tile position.
     */
    private PlayerMover cursor;
    /**
     * First node of the draw list, the one with the smallest row; insertNodeSorted and resortNodes
     * keep it and tailNode up to date.
     */
    private Penguin headNode;

    private Penguin tailNode;
    /**
     * Fifty Sparkle objects, made by initWipe only when ProgressTracker.getLevel() is 1; ticked
     * with the nodes and painted over the board.
     */
    private Sparkle[] sparks;

    /**
     * Per-degree x and y offsets of the wipe circle, refilled every wipe frame from the current
     * radius.
     */
    private int circleCoords[][];
    /**
     * Five spark slots used when ProgressTracker.getLevel() is 2, each holding x, y, arm length
     * and phase; arm length 0 marks a free slot, phase 0 grows the arm and 1 shrinks it.
     */
    private int sparkLines[][];

    /**
     * Static, so it outlives this instance; resetPendingKeys clears it as well as the play update.
     */
    private static boolean pushPending = false;

    /**
     * Y of the result banner; -1 means unset, in which case initResult starts it half the banner
     * image's height above the screen, and updateMessage moves it down 10 px per frame until it
     * reaches 80.
     */
    private int scrollY = -1;

    /**
     * Tile codes for the 121 cells, row-major, so cell (col, row) is at row * 11 + col; for
     * example (3, 2) is at 25.
     */
    private byte boardCells[] = null;

    /**
     * Starts as the level's piece kinds; placeTile replaces each piece cell with its node slot
     * plus one, so 0 still means an empty cell.
     */
    private byte boardState[] = null;

    /**
     * Copy of boardState taken before a move; restoreBoard needs it for the retry after a loss.
     */
    private byte savedBoard[] = null;

    private Penguin nodes[] = null;

    /**
     * Number of cells whose kind is not 0, 3 or 9, counted in load step 2 and passed to every
     * Penguin constructor.
     */
    private byte tileCount = 0;

    /**
     * Index of the first rule line shown; moves in steps of five, the number of lines per page.
     */
    private byte listOffset = 0;

    private String ruleLines[] = null;

    /**
     * -1 after an up key, 1 after any other key, 0 when the page could not move.
     */
    private byte scrollDir = 0;

    /**
     * Flipped on every rules frame; with the 200 ms frame time the scroll arrows blink two and a
     * half times a second.
     */
    private boolean arrowsVisible = true;

    /**
     * Static, so each new PuzzleScreen replaces it; it holds the level background with its tiles
     * for the whole 240 by 320 screen.
     */
    private static Graphics offscreenGraphics;

    private static Image offscreenImage;

    private MainCanvas canvas;

    /**
     * Current state number, read by update, paint and both key callbacks.
     */
    public int state;

    /**
     * Set through markWon and cleared by releaseLevelData; it picks the win or loss branch of the
     * result screen.
     */
    private boolean won;

    /**
     * Set when a level's background loads, so initPlaying plays the start tune once; initPause
     * sets it from the sound player's paused flag.
     */
    private boolean musicPending;

    /**
     * Next loading step, 0 to 5; once it passes 5 the wipe is requested.
     */
    private int introStep;

    /**
     * State to switch to at the next update, or -2 when none is pending.
     */
    private int nextState;

    /**
     * Milliseconds a direction key has been held since its last repeated step.
     */
    private long keyHeldMillis;

    /**
     * Held direction: 0 none, 1 up, 2 down, 3 left, 4 right, matching the queue calls in
     * updatePlaying.
     */
    private byte keyAction;

    /**
     * Set once the result banner has stopped and its soft key texts are set; until then
     * handleMessageKey ignores keys.
     */
    private boolean messageShown;

    /**
     * Index 0 is the previous tick time, 1 the latest, and 2 the time gathered toward the next 150
     * ms pause-menu tick.
     */
    private long timestamps[];

    /**
     * Labels of the five pause menu items; item 3 is rebuilt when sound is toggled and when key 1
     * opens the menu from play.
     */
    private final String menuLabels[] = new String[5];

    /**
     * Selected pause menu item, 0 to 4, wrapping at both ends.
     */
    private byte menuIndex;

    /**
     * True from the press that selects a menu item until confirmChoice acts on it; while set, up
     * and down do not move the selection.
     */
    private boolean confirming;

    /**
     * Counts down from 4 once every 150 ms in the pause menu; its parity picks the frame of the
     * icons beside the selected item.
     */
    private byte blinkTimer;

    /**
     * Which exit the confirm screen asks about: 0, 1 or 2, chosen from menu items 0, 1 and 4.
     */
    private byte exitChoice;

    /**
     * Result of ProgressTracker.advanceLevel after a win; true reloads this screen at state 0,
     * false leaves for screen 3.
     */
    private boolean newRecord;

    /**
     * Set by key -7 on the result screen; updateMessage then releases the level, leaves and clears
     * it.
     */
    private boolean exitRequested;

    /**
     * Wipe circle radius in pixels, 0 at the start and growing 10 per frame.
     */
    private int wipeRadius;

    /**
     * Level index read in load step 0; image levelIndex + 13 is drawn full screen under the tiles
     * and levelIndex + 16 becomes the tile set.
     */
    private int levelIndex;

    /**
     * Paints since the spark lines last advanced; they advance on every third paint.
     */
    private int frameCounter;

    /**
     * True until the first play frame; loadIntroStep loads the stage images only while it holds,
     * so later loads on this instance skip them.
     */
    private boolean firstFrame;

    public PuzzleScreen(MainCanvas canvas) {
        // -1 is the inactive state and -2 means no state is pending, so requestState(0) below sees
        // a change.
        state = -1;
        nextState = -2;
        keyHeldMillis = 0L;
        keyAction = 0;
        timestamps = (new long[] {
                0L, 0L, 0L
        });
        menuIndex = 0;
        confirming = false;
        blinkTimer = 0;
        exitChoice = 0;
        newRecord = false;
        exitRequested = false;
        wipeRadius = 0;
        levelIndex = 0;
        frameCounter = 0;
        this.canvas = canvas;
        // Kept suspended until the first state has been entered; applyPendingState suspends again
        // on each switch and resumes once the new state is set up.
        canvas.setSuspended(true);

        // 240 by 320 matches every full-screen fill and clip in this class.
        offscreenImage = javax.microedition.lcdui.Image.createImage(240, 320);
        offscreenGraphics = offscreenImage.getGraphics();
        firstFrame = true;

        // Applied at once rather than on the next update, so the progress bar image is set up
        // during construction.
        requestState(0);
        MessageBox.setShown(false);
    }

    /**
     * Clears ProgressBar's image before the language's cache reference is given back; a language
     * outside 0 to 5 releases nothing, just as initIntro adds nothing for it.
     */
    private void releaseBarImage() {
        ProgressBar.setBarImage(null);
        switch (canvas.getLanguage()) {
            default:
                break;
            case 0: // '\0'
                ImageCache.releaseImageRef(7);
                break;
            case 1: // '\001'
                ImageCache.releaseImageRef(9);
                break;
            case 2: // '\002'
                ImageCache.releaseImageRef(8);
                break;
            case 3: // '\003'
                ImageCache.releaseImageRef(11);
                break;
            case 4: // '\004'
                ImageCache.releaseImageRef(10);
                break;
            case 5: // '\005'
                ImageCache.releaseImageRef(12);
                break;
        }
    }

    /**
     * Play sets a title text in initPlaying; leaving play empties it.
     */
    private static void clearStatus() {
        MessageBox.setTitleText("");
    }

    private static void releaseRulesImages() {
        ImageCache.releaseImageRef(21);
        ImageCache.releaseImageRef(20);
    }

    private static void releaseResultBanner() {
        ImageCache.releaseImageRef(23);
    }

    /**
     * Pause, confirm and rules each add a reference to image 21 on entry, so each releases exactly
     * one when left; moving between them keeps the count at one.
     */
    private static void releasePauseImage() {
        ImageCache.releaseImageRef(21);
    }

    private static void releaseConfirmImage() {
        ImageCache.releaseImageRef(21);
    }

    /**
     * Leaving a state releases image refs it took and entering one takes new refs, so every add
     * here must be balanced by a release on the way out. nextState is set back to -2, meaning
     * "nothing pending".
     */
    private void applyPendingState() {
        // Requesting the state already active does nothing, not even a repaint.
        if (state == nextState) {
            return;
        }
        // Suspended while one state's images are released and the next state is set up.
        canvas.setSuspended(true);
        // release what the state being left has loaded
        switch (state) {
            case 0: // '\0'
                releaseBarImage();
                break;

            case 1: // '\001'
                clearStatus();
                break;

            case 3: // '\003'
                releaseResultBanner();
                break;

            case 4: // '\004'
                releasePauseImage();
                break;

            case 5: // '\005'
                releaseConfirmImage();
                break;

            case 7: // '\007'
                releaseRulesImages();
                break;

            default:
                break;
        }
        state = nextState;
        switch (state) {
            case 0: // '\0'
                initIntro();
                break;

            case 1: // '\001'
                initPlaying();
                break;

            case 2: // '\002'
                clearMessage();
                break;

            case 3: // '\003'
                initResult();
                break;

            case 4: // '\004'
                initPause();
                break;

            case 5: // '\005'
                initConfirm();
                break;

            case 6: // '\006'
                initWipe();
                break;

            case 7: // '\007'
                initRules();
                break;

            default:
                break;
        }
        // Cleared before input is unlocked, so a key's request made from then on is kept.
        nextState = -2;
        // State -1 leaves input locked and the canvas suspended, so this screen takes no more
        // keys; update then reloads images and returns false.
        if (state != -1) {
            canvas.setInputLocked(false);
            canvas.setSuspended(false);
        }
        // If the canvas thread is not running it is resumed, so the new state gets its updates.
        canvas.requestRepaint();
        if (!canvas.isRunning()) {
            canvas.resumeThread();
        }
    }

    /**
     * An idle cursor is the condition for most player actions here.
     */
    private boolean isCursorMoveAllowed() {
        return cursor.isIdle();
    }

    private boolean isCursorCarrying() {
        return cursor.isCarrying();
    }

    /**
     * Returns at the first moving node; with no nodes it is false.
     */
    private boolean anyNodeActive() {
        boolean active = false;
        for (int i = 0; i < nodeCount; i++) {
            if (!nodes[i].isMoving()) {
                continue;
            }
            active = true;
            break;
        }

        return active;
    }

    /**
     * Runs once per 500 ms frame set in initIntro. Steps 0 to 5 set the bar to 0, 20, 40, 60, 80
     * and 100 percent; the seventh call finds introStep at 6 and requests the wipe.
     */
    private void advanceIntro() {
        if (introStep > 5) {
            setNextState(6);
        } else {
            loadIntroStep(introStep);
            ProgressBar.setProgress(introStep * 20);
            if (introStep == 5) {
                ProgressBar.setProgress(100);
            }
            introStep++;
            canvas.requestRepaint();
        }
    }

    /**
     * 400 px is the diagonal of the 240 by 320 screen, so at that radius the circle reaches every
     * corner wherever the cursor sits; at 10 px per frame that takes 40 frames.
     */
    private void advanceWipe() {
        growWipe();
        updateNodes();
        canvas.requestRepaint();
        if (wipeRadius >= 400) {
            setNextState(1);
        }
    }

    private void toggleArrows() {
        arrowsVisible = !arrowsVisible;
        canvas.requestRepaint();
    }

    /**
     * Play step at the 15 ms frame time set in initPlaying: repeats a held direction, moves the
     * sparks, cursor and nodes, and ends play once a push has set a node moving.
     */
    private void updatePlaying() {
        timestamps[0] = timestamps[1];
        timestamps[1] = System.currentTimeMillis();
        if (keyAction != 0) {
            // repeat the held direction every 250 ms
            keyHeldMillis += timestamps[1] - timestamps[0];
            // With 15 ms frames the sum passes 250 on the seventeenth frame, at 255; it is reset
            // to 0, so the extra 5 ms is dropped and steps come at most once per 250 ms.
            if (keyHeldMillis >= 250L) {
                keyHeldMillis = 0L;
                switch (keyAction) {
                    default:
                        break;

                    case 1: // '\001'
                        cursor.queueUp();
                        break;

                    case 2: // '\002'
                        cursor.queueDown();
                        break;

                    case 3: // '\003'
                        cursor.queueLeft();
                        break;

                    case 4: // '\004'
                        cursor.queueRight();
                        break;
                }
            }
        }
        updateNodes();
        canvas.requestRepaint();
        // pushPending is static and set by the right soft key; it ends play only once some node
        // is moving, then the settle state waits for them to stop.
        if (pushPending && anyNodeActive()) {
            pushPending = false;
            setNextState(2);
        }
    }

    /**
     * After play ends, waits until no node moves and the cursor is idle before showing the result.
     */
    private void updateSettling() {
        updateNodes();
        canvas.requestRepaint();
        if (!anyNodeActive() && isCursorMoveAllowed()) {
            setNextState(3);
        }
    }

    /**
     * Three phases run on successive frames: the banner slides down 10 px per frame until scrollY
     * reaches 80, then the soft key texts are set once, then the screen waits for exitRequested.
     */
    private void updateMessage() {
        updateNodes();
        if (scrollY < 80) {
            scrollY += 10;
        } else if (!messageShown) {
            // After a win only the second soft text is set, to text 16; after a loss both are, to
            // texts 19 and 15.
            if (won) {
                MessageBox.setSoftTexts("", GameTexts.texts[canvas.getLanguage()][16]);
            } else {
                MessageBox.setSoftTexts(GameTexts.texts[canvas.getLanguage()][19],
                        GameTexts.texts[canvas.getLanguage()][15]);
            }
            MessageBox.setShown(false);
            messageShown = true;
        } else if (exitRequested) {
            // A win drops the tile set too; with newRecord it goes back to state 0, which loads
            // the level ProgressTracker now reports, and otherwise it leaves for screen 3.
            if (won) {
                releaseLevelData();
                TileRenderer.setTileset(null);
                ImageCache.releaseImageRef(levelIndex + 16);
                ImageCache.releaseImageRef(levelIndex + 13);
                if (newRecord) {
                    setNextState(0);
                } else {
                    canvas.setNextScreenId(3);
                    setNextState(-1);
                }
            } else {
                // A loss goes back to state 0 to load the level again.
                releaseLevelData();
                ImageCache.releaseImageRef(levelIndex + 16);
                ImageCache.releaseImageRef(levelIndex + 13);
                setNextState(0);
            }
            MessageBox.setShown(false);
            exitRequested = false;
            // Returns before the repaint, since the coming state switch in applyPendingState
            // repaints.
            return;
        }
        canvas.requestRepaint();
    }

    /**
     * Pause menu tick: every 150 ms it repaints, counts blinkTimer down to 0 and raises again
     * whichever key flag it consumes, so update handles it on a later frame.
     */
    private void updateBlinkTimer() {
        timestamps[0] = timestamps[1];
        timestamps[1] = System.currentTimeMillis();
        timestamps[2] += timestamps[1] - timestamps[0];
        if (timestamps[2] >= 150L) {
            timestamps[2] = 0L;
            canvas.requestRepaint();
            canvas.resumeThread();
            if (blinkTimer > 0) {
                blinkTimer--;
            }
            if (canvas.consumeSecondary()) {
                canvas.signalSecondary();
            } else if (canvas.consumeAction()) {
                canvas.signalAction();
            }
        }
    }

    /**
     * The confirm screen is static, so the thread is paused until a key release requests a new
     * state through setNextState, which resumes it.
     */
    private void updateCanvasPause() {
        canvas.pauseThread();
    }

    /**
     * Order each tick: sparkles, then the cursor, then each node, which may wander based on the
     * cursor's tile.
     */
    private void updateNodes() {
        if (sparks != null) {
            for (int i = 0; i < sparks.length; i++) {
                sparks[i].tick();
            }
        }
        cursor.updateState();
        for (int i = 0; i < nodeCount; i++) {
            nodes[i].maybeWander((int) cursor.getTileX(), (int) cursor.getTileY());
            nodes[i].tick();
        }
    }

    private void growWipe() {
        wipeRadius += 10;
    }

    /**
     * Drops every per-level reference so it can be collected; savedBoard is kept for reuse at its
     * fixed length.
     */
    private void releaseLevelData() {
        sparks = null;
        sparkLines = null;
        boardCells = null;
        boardState = null;
        nodes = null;
        cursor = null;
        won = false;
    }

    /**
     * Reached through the action flag raised when key 5 or fire is pressed with an idle cursor:
     * clears MessageBox's left-pressed flag and cancels any held direction.
     */
    private void resetKeyState() {
        MessageBox.clearLeftPressed();
        canvas.requestRepaint();
        keyAction = 0;
        keyHeldMillis = 0L;
        timestamps[1] = System.currentTimeMillis();
    }

    private void chooseMenuItem() {
        confirmChoice();
    }

    /**
     * Acts only while the cursor is idle; the soft texts chosen here are the ones initPlaying
     * shows for the state after the action, texts 13 and 11 for an empty hand and 14 while
     * carrying.
     */
    private void takeOrDrop() {
        MessageBox.clearRightPressed();
        canvas.requestRepaint();
        if (isCursorMoveAllowed()) {
            if (isCursorCarrying() && isCursorOnEmptyWall()) {
                MessageBox.setSoftTexts(GameTexts.texts[canvas.getLanguage()][13],
                        GameTexts.texts[canvas.getLanguage()][11]);
            } else if (!isCursorCarrying() && isCursorOnLinked()) {
                MessageBox.setSoftTexts(GameTexts.texts[canvas.getLanguage()][14], "");
            }
            cursor.interactWithItem();
        }
    }

    /**
     * Saves node positions and the board state that restoreBoard restores on a retry. savedBoard is
     * allocated once and reused, so its length stays that of the first boardState, 121.
     */
    private void snapshotBoard() {
        for (int i = 0; i < nodes.length; i++) {
            nodes[i].savePosition();
        }

        if (savedBoard == null) {
            savedBoard = new byte[boardState.length];
        }
        for (int i = 0; i < savedBoard.length; i++) {
            savedBoard[i] = boardState[i];
        }

    }

    /**
     * Puts the level back to the snapshot after a loss: tile codes come from the level tables
     * again, since play rewrites them through markTile and refreshTile, and the offscreen board is
     * redrawn before boardState and node positions are restored.
     */
    private void restoreBoard() {
        // A byte counter works here because 121 is below 127, the largest byte value.
        for (byte cell = 0; cell < boardCells.length; cell++) {
            boardCells[cell] = LevelTiles.levelCells[ProgressTracker.getWorldIndex()][ProgressTracker.getLevelIndex()][cell];
        }

        // Background first, then each tile at the same offsets load step 3 uses, so cell (col,
        // row) starts at x col * 22 - 1, y row * 22 + 80, as refreshTile's clip shows.
        offscreenGraphics.drawImage(ImageCache.images[levelIndex + 13], 0, 0, 20);
        for (byte row = 0; row < 11; row++) {
            for (byte col = 0; col < 11; col++) {
                TileRenderer.drawTile(offscreenGraphics, boardCells[row * 11 + col], col, row, -1, 80);
            }
        }

        ImageCache.setScreenClip(offscreenGraphics);
        for (byte cell = 0; cell < boardState.length; cell++) {
            boardState[cell] = savedBoard[cell];
        }

        for (byte i = 0; i < nodes.length; i++) {
            nodes[i].resetToSaved();
        }

    }

    /**
     * Gives back the fifteen references loadStageAssets takes in steps 0 to 3, then reloads the
     * cache.
     */
    public static void releaseStageImages() {
        ImageCache.releaseImageRef(28);
        ImageCache.releaseImageRef(29);
        ImageCache.releaseImageRef(30);
        ImageCache.releaseImageRef(31);
        ImageCache.releaseImageRef(32);
        ImageCache.releaseImageRef(33);
        ImageCache.releaseImageRef(37);
        ImageCache.releaseImageRef(34);
        ImageCache.releaseImageRef(35);
        ImageCache.releaseImageRef(36);
        ImageCache.releaseImageRef(39);
        ImageCache.releaseImageRef(40);
        ImageCache.releaseImageRef(41);
        ImageCache.releaseImageRef(42);
        ImageCache.releaseImageRef(43);
        ImageCache.reloadImages();
    }

    /**
     * Image 32 holds 33 px wide frames side by side; an even blinkTimer draws the frame at x 0 and
     * an odd one the frame at x 33, so counting down from 4 the icon flips four times and then
     * rests on the first frame.
     */
    private void drawBlinkingIcon(Graphics g, int x, int y) {
        if (blinkTimer % 2 == 0) {
            ImageCache.drawImageClipped(g, ImageCache.images[32], 0, 0, 33,
                    ImageCache.images[32].getHeight(), x, y, 0);
        } else {
            ImageCache.drawImageClipped(g, ImageCache.images[32], 33, 0, 33,
                    ImageCache.images[32].getHeight(), x, y, 0);
        }
    }

    /**
     * A focused frame is cut from the bottom half of image 19, an unfocused one from the top half.
     * Each is drawn as a left cap, a right cap and two middle slices one space wide; with a space
     * width of 8 the slices cover x 112 to 128, the left cap ends at 112 and the right cap starts
     * at 128.
     */
    private static void drawMenuFrame(Graphics g, boolean focused, int y) {
        if (focused) {
            ImageCache.drawImageClipped(g, ImageCache.images[19], 0,
                    ImageCache.images[19].getHeight() / 2,
                    ImageCache.images[19].getWidth() / 2 + 2,
                    ImageCache.images[19].getHeight() / 2,
                    120 - BitmapText.spaceWidth() * 2 / 2 - ImageCache.images[19].getWidth() / 2 - 2, y, 0);

            ImageCache.drawImageClipped(g, ImageCache.images[19],
                    ImageCache.images[19].getWidth() / 2 - 2,
                    ImageCache.images[19].getHeight() / 2,
                    ImageCache.images[19].getWidth() / 2 + 2,
                    ImageCache.images[19].getHeight() / 2, BitmapText.spaceWidth() * 2 / 2 + 120, y, 0);

            for (int i = 0; i < 2; i++) {
                ImageCache.drawImageClipped(g, ImageCache.images[19], ImageCache.images[19].getWidth() / 2 - BitmapText.spaceWidth() / 2,
                        ImageCache.images[19].getHeight() / 2, BitmapText.spaceWidth(),
                        ImageCache.images[19].getHeight() / 2, 120 - BitmapText.spaceWidth() * 2 / 2 + BitmapText.spaceWidth() * i, y, 0);
            }

        } else {
            ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth() / 2 + 2,
                    ImageCache.images[19].getHeight() / 2, 120 - BitmapText.spaceWidth() * 2 / 2 - ImageCache.images[19].getWidth() / 2 - 2, y, 0);

            ImageCache.drawImageClipped(g, ImageCache.images[19], ImageCache.images[19].getWidth() / 2 - 2, 0,
                    ImageCache.images[19].getWidth() / 2 + 2,
                    ImageCache.images[19].getHeight() / 2, BitmapText.spaceWidth() * 2 / 2 + 120, y, 0);

            for (int j = 0; j < 2; j++) {
                ImageCache.drawImageClipped(g, ImageCache.images[19], ImageCache.images[19].getWidth() / 2 - BitmapText.spaceWidth() / 2, 0,
                        BitmapText.spaceWidth(), ImageCache.images[19].getHeight() / 2, 120 - BitmapText.spaceWidth() * 2 / 2 + BitmapText.spaceWidth() * j, y, 0);
            }

        }
    }

    // keeps the draw list ordered by row
    private final void insertNodeSorted(Penguin p) {
        // The walk stops at the first node whose row is not smaller and the new node goes before
        // it, so among equal rows the newest comes first. headNode must already be set, which
        // placeTile does for slot 0.
        Penguin p2 = headNode;
        while (p2 != null && p2.getRow() < p.getRow()) {
            p2 = p2.getFollower();
        }
        if (p2 == headNode) {
            headNode = p;
            p.setPrevious(null);
            p.setFollower(p2);
            p2.setPrevious(p);
        } else if (p2 == null) {
            p.setPrevious(tailNode);
            p.setFollower(null);
            tailNode.setFollower(p);
            tailNode = p;
        } else {
            p.setPrevious(p2.getPrevious());
            p.setFollower(p2);
            p2.getPrevious().setFollower(p);
            p2.setPrevious(p);
        }
    }

    /**
     * Input stays locked until resetPendingKeys or the next state switch unlocks it.
     */
    private void startPush() {
        cursor.startAction();
        canvas.setInputLocked(true);
    }

    /**
     * Acts on a selection only once, the first time after confirming was set; the flag is cleared
     * before the switch. Items 0, 1 and 4 go to the confirm screen with a choice, 2 opens the
     * rules screen and 3 flips sound and rebuilds its label.
     */
    private void confirmChoice() {
        if (!confirming) {
            return;
        }
        confirming = false;
        canvas.requestRepaint();
        switch (menuIndex) {
            default:
                break;
            case 0: // '\0'
                exitChoice = 0;
                setNextState(5);
                break;
            case 4: // '\004'
                exitChoice = 2;
                setNextState(5);
                break;
            case 1: // '\001'
                exitChoice = 1;
                setNextState(5);
                break;
            case 2: // '\002'
                setNextState(7);
                break;
            case 3: // '\003'
                canvas.setSoundOn(!canvas.isSoundOn());
                // Label 3 joins text 23 with text 24 when sound is on and text 25 when it is off,
                // built the same way as in loadMenuLabels.
                if (canvas.isSoundOn()) {
                    menuLabels[3] = (new StringBuffer())
                            .append(GameTexts.texts[canvas.getLanguage()][23])
                            .append("")
                            .append(GameTexts.texts[canvas.getLanguage()][24]).toString();
                } else {
                    menuLabels[3] = (new StringBuffer())
                            .append(GameTexts.texts[canvas.getLanguage()][23])
                            .append("")
                            .append(GameTexts.texts[canvas.getLanguage()][25]).toString();
                }
                break;
        }
    }

    // moves nodes whose row went above their predecessor back into order
    private void resortNodes() {
        // Starts from the second node, since the head has no predecessor; headNode must be set, so
        // the level needs at least one node. For rows 2, 5, 3 the node at row 3 finds 5 before it,
        // walks back to the node at row 2 and is relinked after it, giving 2, 3, 5.
        Penguin p = headNode.getFollower();
        while (p != null) {
            Penguin p2 = p.getPrevious();
            if (p2.getRow() > p.getRow()) {
                do {
                    p2 = p2.getPrevious();
                } while (p2 != null && p2.getRow() > p.getRow());
                // Unlinking the tail moves tailNode back one node.
                if (p == tailNode) {
                    tailNode = p.getPrevious();
                    p.getPrevious().setFollower(null);
                } else {
                    p.getPrevious().setFollower(p.getFollower());
                    p.getFollower().setPrevious(p.getPrevious());
                }
                if (p2 == null) {
                    p.setFollower(headNode);
                    p.setPrevious(null);
                    headNode.setPrevious(p);
                    headNode = p;
                } else {
                    p.setPrevious(p2);
                    p.setFollower(p2.getFollower());
                    p2.getFollower().setPrevious(p);
                    p2.setFollower(p);
                }
            }
            // After a move p.getFollower() is the node that now follows p, so nodes the unlink
            // skipped over are not checked again in this pass.
            p = p.getFollower();
        }
    }

    /**
     * Each live slot is drawn as a white plus sign whose arms reach the arm length in pixels each
     * way from its x and y.
     */
    private void drawSparkLines(Graphics g) {
        if (boardCells == null || sparkLines == null) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            if (sparkLines[i][2] > 0) {
                g.setColor(255, 255, 255);
                g.drawLine(sparkLines[i][0] - sparkLines[i][2], sparkLines[i][1],
                        sparkLines[i][0] + sparkLines[i][2], sparkLines[i][1]);
                g.drawLine(sparkLines[i][0], sparkLines[i][1] - sparkLines[i][2],
                        sparkLines[i][0], sparkLines[i][1] + sparkLines[i][2]);
            }
        }
    }

    /**
     * Each step adds its image references and then loads, so the cache holds them until
     * releaseStageImages gives them back.
     */
    private void loadStageAssets(int i) {
        switch (i) {
            case 0: // '\0'
                loadMenuLabels(canvas.getLanguage());
                ImageCache.addImageRef(28);
                ImageCache.addImageRef(29);
                ImageCache.addImageRef(30);
                ImageCache.loadImages();
                break;

            case 1: // '\001'
                ImageCache.addImageRef(31);
                ImageCache.addImageRef(32);
                ImageCache.addImageRef(33);
                ImageCache.loadImages();
                break;

            case 2: // '\002'
                ImageCache.addImageRef(37);
                ImageCache.addImageRef(34);
                ImageCache.addImageRef(35);
                ImageCache.addImageRef(36);
                ImageCache.loadImages();
                break;

            case 3: // '\003'
                ImageCache.addImageRef(39);
                ImageCache.addImageRef(40);
                ImageCache.addImageRef(41);
                ImageCache.addImageRef(42);
                ImageCache.addImageRef(43);
                ImageCache.loadImages();
                break;
        }
    }

    /**
     * Advances the five spark slots by one step. A free slot picks a random point and starts there
     * only if it lies above the board or over a cell with tile code 0; for x 45 and y 124 that
     * cell is (124 - 80) / 22 * 11 + (45 + 1) / 22 = 2 * 11 + 2 = 24.
     */
    private void updateSparks(Graphics g) {
        if (boardCells == null || sparkLines == null) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            if (sparkLines[i][2] == 0) {
                int x = ProgressBar.randomUpTo(219);
                int y = ProgressBar.randomUpTo(300);
                // inside the board a spark only starts on an empty cell
                if (x <= -1 || y <= 80) {
                    sparkLines[i][2] = 1;
                    sparkLines[i][0] = x;
                    sparkLines[i][1] = y;
                    sparkLines[i][3] = 0;
                } else if (boardCells[(y - 80) / 22 * 11 + (x - -1) / 22] == 0) {
                    sparkLines[i][2] = 1;
                    sparkLines[i][0] = x;
                    sparkLines[i][1] = y;
                    sparkLines[i][3] = 0;
                }
                continue;
            }
            drawSparkLines(g);
            // An arm grows one pixel per step; once it has reached 2 it turns to shrinking when
            // randomUpTo(5) returns 0, and it always turns on passing 5, so it peaks at 6 at most.
            // Shrinking back to 0 frees the slot.
            if (sparkLines[i][3] == 0) {
                sparkLines[i][2]++;
                if (sparkLines[i][2] > 1 && ProgressBar.randomUpTo(5) == 0 || sparkLines[i][2] > 5) {
                    sparkLines[i][3] = 1;
                }
            } else {
                sparkLines[i][2]--;
            }
        }
    }

    /**
     * Texts 38, 37 and 22 for items 0, 1 and 4 are also the headings renderConfirm shows for exit
     * choices 0, 1 and 2.
     */
    private void loadMenuLabels(int language) {
        menuLabels[0] = GameTexts.texts[language][38];
        menuLabels[1] = GameTexts.texts[language][37];
        menuLabels[2] = GameTexts.texts[language][26];
        if (canvas.isSoundOn()) {
            menuLabels[3] = (new StringBuffer())
                    .append(GameTexts.texts[language][23])
                    .append("")
                    .append(GameTexts.texts[canvas.getLanguage()][24]).toString();
        } else {
            menuLabels[3] = (new StringBuffer())
                    .append(GameTexts.texts[language][23])
                    .append("")
                    .append(GameTexts.texts[canvas.getLanguage()][25]).toString();
        }
        menuLabels[4] = GameTexts.texts[language][22];
    }

    /**
     * The offscreen image holds the board background and tiles; only moving parts are drawn over
     * it each frame. Sparks advance every third frame and are not animated while paused (4), on
     * the confirm screen (5) or on the rules screen (7).
     */
    private void renderGame(Graphics g) {

        ImageCache.setScreenClip(g);
        g.drawImage(offscreenImage, 0, 0, 20);
        if (sparkLines != null) {
            ImageCache.setScreenClip(g);
            frameCounter++;
            if (frameCounter >= 3 && state != 4 && state != 7 && state != 5) {
                updateSparks(g);
                frameCounter = 0;

            } else {
                drawSparkLines(g);
            }
        }
        // the cursor is drawn between the nodes above and below its row
        Penguin p = headNode;
        boolean cursorDrawn = false;
        while (p != null) {
            if (cursor.getTileY() < p.getRow() && !cursorDrawn) {
                cursor.draw(g);
                cursorDrawn = true;
            }
            p.draw(g, false);
            p = p.getFollower();
        }
        if (!cursorDrawn) {
            cursor.draw(g);
        }
        // A second pass draws every node again with the flag set, after the cursor and all
        // first-pass drawing, so that layer lies on top.
        p = headNode;
        while (p != null) {
            p.draw(g, true);
            p = p.getFollower();
        }

    }

    /**
     * Locks input so no further key changes the request before it is applied, and resumes the
     * thread so a paused loop still reaches applyPendingState.
     */
    private void setNextState(int i) {
        canvas.setInputLocked(true);
        nextState = i;
        canvas.resumeThread();
    }

    /**
     * The fill loops use 16.16 fixed-point sine and cosine tables indexed by degree, so radius 100
     * and a table entry of 65536 give 100 px. The loop bounds stop at 358, 89, 179 and 269 so
     * index angle+1 stays inside the 360-entry table.
     */
    private void drawCircleWipe(Graphics g) {
        // Nothing is drawn while the canvas reports itself hidden.
        if (canvas.isHidden()) {
            return;
        }
        // The centre is the middle of the cursor's 22 px cell.
        int centerX = cursor.getPixelX() + 11;
        int centerY = cursor.getPixelY() + 11;
        renderBoardView(g);
        ImageCache.setScreenClip(g);
        g.setColor(20, 28, 74);
        for (int angle = 0; angle < 360; angle++) {
            circleCoords[angle][0] = (wipeRadius * MathTables.sinTable[angle]) >> 16;
            circleCoords[angle][1] = (wipeRadius * MathTables.cosTable[angle]) >> 16;
        }

        g.setColor(20, 28, 74);
        // These four rectangles fill everything outside the square that bounds the circle; the
        // loops below draw one strip per degree from a point on the arc, each strip's height set
        // by the next degree's point.
        g.fillRect(0, 0, 240, centerY - wipeRadius);
        g.fillRect(0, centerY + wipeRadius, 240, 320);
        g.fillRect(0, centerY - wipeRadius, centerX - wipeRadius, wipeRadius * 2);
        g.fillRect(centerX + wipeRadius, centerY - wipeRadius, 240, wipeRadius * 2);
        for (int angle = 270; angle < 359; angle++) {
            g.fillRect(centerX + circleCoords[angle][0], centerY + circleCoords[angle][1],
                    wipeRadius + centerX, circleCoords[angle + 1][1] - circleCoords[angle][1]);
        }

        for (int angle = 0; angle < 90; angle++) {
            g.fillRect(centerX + circleCoords[angle][0], centerY + circleCoords[angle][1],
                    wipeRadius + centerX, (circleCoords[angle + 1][1] + circleCoords[angle][1]) - 1);
        }

        for (int angle = 90; angle < 180; angle++) {
            g.fillRect(centerX + circleCoords[angle][0] - wipeRadius, centerY
                    + circleCoords[angle][1], wipeRadius, (circleCoords[angle + 1][1] + circleCoords[angle][1]) - 1);
        }

        for (int angle = 180; angle < 270; angle++) {
            g.fillRect(centerX + circleCoords[angle][0] - wipeRadius, centerY
                    + circleCoords[angle][1], wipeRadius, (circleCoords[angle][1] - circleCoords[angle + 1][1]) + 1);
        }

    }

    /**
     * Sets and applies a state at once instead of waiting for update.
     */
    private void requestState(int i) {
        nextState = i;
        applyPendingState();
    }

    /**
     * Loading screen: a dark fill under ProgressBar's drawing.
     */
    private static void drawBackground(Graphics g) {
        ImageCache.setScreenClip(g);
        g.setColor(20, 28, 74);
        g.fillRect(0, 0, 240, 320);
        ProgressBar.drawProgress(g);
    }

    /**
     * Load steps run one per intro frame and depend on each other: step 1 fills the grids that
     * step 2 counts, step 2 creates the node array and cursor that steps 4 and 5 fill, and step 3
     * draws the tiles over the background from step 0.
     */
    private void loadIntroStep(int i) {
        if (firstFrame) {
            loadStageAssets(i);
        }
        switch (i) {
            case 0: // '\0'
                levelIndex = ProgressTracker.getLevelIndex();
                ImageCache.addImageRef(levelIndex + 13);
                ImageCache.loadImages();
                // Full clip so the background covers the whole offscreen image.
                offscreenGraphics.setClip(0, 0, 240, 320);
                offscreenGraphics.drawImage(ImageCache.images[levelIndex + 13], 0, 0, 20);
                musicPending = true;
                // Marks the banner position unset for the coming result screen.
                scrollY = -1;
                break;

            case 1: // '\001'
                boardCells = new byte[121];
                boardState = new byte[121];
                for (int j = 0; j < 121; j++) {
                    boardCells[j] = LevelTiles.levelCells[ProgressTracker.getWorldIndex()][ProgressTracker.getLevelIndex()][j];
                    boardState[j] = LevelPieces.levelStates[ProgressTracker.getWorldIndex()][ProgressTracker.getLevelIndex()][j];
                }

                break;

            case 2: // '\002'
                nodeCount = 0;
                tileCount = 0;
                for (byte row = 0; row < 11; row++) {
                    for (byte col = 0; col < 11; col++) {
                        // For example, a board with one kind 6 cell, two kind 4 cells and the kind
                        // 1 cell gives nodeCount 2 + 1 + 1 = 4 and tileCount 4, since only kinds
                        // 0, 3 and 9 are left out of tileCount.
                        if (boardState[row * 11 + col] == 6) {
                            nodeCount += 2;
                        } else if (boardState[row * 11 + col] != 0 && boardState[row * 11 + col] != 1) {
                            nodeCount++;
                        }
                        if (boardState[row * 11 + col] != 0 && boardState[row * 11 + col] != 3
                                && boardState[row * 11 + col] != 9) {
                            tileCount++;
                        }
                    }

                }

                // Must match what placeTile fills: one slot per piece cell and a second one for
                // kind 6.
                nodes = new Penguin[nodeCount];
                nodeIndex = 0;
                cursor = new PlayerMover(this);
                break;

            case 3: // '\003'
                ImageCache.addImageRef(levelIndex + 16);
                ImageCache.loadImages();
                TileRenderer.setTileset(ImageCache.images[levelIndex + 16]);
                ImageCache.setScreenClip(offscreenGraphics);
                for (byte row = 0; row < 11; row++) {
                    for (byte col = 0; col < 11; col++) {
                        TileRenderer.drawTile(offscreenGraphics, boardCells[row * 11 + col], col, row, -1, 80);
                    }
                }

                ImageCache.setScreenClip(offscreenGraphics);
                break;

            // Rows 0 to 4 here and 5 to 10 in step 5 split node creation over two frames; after
            // step 5 boardState holds node slots instead of kinds.
            case 4: // '\004'
                nodeIndex = 0;
                for (byte row = 0; row < 5; row++) {
                    for (byte col = 0; col < 11; col++) {
                        placeTile(col, row);
                    }
                }

                break;

            case 5: // '\005'
                for (byte row = 5; row < 11; row++) {
                    for (byte col = 0; col < 11; col++) {
                        placeTile(col, row);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Rules screen: the board with sparks and nodes, sparkles, then the title text, the page of
     * rule lines and the soft key texts.
     */
    private void renderRules(Graphics g) {
        renderGame(g);
        if (sparks != null) {
            ImageCache.setScreenClip(g);
            g.setColor(255, 255, 255);
            for (int i = 0; i < sparks.length; i++) {
                sparks[i].paint(g);
            }
        }
        ImageCache.setScreenClip(g);
        BitmapText.setMirrorOffset(false);
        BitmapText.setAlignment(3, 3);
        MessageBox.drawCenterText(g, title);
        BitmapText.setAlignment(3, 3);
        renderRulesPage(g);
        MessageBox.drawSoftTexts(g);
    }

    /**
     * Kinds other than 0 and 1 become nodes in reading order, rows top to bottom and columns left
     * to right. Kind 1 places the cursor and leaves the cell empty.
     */
    private void placeTile(byte tx, byte ty) {
        byte kind = boardState[ty * 11 + tx];
        switch (kind) {

            default:
                nodes[nodeIndex] = new Penguin(nodeIndex, kind, tx, ty, this, tileCount);
                if (nodeIndex == 0) {
                    headNode = tailNode = nodes[0];
                } else {
                    insertNodeSorted(nodes[nodeIndex]);
                }
                // The cell holds slot plus one; for a kind 6 cell met first this writes 1 while
                // slots 0 and 1 are filled, the pair splitBrothers addresses as index and index +
                // 1.
                boardState[ty * 11 + tx] = (byte) (nodeIndex + 1);
                nodeIndex++;
                // kind 6 occupies two nodes
                if (kind == 6) {
                    nodes[nodeIndex] = new Penguin(nodeIndex, kind, tx, ty, this, tileCount);
                    nodes[nodeIndex].setAutoMove(false);
                    insertNodeSorted(nodes[nodeIndex]);
                    nodeIndex++;
                }
                break;

            case 1: // '\001'
                cursor.placeAt(tx, ty);
                boardState[ty * 11 + tx] = 0;
                break;

            case 0: // '\0'
                break;
        }
    }

    /**
     * Runs when update consumes the action flag, with the canvas's held key code.
     */
    private void handleAction(int key) {
        switch (state) {
            case 1: // '\001'
                resetKeyState();
                return;

            case 7: // '\007'
                turnRulesPage(key);
                return;
        }
    }

    /**
     * Shared base of most views: the offscreen board with sparks and nodes, the sparkles, then
     * soft key texts and title.
     */
    private void renderBoardView(Graphics g) {
        renderGame(g);
        if (sparks != null) {
            ImageCache.setScreenClip(g);
            g.setColor(255, 255, 255);
            for (int i = 0; i < sparks.length; i++) {
                sparks[i].paint(g);
            }
        }
        MessageBox.drawSoftTexts(g);
        MessageBox.drawTitle(g);
    }

    /**
     * Press handler for play. Soft keys and any press while a direction is held are ignored. k
     * holds the MIDP game action, or 0 when getGameAction rejects the code; UP is 1, LEFT 2, RIGHT
     * 5, DOWN 6 and FIRE 8.
     */
    private void handleKeyPressed(int key) {
        int k = 0;
        try {
            k = canvas.getGameAction(key);
        } catch (IllegalArgumentException _ex) {
        }
        if (key != -6 && key != -7 && keyAction == 0) {
            if (key == 53 || k == 8) {
                // Key 5 and fire only raise the action flag, and only with an idle cursor; the
                // take or drop happens on release.
                if (cursor.isIdle()) {
                    canvas.signalAction();
                }
            } else {
                switch (key) {
                    default:
                        switch (k) {
                            case 1: // '\001'
                                keyAction = 1;
                                cursor.queueUp();
                                break;

                            case 2: // '\002'
                                keyAction = 3;
                                cursor.queueLeft();
                                break;

                            case 5: // '\005'
                                keyAction = 4;
                                cursor.queueRight();
                                break;

                            case 6: // '\006'
                                keyAction = 2;
                                cursor.queueDown();
                                break;
                        }
                        break;

                    case 50: // '2'
                        keyAction = 1;
                        cursor.queueUp();
                        break;

                    case 56: // '8'
                        keyAction = 2;
                        cursor.queueDown();
                        break;

                    case 52: // '4'
                        keyAction = 3;
                        cursor.queueLeft();
                        break;

                    case 54: // '6'
                        keyAction = 4;
                        cursor.queueRight();
                        break;
                }
                // A new press restarts the repeat timer, so the first repeat comes a full 250 ms
                // after the immediate step.
                keyHeldMillis = 0L;
                timestamps[1] = System.currentTimeMillis();
                return;
            }
        }
    }

    private void renderPlayingView(Graphics g) {
        renderBoardView(g);
    }

    /**
     * Only raises the action flag; the page turns in turnRulesPage when update consumes it.
     */
    private void handleRulesKey(int key) {
        int k = 0;
        try {
            k = canvas.getGameAction(key);
        } catch (IllegalArgumentException _ex) {
        }
        if (key == 50 || key == 56 || k == 1 || k == 6) {
            canvas.signalAction();
        }
    }

    /**
     * Image 23 holds two banners stacked: the top half is drawn after a win and the bottom half
     * after a loss, centred on x 120 at scrollY.
     */
    private void renderResult(Graphics g) {
        renderBoardView(g);
        if (won) {
            ImageCache.drawImageClipped(g, ImageCache.images[23], 0, 0,
                    ImageCache.images[23].getWidth(), ImageCache.images[23].getHeight() / 2,
                    120 - ImageCache.images[23].getWidth() / 2, scrollY, 0);
        } else {

            ImageCache.drawImageClipped(g, ImageCache.images[23], 0,
                    ImageCache.images[23].getHeight() / 2,
                    ImageCache.images[23].getWidth(),
                    ImageCache.images[23].getHeight() / 2,
                    120 - ImageCache.images[23].getWidth() / 2, scrollY, 0);
        }
        ImageCache.setScreenClip(g);
    }

    private void turnRulesPage(int key) {
        int k = 0;
        try {
            k = canvas.getGameAction(key);
        } catch (IllegalArgumentException _ex) {
        }
        if (key == 50 || k == 1) {
            scrollDir = -1;
        } else {
            scrollDir = 1;
        }
        if (scrollDir == -1 && listOffset > 0) {
            listOffset -= 5;
        } else if (scrollDir == 1 && listOffset < ruleLines.length - 5) {
            listOffset += 5;
        } else {
            scrollDir = 0;
        }
    }

    /**
     * Items sit 28 px apart from LayoutConstants.footerY; only the selected one, while not
     * confirming, gets the focused frame, and two blinking icons sit 11 px outside a span 4 px
     * wider than the frame image.
     */
    private void renderMenu(Graphics g) {
        renderBoardView(g);
        MessageBox.drawButton(g, null);
        for (byte item = 0; item < menuLabels.length; item++) {
            drawMenuFrame(g, item == menuIndex && !confirming,
                    LayoutConstants.footerY + item * 28 - ImageCache.images[19].getHeight() / 4);
            if (item == menuIndex) {
                drawBlinkingIcon(g, 120 - (ImageCache.images[19].getWidth() + 4) / 2 - 33 - 11, LayoutConstants.footerY + item * 28 - ImageCache.images[19].getHeight() / 4 - 6);
                drawBlinkingIcon(g, (ImageCache.images[19].getWidth() + 4) / 2 + 120 + 11, LayoutConstants.footerY + item * 28 - ImageCache.images[19].getHeight() / 4 - 6);
            }
            BitmapText.drawText(g, menuLabels[item], 120, LayoutConstants.footerY + item * 28 - 2);
        }

        MessageBox.drawSoftTexts(g);
    }

    /**
     * Pause menu press handler. Up from item 0 wraps through (0 + 5 - 1) % 5 to 4, and down from 4
     * gives 5 % 5 = 0. Key -7, 5 or fire only sets confirming; the item is acted on when its
     * release raises the secondary flag.
     */
    private void handleSelectKey(int key) {
        int k = 0;
        try {
            k = canvas.getGameAction(key);
        } catch (IllegalArgumentException _ex) {
        }
        if (key == -7) {
            if (!confirming) {
                confirming = true;
                blinkTimer = 4;
                canvas.resumeThread();
            }
        } else {
            switch (key) {
                default:
                    switch (k) {
                        default:
                            break;
                        case 1: // '\001'
                            if (!confirming) {
                                menuIndex = (byte) ((menuIndex + menuLabels.length - 1) % menuLabels.length);
                            }
                            // The blink restarts even when confirming blocks the move.
                            blinkTimer = 4;
                            canvas.resumeThread();
                            break;
                        case 6: // '\006'
                            if (!confirming) {
                                menuIndex = (byte) (++menuIndex % menuLabels.length);
                            }
                            blinkTimer = 4;
                            canvas.resumeThread();
                            break;
                        case 8: // '\b'
                            if (!confirming) {
                                confirming = true;
                                blinkTimer = 4;
                                canvas.resumeThread();
                            }
                            break;
                    }
                    break;
                case 50: // '2'
                    if (!confirming) {
                        menuIndex = (byte) ((menuIndex + menuLabels.length - 1) % menuLabels.length);
                    }
                    blinkTimer = 4;
                    canvas.resumeThread();
                    break;
                case 56: // '8'
                    if (!confirming) {
                        menuIndex = (byte) (++menuIndex % menuLabels.length);
                    }
                    blinkTimer = 4;
                    canvas.resumeThread();
                    break;
                case 53: // '5'
                    if (!confirming) {
                        confirming = true;
                        blinkTimer = 4;
                        canvas.resumeThread();
                    }
                    break;
            }
        }
    }

    /**
     * Confirm screen: a plain frame at y 79 with image 21 below it, anchored 17, which is
     * Graphics.HCENTER | Graphics.TOP, at x 120, y 93.
     */
    private void renderConfirm(Graphics g) {
        ImageCache.setScreenClip(g);
        renderBoardView(g);
        drawMenuFrame(g, false, 79);
        ImageCache.setScreenClip(g);
        g.drawImage(ImageCache.images[21], 120, 93, 17);
        BitmapText.setMirrorOffset(false);
        // The heading is the label of the menu item that chose this exit.
        switch (exitChoice) {
            default:
                break;
            case 0:
                BitmapText.drawText(g, GameTexts.texts[canvas.getLanguage()][38], 120, 86);
                break;
            case 1:
                BitmapText.drawText(g, GameTexts.texts[canvas.getLanguage()][37], 120, 86);
                break;
            case 2:
                BitmapText.drawText(g, GameTexts.texts[canvas.getLanguage()][22], 120, 86);
                break;
        }
        BitmapText.setMirrorOffset(true);
        BitmapText.drawText(g, GameTexts.texts[canvas.getLanguage()][1], 120, 160);
        BitmapText.setMirrorOffset(false);
    }

    /**
     * Runs when update consumes the secondary flag.
     */
    private void handleSpecialKey(int key) {
        switch (state) {
            case 1: // '\001'
                handleStageKey(key);
                break;
            case 4: // '\004'
                chooseMenuItem();
                break;

        }
    }

    /**
     * Image 20 holds four frames side by side; frame 1 is drawn above the lines when earlier lines
     * exist and frame 0 below them when later ones do. Lines are glyph height plus 2 apart.
     */
    private void renderRulesPage(Graphics g) {
        if (arrowsVisible) {
            if (listOffset != 0) {
                ImageCache.drawImageClipped(g, ImageCache.images[20], ImageCache.images[20].getWidth() / 4 * 1, 0, ImageCache.images[20].getWidth() / 4,
                        ImageCache.images[20].getHeight(), 120 - ImageCache.images[20].getWidth() / 8, LayoutConstants.titleY - ImageCache.images[20].getHeight() - 8, 0);
            }
            if (listOffset < ruleLines.length - 5) {
                int i = (BitmapText.getGlyphHeight() - 3) * 5;
                ImageCache.drawImageClipped(g, ImageCache.images[20], ImageCache.images[20].getWidth() / 4 * 0, 0,
                        ImageCache.images[20].getWidth() / 4, ImageCache.images[20].getHeight(),
                        120 - ImageCache.images[20].getWidth() / 8, i + LayoutConstants.titleY + 15, 0);
            }
        }
        BitmapText.setMirrorOffset(true);
        for (int j = listOffset; j < ruleLines.length && j < listOffset + 5; j++) {

            BitmapText.drawText(g, ruleLines[j], 120, LayoutConstants.titleY + (j - listOffset) * (BitmapText.getGlyphHeight() + 5 - 3));
        }

        BitmapText.setMirrorOffset(false);
    }

    /**
     * Releasing key -6 on the rules screen returns to the pause menu, which adds its own reference
     * to image 21 as the rules release theirs.
     */
    private void handleSoftKey(int key) {
        if (key == -6) {
            setNextState(4);
        }
    }

    /**
     * On release the right soft key has a free, idle cursor push, and asks to end play.
     * Fire or 1 or 5 opens the pause menu. Releasing a direction ends the held repeat.
     */
    private void handleGameKey(int key) {
        int k = 0;
        try {
            k = canvas.getGameAction(key);
        } catch (IllegalArgumentException _ex) {
        }
        // pushPending is set on every release of -7 in play, even when no push starts; it takes
        // effect only once a node moves.
        if (key == -7) {
            if (!isCursorCarrying() && cursor.isIdle()) {
                startPush();
            }
            pushPending = true;
            return;
        }
        // These keys raise the secondary flag, which handleStageKey turns into a take or drop for
        // -6, 5 and fire, or into the pause menu for 1.
        if (key == -6 || key == 49 || key == 53 || k == 8) {
            if (cursor.isIdle()) {
                canvas.signalSecondary();
            }
            menuIndex = 0;
        } else {
            // With the canvas's cheat flag on, key 3 pauses the thread, marks the level won and
            // requests the result; key 9 marks it won and sets ProgressTracker's level to 2 and
            // world to 16 before requesting the result.
            if (canvas.isCheatEnabled()) {
                if (key == 51) {
                    canvas.pauseThread();
                    markWon();
                    setNextState(3);
                    return;
                }
                if (key == 57) {
                    markWon();
                    ProgressTracker.setLevel((byte) 2);
                    ProgressTracker.setWorld((byte) 16);
                    setNextState(3);
                    return;
                }
            }
            // Releasing a direction calls lockInput on the cursor; keyAction is cleared for every
            // key reaching this branch, which stops the repeat in updatePlaying.
            switch (key) {
                default:
                    switch (k) {
                        case 5: // '\005'
                        case 1: // '\001'
                        case 2: // '\002'
                        case 6: // '\006'
                            cursor.lockInput();
                            break;
                    }
                    break;
                case 50: // '2'
                case 52: // '4'
                case 54: // '6'
                case 56: // '8'
                    cursor.lockInput();
                    break;
            }
            keyAction = 0;
            return;
        }
    }

    /**
     * Handles the secondary flag in play with the canvas's held key code.
     */
    private void handleStageKey(int key) {
        int k = 0;
        try {
            k = canvas.getGameAction(key);
        } catch (IllegalArgumentException _ex) {
        }
        if (key == -6) {
            takeOrDrop();
            return;
        }
        switch (key) {
            default:
                if (k == 8) {
                    takeOrDrop();
                }
                break;
            case 53: // '5'
                takeOrDrop();
                break;
            // Key 1 opens the pause menu with item 0 selected and label 3 rebuilt for the current
            // sound setting.
            case 49: // '1'
                MessageBox.setLeftPressed();
                canvas.requestRepaint();
                if (canvas.isSoundOn()) {
                    menuLabels[3] = (new StringBuffer())
                            .append(GameTexts.texts[canvas.getLanguage()][23])
                            .append("")
                            .append(GameTexts.texts[canvas.getLanguage()][24]).toString();
                } else {
                    menuLabels[3] = (new StringBuffer())
                            .append(GameTexts.texts[canvas.getLanguage()][23])
                            .append("")
                            .append(GameTexts.texts[canvas.getLanguage()][25]).toString();
                }
                setNextState(4);
                menuIndex = 0;
                break;
        }
        keyAction = 0;
    }

    /**
     * Result-screen release handler.
     */
    private void handleMessageKey(int key) {
        if (!messageShown || exitRequested) {
            return;
        }
        // Key -6 retries only after a loss: the music stops, the board returns to the snapshot and
        // play resumes; scrollY goes back to -1 so the next banner starts above the screen again.
        if (key == -6) {
            if (!won) {
                if (canvas.soundPlayer != null) {
                    canvas.soundPlayer.stop();
                }
                // restoreBoard copies savedBoard back into boardState and restores node positions,
                // so snapshotBoard must have run first in this level or savedBoard is null.
                restoreBoard();
                MessageBox.setSoftTexts(GameTexts.texts[canvas.getLanguage()][13],
                        GameTexts.texts[canvas.getLanguage()][11]);
                setNextState(1);
                scrollY = -1;
            }
        } else if (key == -7) {
            MessageBox.setShown(true);
            exitRequested = true;
        }
    }

    /**
     * Pause menu release handler.
     */
    private void handleSaveKey(int key) {
        int k = 0;
        try {
            k = canvas.getGameAction(key);
        } catch (IllegalArgumentException _ex) {
        }
        // Key -6 stores two bytes, 1 or 0 for sound and the language number, then returns to play.
        if (key == -6) {
            byte settings[] = new byte[2];
            if (canvas.isSoundOn()) {
                settings[0] = 1;
            } else {
                settings[0] = 0;
            }
            settings[1] = canvas.getLanguage();
            SaveStore.saveState(settings);
            setNextState(1);
        } else if (key == -7 || key == 53 || k == 8) {
            canvas.signalSecondary();
        }
    }

    /**
     * References to images 21 and 20 taken here are given back by releaseRulesImages when the
     * rules screen is left.
     */
    private void initRules() {
        ImageCache.addImageRef(21);
        ImageCache.addImageRef(20);
        ImageCache.reloadImages();
        listOffset = 0;
        arrowsVisible = true;
        title = GameTexts.texts[canvas.getLanguage()][30];
        ruleLines = GameTexts.help[canvas.getLanguage()];
        MessageBox.setSoftTexts(GameTexts.texts[canvas.getLanguage()][10], "");
        // At 200 ms per frame toggleArrows runs five times a second.
        canvas.setFrameTime(200L);
    }

    /**
     * On the confirm screen the left soft key acts on exitChoice: 0 and 1 go to other screens
     * after releasing the level images, and 2 releases the level data and exits to screen -1. The
     * right soft key returns to the pause menu.
     */
    private void handleConfirmKey(int key) {
        if (key == -6) {
            switch (exitChoice) {
                default:
                    break;
                case 0:
                    canvas.setNextScreenId(2);
                    ImageCache.releaseImageRef(levelIndex + 13);
                    ImageCache.releaseImageRef(levelIndex + 16);
                    ImageCache.reloadImages();
                    setNextState(-1);
                    releaseLevelData();
                    break;
                case 1:
                    canvas.setNextScreenId(3);
                    ImageCache.releaseImageRef(levelIndex + 13);
                    ImageCache.releaseImageRef(levelIndex + 16);
                    ImageCache.reloadImages();
                    setNextState(-1);
                    releaseLevelData();
                    break;
                case 2:
                    releaseLevelData();
                    canvas.setNextScreenId(-1);
                    setNextState(-1);
                    break;
            }

        } else if (key == -7) {
            setNextState(4);
        }
    }

    /**
     * Each language has its own bar image, 7 to 12; the index for a language must match the one
     * releaseBarImage releases.
     */
    private void initIntro() {
        switch (canvas.getLanguage()) {
            default:
                break;
            case 0:
                ImageCache.addImageRef(7);
                break;
            case 1:
                ImageCache.addImageRef(9);
                break;
            case 2:
                ImageCache.addImageRef(8);
                break;
            case 3:
                ImageCache.addImageRef(11);
                break;
            case 4:
                ImageCache.addImageRef(10);
                break;
            case 5:
                ImageCache.addImageRef(12);
                break;
        }
        ImageCache.reloadImages();
        switch (canvas.getLanguage()) {
            default:
                break;
            case 0:
                ProgressBar.setBarImage(ImageCache.images[7]);
                break;
            case 1:
                ProgressBar.setBarImage(ImageCache.images[9]);
                break;
            case 2:
                ProgressBar.setBarImage(ImageCache.images[8]);
                break;
            case 3:
                ProgressBar.setBarImage(ImageCache.images[11]);
                break;
            case 4:
                ProgressBar.setBarImage(ImageCache.images[10]);
                break;
            case 5:
                ProgressBar.setBarImage(ImageCache.images[12]);
                break;
        }
        ProgressBar.setTrackColor(25, 47, 145);
        ProgressBar.setBorderColor(25, 47, 145);
        ProgressBar.setFillColor(142, 213, 232);
        ProgressBar.setProgress(0);
        introStep = 0;
        MessageBox.setSoftTexts("", "");
        // One load step per 500 ms frame, so the six steps and the wipe request take about 3.5 s.
        canvas.setFrameTime(500L);
        // Music still playing is stopped; any exception from the player is printed and ignored.
        try {
            if (canvas.isSoundOn()) {
                canvas.soundPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPlaying() {
        // The start tune plays only while musicPending is set, which load step 0 sets and this
        // clears, so it does not sound again on each return from another state unless initPause
        // set the flag again.
        if (canvas.isSoundOn() && musicPending && !canvas.isHidden()) {
            canvas.soundPlayer.play("/audio/ice_start.mid", 1);
            musicPending = false;
        }
        keyHeldMillis = 0L;
        keyAction = 0;
        if (isCursorCarrying()) {
            MessageBox.setSoftTexts(GameTexts.texts[canvas.getLanguage()][14], "");
        } else {
            MessageBox.setSoftTexts(GameTexts.texts[canvas.getLanguage()][13],
                    GameTexts.texts[canvas.getLanguage()][11]);
        }
        MessageBox.setTitleText(GameTexts.texts[canvas.getLanguage()][3]);
        // 15 ms frames drive the play and settle updates.
        canvas.setFrameTime(15L);
        // Resets the tick base so time spent in other states is not counted as holding a
        // direction.
        timestamps[1] = System.currentTimeMillis();
    }

    private static void clearMessage() {
        MessageBox.setSoftTexts("", "");
    }

    private void initResult() {
        messageShown = false;
        if (won) {
            // advanceLevel runs once per win, on entering the result screen.
            newRecord = ProgressTracker.advanceLevel();
            if (canvas.isSoundOn() && !canvas.isHidden()) {
                canvas.soundPlayer.play("/audio/ice_win.mid", 1);
            }
        } else if (canvas.isSoundOn() && !canvas.isHidden()) {
            canvas.soundPlayer.play("/audio/ice_lose.mid", 1);
        }
        ImageCache.addImageRef(23);
        ImageCache.reloadImages();
        // A position kept from before is used as is; -1 places the banner half the image's height
        // above the top, the height of one of its two stacked banners.
        if (scrollY == -1) {
            scrollY = -ImageCache.images[23].getHeight() / 2;
        }
        MessageBox.setSoftTexts("", "");
        MessageBox.setShown(true);
        canvas.setFrameTime(30L);
    }

    private void initPause() {
        keyAction = 0;
        // lockInput is called on the cursor and the held direction is dropped while the menu is
        // open.
        cursor.lockInput();
        if (canvas.isSoundOn()) {
            canvas.soundPlayer.pause();
            // When the player reports itself paused, musicPending is set, so initPlaying plays the
            // start tune on the return to play.
            musicPending = canvas.soundPlayer.isPaused();
        }
        MessageBox.setSoftTexts(GameTexts.texts[canvas.getLanguage()][10],
                GameTexts.texts[canvas.getLanguage()][12]);
        // Restarts the 150 ms tick from now.
        timestamps[2] = 0L;
        timestamps[1] = System.currentTimeMillis();
        ImageCache.addImageRef(21);
        ImageCache.reloadImages();
        confirming = false;
        blinkTimer = 4;
    }

    private void initConfirm() {
        MessageBox.setSoftTexts(GameTexts.texts[canvas.getLanguage()][7],
                GameTexts.texts[canvas.getLanguage()][8]);
        ImageCache.addImageRef(21);
        ImageCache.reloadImages();
    }

    private void initWipe() {
        // Sparkles exist only when ProgressTracker.getLevel() is 1 and spark lines only when it is
        // 2; each array is made once and its contents reset on each wipe.
        if (sparks == null && ProgressTracker.getLevel() == 1) {
            sparks = new Sparkle[50];
        }
        if (sparks != null && ProgressTracker.getLevel() == 1) {
            for (int i = 0; i < sparks.length; i++) {
                sparks[i] = new Sparkle(3, 2);
            }

        }
        if (sparkLines == null && ProgressTracker.getLevel() == 2) {
            sparkLines = new int[5][4];
        }
        if (sparkLines != null && ProgressTracker.getLevel() == 2) {
            for (int j = 0; j < 5; j++) {
                sparkLines[j][0] = 0;
                sparkLines[j][1] = 0;
                sparkLines[j][2] = 0;
                sparkLines[j][3] = 0;
            }

        }
        frameCounter = 0;
        MessageBox.setTitleText("");
        MessageBox.setSoftTexts("", "");
        // Reallocated for each wipe, one entry per degree.
        circleCoords = new int[360][2];
        wipeRadius = 0;
        canvas.setFrameTime(15L);
    }

    public final byte getNodeKind(byte index) {
        return nodes[index].getKind();
    }

    // 110: off the board, 105: empty, otherwise the index of the node there
    public final byte findNeighbor(byte tx, byte ty, byte direction) {
        byte result = 110;
        switch (direction) {
            case 0:
                if (ty == 0) {
                    return result;
                } else {
                    ty--;
                }
                break;
            case 2:
                if (tx == 0) {
                    return result;
                } else {
                    tx--;
                }
                break;
            case 4:
                if (ty == 10) {
                    return result;
                } else {
                    ty++;
                }
                break;
            case 6:
                if (tx == 10) {
                    return result;
                } else {
                    tx++;
                }
                break;
            case 1:
            case 3:
            case 5:
            case 7:
            default:
                break;
        }
        result = boardState[ty * 11 + tx];

        if (result != 0) {
            result =(byte) (result - 1);
        } else {
            result = 105;
        }
        return result;
    }

    public final void addNodeCollected(byte index, byte value) {
        nodes[index].addCollected(value);
    }

    /**
     * Key presses matter only in play, the pause menu and the rules screen.
     */
    public final void onKeyPressed(int key) {
        switch (state) {
            case 1:
                handleKeyPressed(key);
                break;
            case 4:
                handleSelectKey(key);
                break;
            case 7:
                handleRulesKey(key);
                break;
        }
    }

    /**
     * Each state draws its whole screen; states -1 and any other unlisted number draw nothing.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                drawBackground(g);
                break;
            case 1:
                renderBoardView(g);
                break;
            case 2:
                renderPlayingView(g);
                break;
            case 3:
                renderResult(g);
                break;
            case 4:
                renderMenu(g);
                break;
            case 5:
                renderConfirm(g);
                break;
            case 6:
                drawCircleWipe(g);
                break;
            case 7:
                renderRules(g);
                break;
        }
    }

    // 110: off the board, 115: special, 100: mapped, 105: other; direction 8 gives the cell itself
    public final byte getAdjacentTile(byte tx, byte ty, byte direction) {
        byte result = 110;
        switch (direction) {
            case 0:
                if (ty == 0) {
                    return result;
                } else {
                    ty--;
                }
                break;
            case 1:
                if (ty == 0 || tx == 0) {
                    return result;
                } else {
                    tx--;
                    ty--;
                }
                break;
            case 2:
                if (tx == 0) {
                    return result;
                } else {
                    tx--;
                }
                break;
            case 3:
                if (ty == 10 || tx == 0) {
                    return result;
                } else {
                    tx--;
                    ty++;
                }
                break;
            case 4:
                if (ty == 10) {
                    return result;
                } else {
                    ty++;
                }
                break;
            case 5:
                if (ty == 10 || tx == 10) {
                    return result;
                } else {
                    tx++;
                    ty++;
                }
                break;
            case 6:
                if (tx == 10) {
                    return result;
                } else {
                    tx++;
                }
                break;
            case 7:
                if (ty == 0 || tx == 10) {
                    return result;
                } else {
                    tx++;
                    ty--;
                }
                break;
            case 8:
                return boardCells[ty * 11 + tx];
            default:
                break;
        }
        byte tile = boardCells[ty * 11 + tx];

        if (TileRenderer.isSpecialTile(tile)) {
            result = (byte) 115;
        } else {
            if (TileRenderer.isMappedTile(tile)) {
                result = 100;
            } else {
                result =105;
            }
        }
        return result;
    }

    public final void markWon() {
        won = true;
    }

    /**
     * Key releases matter in play, result, pause menu, confirm and rules.
     */
    public final void onKeyReleased(int key) {
        switch (state) {
            case 1:
                handleGameKey(key);
                break;
            case 3:
                handleMessageKey(key);
                break;
            case 4:
                handleSaveKey(key);
                break;
            case 5:
                handleConfirmKey(key);
                break;
            case 7:
                handleSoftKey(key);
                break;
        }
    }

    public final boolean isNodeStuck(byte index) {
        return nodes[index].isIdle();
    }

    public final boolean nodeHasCollected(byte index, byte value) {
        return nodes[index].hasCollected(value);
    }

    /**
     * Only boardState changes; the tile code and any node stay as they are.
     */
    public final void clearTile(byte tx, byte ty) {
        boardState[ty * 11 + tx] = 0;
    }

    /**
     * The split brothers take two adjacent slots, so index+1 must be below nodeCount; the second
     * node is moved to the given cell and both step apart.
     */
    public final void splitBrothers(byte index, byte tx, byte ty) {
        nodes[index + 1].setPosition(tx, ty);
        nodes[index].startSplit();
        nodes[index + 1].startSplit();
        // placeTile created this second node with auto-move off, so only now does it move by
        // itself.
        nodes[index + 1].setAutoMove(true);
    }

    /**
     * Stops at the first node that is not ready; with no nodes the result is true.
     */
    public final boolean allNodesDone() {
        boolean done = true;
        for (int i = 0; done && i < nodeCount; i++) {
            done = nodes[i].isReady();
        }
        return done;
    }

    public final boolean isNodeReady(byte i) {
        return nodes[i].isReady();
    }

    /**
     * Modes 2 and 6 always start an upward or downward move and 4 a crossing; modes 3 and 5 start
     * a crossing for kinds 3 and 6 and otherwise an upward or downward move. Other modes do
     * nothing.
     */
    public final void setNodeMode(byte index, byte mode) {
        switch (mode) {
            default:
                break;

            case 6: // '\006'
                nodes[index].startDownward();
                break;

            case 5: // '\005'
                switch (getNodeKind(index)) {
                    default:
                        nodes[index].startDownward();
                        break;

                    case 3: // '\003'
                    case 6: // '\006'
                        nodes[index].startCrossing();
                        break;
                }
                break;

            case 4: // '\004'
                nodes[index].startCrossing();
                break;

            case 3: // '\003'
                switch (getNodeKind(index)) {
                    default:
                        nodes[index].startUpward();
                        break;

                    case 3: // '\003'
                    case 6: // '\006'
                        nodes[index].startCrossing();
                        break;
                }
                break;

            case 2: // '\002'
                nodes[index].startUpward();
                break;
        }
    }

    /**
     * Flags raised by key events are handled before a pending state is applied, so they act in the
     * state that was current when they were raised. Returns false only in state -1, after
     * reloading the image cache.
     */
    public final boolean update() {
        if (canvas.consumeAction()) {
            handleAction(canvas.heldKeyCode);
            canvas.requestRepaint();
        } else if (canvas.consumeSecondary()) {
            handleSpecialKey(canvas.heldKeyCode);
            canvas.requestRepaint();
        }

        if (nextState != -2) {
            applyPendingState();
        }

        switch (state) {
            case 0:
                advanceIntro();
                break;

            case 1:
                // The draw list is re-sorted each play frame because nodes change rows as they
                // move.
                firstFrame = false;
                resortNodes();
                updatePlaying();
                break;
            case 2:
                updateSettling();
                break;

            case 3:
                updateMessage();
                break;

            case 4:
                updateBlinkTimer();
                break;

            case 5:
                updateCanvasPause();
                break;

            case 6:
                advanceWipe();
                break;

            case 7:
                toggleArrows();
                break;

            default:
                break;
            case -1:
                ImageCache.reloadImages();
                return false;
        }
        return true;
    }

    /**
     * Unlocks input locked by startPush or setNextState and drops any pending push request.
     */
    public final void resetPendingKeys() {
        canvas.setInputLocked(false);
        pushPending = false;

    }

    /**
     * Turns a cell's code into its mapped form, using 31 instead when the mapped code is 12 and
     * the cell above holds 19, then repaints only that cell; for cell (3, 4) the clip is x 65, y
     * 168, 22 by 22.
     */
    public final void refreshTile(byte tx, byte ty) {
        if (ty > 0 && TileRenderer.mapTile(boardCells[ty * 11 + tx]) == 12 && boardCells[(ty - 1) * 11 + tx] == 19) {
            boardCells[ty * 11 + tx] = 31;
        } else {
            boardCells[ty * 11 + tx] = TileRenderer.mapTile(boardCells[ty * 11 + tx]);
        }
        // redraw only this cell on the offscreen board
        offscreenGraphics.setClip(tx * 22 - 1, ty * 22 + 80, 22, 22);
        offscreenGraphics.drawImage(ImageCache.images[levelIndex + 13], 0, 0, 20);
        TileRenderer.drawTile(offscreenGraphics, boardCells[ty * 11 + tx], tx, ty, -1, 80);
        ImageCache.setScreenClip(offscreenGraphics);
    }

    /**
     * Effects by state: settling and result pause the thread, play calls lockInput on the cursor
     * and drops the held direction, and the pause menu cancels a pending selection and resumes the
     * thread.
     */
    public final void onPause() {
        if (state == 2 || state == 3) {
            canvas.pauseThread();
        } else if (state == 1) {
            cursor.lockInput();
            confirming = false;
            keyAction = 0;
            MessageBox.setLeftPressed();
        } else if (state == 4) {
            confirming = false;
            canvas.resumeThread();
            keyAction = 0;
        }
    }

    /**
     * Special tiles are free; a walkable tile is free only away from columns 0 and 10 and with
     * mapped tiles on both sides.
     */
    public final boolean isTileFree(byte tx, byte ty) {
        byte tile = boardCells[ty * 11 + tx];

        if (TileRenderer.isSpecialTile(tile)) {
            return true;
        }
        if (TileRenderer.isWalkable(tile) && tx > 0 && tx < 10
                && TileRenderer.isMappedTile(boardCells[ty * 11 + tx - 1])
                && TileRenderer.isMappedTile(boardCells[ty * 11 + tx + 1])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes the node from the cursor's cell, so the cell must hold a node, its slot being the cell
     * value minus 1; the node stops moving by itself and the cell becomes empty.
     */
    public final Penguin popNode() {
        nodeIndex = (byte) (boardState[cursor.getCellIndex()] - 1);
        nodes[nodeIndex].restartIdle();
        nodes[nodeIndex].setAutoMove(false);
        boardState[cursor.getCellIndex()] = 0;
        return nodes[nodeIndex];
    }

    public final void markTile(byte tx, byte ty) {
        boardCells[ty * 11 + tx] = 2;
    }

    /**
     * Puts the held node back in the cursor's cell as slot plus one and lets it move by itself
     * again.
     */
    public final void pushNode() {
        boardState[cursor.getCellIndex()] = (byte) (nodeIndex + 1);
        nodes[nodeIndex].restartIdle();
        nodes[nodeIndex].setAutoMove(true);
    }

    /**
     * Exchanges the held node with the one in the cursor's cell: the cell gets the held slot, and
     * the node found there becomes the held one.
     */
    public final Penguin swapNodeState() {
        byte picked = (byte) (boardState[cursor.getCellIndex()] - 1);
        boardState[cursor.getCellIndex()] = (byte) (nodeIndex + 1);
        nodes[nodeIndex].setAutoMove(true);
        nodeIndex = picked;
        nodes[nodeIndex].setAutoMove(false);
        return nodes[nodeIndex];
    }

    /**
     * Snapshot first, so a retry restores the board as it was before this move. Move mode 7 starts
     * the node in the cell to the right moving down and mode 3 starts the one to the left moving
     * up.
     */
    public final void updateNodeAnimation() {
        snapshotBoard();

        if (cursor.getMoveMode() == 7) {
            nodes[(byte) (boardState[cursor.getCellIndex() + 1] - 1)].startDownward();
        } else if (cursor.getMoveMode() == 3) {
            nodes[(byte) (boardState[cursor.getCellIndex() - 1] - 1)].startUpward();
        }
    }

    /**
     * Checks the cell below and to the left: index + 10 is one row down (+11) and one column left
     * (-1); from (4, 2), index 26, that is 36, cell (3, 3).
     */
    public final boolean canMoveLeft() {
        if (cursor.getTileX() - 1 != -1) {
            return TileRenderer.isMappedTile(boardCells[cursor.getCellIndex() + 10]);
        } else {
            return false;
        }
    }

    /**
     * Index + 12 is the cell below and to the right; column 10 has no right neighbour, so it gives
     * false.
     */
    public final boolean canMoveRight() {
        if (cursor.getTileX() + 1 != 11) {
            return TileRenderer.isMappedTile(boardCells[cursor.getCellIndex() + 12]);
        } else {
            return false;
        }
    }

    /**
     * Reads the cell above, index - 11, with isMarkerTile; row 0 gives false.
     */
    public final boolean canMoveUp() {
        if (cursor.getTileY() - 1 != -1) {
            return TileRenderer.isMarkerTile(boardCells[cursor.getCellIndex() - 11]);
        } else {
            return false;
        }
    }

    /**
     * Reads the cell directly below, index + 11.
     */
    public final boolean canMoveDown() {
        return TileRenderer.isMappedTile(boardCells[cursor.getCellIndex() + 11]);
    }

    /**
     * Like canMoveDown but tests isMarkerTile and gives false on row 10.
     */
    public final boolean canMoveDownSafe() {
        if (cursor.getTileY() + 1 != 11) {
            return TileRenderer.isMarkerTile(boardCells[cursor.getCellIndex() + 11]);
        } else {
            return false;
        }
    }

    /**
     * True when the cursor's cell holds a node whose kind is not 9.
     */
    public final boolean isCursorOnLinked() {
        return boardState[cursor.getCellIndex()] != 0
                && nodes[(byte) (boardState[cursor.getCellIndex()] - 1)].getKind() != 9;
    }

    /**
     * True when no node is in the cursor's cell and the tile below it is not walkable.
     */
    public final boolean isCursorOnEmptyWall() {
        return boardState[cursor.getCellIndex()] == 0 && !TileRenderer.isWalkable(boardCells[cursor.getCellIndex() + 11]);
    }

    /**
     * Mode 3 looks at the cell to the left and mode 7 at the cell to the right; other modes give
     * false.
     */
    public final boolean isCursorNextToNode() {
        switch (cursor.getMoveMode()) {
            case 3:
                if (boardState[cursor.getCellIndex() - 1] != 0) {
                    return true;
                }
                break;
            case 7:
                if (boardState[cursor.getCellIndex() + 1] != 0) {
                    return true;
                }
                break;
        }
        return false;
    }
}
