/*
 * Runs the game on one canvas: a loop thread steps the active screen each frame and, when its
 * update returns false, swaps to the id given through setNextScreenId, disposing the old screen
 * before creating the new one. Key events from the UI thread pass through lock, suspend and
 * one-key-at-a-time checks, then go to the message box and the active screen, or to the pause
 * overlay while hidden. Painting runs synchronously through requestRepaint, and paint draws the
 * active screen and then the cheat overlay. Most flags here are shared between the loop thread and
 * the event callbacks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable {

    // ── Screen/state references ──
    public GameStateScreen  titleScreen = null;
    public MenuScreen       menuScreen  = null;
    public LevelMapScreen   levelMapScreen = null;
    public PuzzleScreen     puzzleScreen = null;
    public CreditsScreen    endScreen   = null;
    public MidiPlayer       soundPlayer = null;

    // ── Routing ──
    private MIDlet  midlet;
    /**
     * Ids 1 to 5 select titleScreen, menuScreen, levelMapScreen, puzzleScreen and endScreen; 0
     * makes run create titleScreen, and -1 makes it shut down.
     */
    private int     screenId       = 0;
    /**
     * -2 means no target, which applyScreenChange treats as nothing to do.
     */
    private int     nextScreenId   = -2;
    /**
     * Set by run when the active screen's update returns false; it stays set until a target
     * differing from screenId is given.
     */
    private boolean screenChangePending = false;
    private boolean suspended      = false;
    /**
     * True while screens are swapped, blocking keys and the hideNotify hooks while a screen field
     * may be null; it stays true after a switch to -1.
     */
    private boolean transitioning  = false;
    /**
     * Set by showNotify or markShown, and cleared by the next normal render or by consumeShown.
     */
    private boolean shownPending   = false;
    private boolean repaintEnabled = true;

    // ── Flags ──
    private boolean hidden      = false;
    /**
     * Once true, resumeThread and pauseThread do nothing and run's outer loop ends.
     */
    private boolean exiting     = false;
    /**
     * True when no saved state was found at startup; screens can query and change it.
     */
    private boolean loadFailed  = false;
    private boolean soundOn     = false;
    private boolean cheatEnabled = false;
    private boolean awaitingCheatCode = false;
    private String  cheatInput  = "";

    // ── Localization ──
    private byte    language    = 0;

    // ── Input ──
    private boolean keyHeld     = false;
    /**
     * Reset to 9999 whenever input is cleared; keyReleased only acts on the code stored here.
     */
    public  int     heldKeyCode = 0;
    /**
     * Set through signalAction and signalSecondary and taken by consumeAction and
     * consumeSecondary; while either is set, new key presses are ignored.
     */
    public  boolean actionPending    = false;
    public  boolean secondaryPending = false;
    private boolean inputLocked      = false;

    // ── Game loop ──
    private Thread  thread      = null;
    private boolean running     = true;
    private boolean firstFrame  = true;
    /**
     * Target frame length in ms; run sleeps for what remains of it after the last update, never
     * less than 10 ms.
     */
    private long    frameTime   = 0;

    // ── Frame timing: [0]=frame start ms, [1]=ms spent on the last frame's update ──
    private long[]  frameTimes  = {0, 0, 0};

    // ── Rendering guard ──
    private boolean drawing     = false;

    // ── Cached images ──
    private static Image cheatBadge;

    /**
     * References 19 and 45 are added before loadImages so those two load now. The font is set
     * before the thread starts, because the thread begins stepping screens at once. World and
     * level both start at 1.
     */
    public MainCanvas(MIDlet midlet) {
        this.midlet = midlet;

        // Load saved language setting
        byte[] saved = SaveStore.loadState();
        // Without saved state the language stays 0 and loadFailed is set; otherwise byte 1 of the
        // saved state is the language.
        if (saved == null) {
            loadFailed = true;
        } else {
            language = saved[1];
        }

        ImageCache.addImageRef(19); // menu bar
        ImageCache.addImageRef(45); // font

        ImageCache.loadImages();
        BitmapText.setFont(ImageCache.images[45], true, 3);
        BitmapText.setAlignment(3, 3);
        ProgressTracker.setWorld((byte) 1);
        ProgressTracker.setLevel((byte) 1);

        thread = new Thread(this);
        thread.start();
    }

    /**
     * While hidden, the pause overlay is drawn instead of the screen; a normal render also clears
     * shownPending.
     */
    private void renderScreen(Graphics g) {
        if (suspended) return;
        drawing = true;

        if (hidden) {
            drawPauseOverlay(g);
        } else {
            switch (screenId) {
                case 1: titleScreen.paint(g); break;
                case 2: menuScreen.paint(g);   break;
                case 3: levelMapScreen.paint(g);  break;
                case 4: puzzleScreen.paint(g);  break;
                case 5: endScreen.paint(g);   break;
            }
            if (shownPending) shownPending = false;
        }

        drawing = false;
    }

    private void drawPauseOverlay(Graphics g) {
        // The clip is reset first because drawImageClipped leaves it narrowed to its last
        // destination.
        ImageCache.setScreenClip(g);
        g.setColor(116, 181, 253);
        g.fillRect(0, 0, 240, 320);

        // Centered menu title
        BitmapText.setAlignment(3, 3);
        BitmapText.drawText(g, GameTexts.texts[language][33], 120, 86);

        // The three lines sit one glyph height apart, with the middle one at 160 minus half a
        // glyph; with a glyph height of 12 they land at y 142, 154 and 166. The value setMirror
        // returns is passed back to it afterwards.
        boolean prevMirror = BitmapText.setMirror(true);
        BitmapText.drawText(g, GameTexts.texts[language][4], 120,
                160 - BitmapText.getGlyphHeight() - BitmapText.getGlyphHeight() / 2);
        BitmapText.drawText(g, GameTexts.texts[language][5], 120, 160 - BitmapText.getGlyphHeight() / 2);
        BitmapText.drawText(g, GameTexts.texts[language][6], 120,
                BitmapText.getGlyphHeight() + 160 - BitmapText.getGlyphHeight() / 2);
        BitmapText.setMirror(prevMirror);
    }

    private void drawCheatOverlay(Graphics g) {
        if (!cheatEnabled || cheatBadge == null) return;
        // The white outline is 236 wide and the black one 234, one pixel inside it, and the text
        // sits 118 px right of the outer box's left edge. Alignment goes back to 3, 3 afterwards,
        // the value set in the constructor.
        g.setColor(255, 255, 255);
        g.drawRect(getWidth() / 2 - cheatBadge.getWidth() / 2 + 2,
                   getHeight() / 2 - cheatBadge.getHeight() / 2 + 2,
                   236, BitmapText.getGlyphHeight() + 4);
        g.setColor(0, 0, 0);
        g.drawRect(getWidth() / 2 - cheatBadge.getWidth() / 2 + 3,
                   getHeight() / 2 - cheatBadge.getHeight() / 2 + 3,
                   234, BitmapText.getGlyphHeight() + 2);
        BitmapText.setAlignment(1, 3);
        BitmapText.drawText(g, "CHEAT ENABLE", getWidth() / 2 - cheatBadge.getWidth() / 2 + 120,
                                              getHeight() / 2 - cheatBadge.getHeight() / 2 + 4);
        BitmapText.setAlignment(3, 3);
    }

    /**
     * Besides the listed codes, a key passes only if getGameAction maps it to a direction, so 0
     * and * pass only that way. getGameAction can throw IllegalArgumentException for an unknown
     * code, which leaves action 0 and rejects the key.
     */
    private boolean isActionKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1: case KEY_NUM2: case KEY_NUM3: case KEY_NUM4:
            case KEY_NUM5: case KEY_NUM6: case KEY_NUM7: case KEY_NUM8: case KEY_NUM9:
            case KEY_POUND:
            case -6: case -7: case -5:
                return true;
        }
        int action = 0;
        try { action = getGameAction(keyCode); } catch (IllegalArgumentException e) {}
        switch (action) {
            case UP: case DOWN: case LEFT: case RIGHT:
                return true;
            default:
                return false;
        }
    }

    private void releaseResources() {
        // Clearing running ends the inner loop, and setting exiting ends the outer loop and makes
        // resumeThread and pauseThread do nothing; the sound is stopped before the screen and
        // image references are dropped.
        running = false;
        exiting = true;
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
        titleScreen = null;
        menuScreen  = null;
        levelMapScreen = null;
        puzzleScreen = null;
        endScreen   = null;
        ImageCache.unloadImages();
    }

    private void applyScreenChange() {
        // Nothing happens without a request, without a target, or when the target is the current
        // screen; a pending request with no target waits for setNextScreenId.
        if (!screenChangePending || nextScreenId == -2 || screenId == nextScreenId) return;

        // Painting and input are blocked and held input is cleared, so a key from the old screen
        // cannot reach the new one.
        repaintEnabled = false;
        transitioning  = true;
        keyHeld        = false;
        actionPending  = false;
        secondaryPending = false;
        heldKeyCode       = 9999;

        // Dispose current screen
        switch (screenId) {
            case 1: titleScreen.dispose(); titleScreen = null; break;
            case 2: menuScreen.dispose();  menuScreen  = null; break;
            // Screens 3 to 5 free their images through static release calls instead of an instance
            // dispose.
            case 3: LevelMapScreen.releaseImages();           levelMapScreen = null; break;
            case 4: PuzzleScreen.releaseStageImages();        puzzleScreen = null; break;
            case 5: CreditsScreen.releaseImages();            endScreen   = null; break;
        }

        screenId         = nextScreenId;
        nextScreenId     = -2;
        screenChangePending = false;

        // Create next screen
        switch (screenId) {
            case 1: titleScreen = new GameStateScreen(this); break;
            case 2: menuScreen  = new MenuScreen(this, false); break;
            case 3: levelMapScreen = new LevelMapScreen(this); break;
            case 4: puzzleScreen = new PuzzleScreen(this); break;
            case 5: endScreen   = new CreditsScreen(this); break;
        }

        // After a switch to -1, painting and input stay blocked, and the next frame's case -1
        // shuts down.
        if (screenId != -1) {
            repaintEnabled = true;
            transitioning  = false;
        }
        // Draws the new screen at once; this does nothing while painting is still disabled.
        requestRepaint();
    }

    public final void signalAction() {
        actionPending = true;
        // Wakes the loop if it is paused so the signal gets handled.
        if (!running) resumeThread();
    }

    public final void setLanguage(int lang) {
        language = (byte) lang;
    }

    public final void setFrameTime(long ms) {
        frameTime = ms;
    }

    public final void setSoundOn(boolean on) {
        // Repeating the current value does nothing, so enabling twice does not create a second
        // player.
        if (soundOn == on) return;
        soundOn = on;
        if (soundOn) {
            soundPlayer = new MidiPlayer();
        } else {
            if (soundPlayer != null) {
                soundPlayer.stop();
                soundPlayer = null;
            }
        }
    }

    public final void signalSecondary() {
        secondaryPending = true;
        if (!running) resumeThread();
    }

    public final void setNextScreenId(int id) {
        nextScreenId = id;
    }

    public final void setLoadFailed(boolean failed) {
        loadFailed = failed;
    }

    public final byte getLanguage() {
        return language;
    }

    public final void setSuspended(boolean suspended) {
        // The message box follows the suspended state, and suspending also clears held and pending
        // input.
        MessageBox.setShown(suspended);
        this.suspended = suspended;
        if (suspended) {
            keyHeld          = false;
            actionPending    = false;
            secondaryPending = false;
            heldKeyCode      = 9999;
        }
    }

    public final void setInputLocked(boolean locked) {
        inputLocked = locked;
    }

    public final boolean isRunning() { return running; }

    public final boolean isLoadFailed() { return loadFailed; }

    public final boolean isSoundOn() { return soundOn; }

    public final void markShown() { shownPending = true; }

    public final boolean consumeShown() {
        if (!shownPending) return false;
        shownPending = false;
        return true;
    }

    @Override
    protected final void hideNotify() {
        // Skipped during shutdown and when already hidden, so repeated notifications do not repeat
        // the pause work.
        if (exiting || hidden) return;
        actionPending    = false;
        secondaryPending = false;
        keyHeld          = false;
        heldKeyCode      = 9999;
        MessageBox.setShown(true);
        hidden = true;
        // The screen hooks are skipped mid-transition because a screen field can be null between
        // dispose and creation; screen 5 has no hook here.
        if (!transitioning) {
            switch (screenId) {
                case 1: titleScreen.unlockInput(); break;
                case 2: menuScreen.resume();       break;
                case 3: levelMapScreen.clearInput();  break;
                case 4: puzzleScreen.onPause();     break;
            }
        }
        if (soundOn) soundPlayer.pause();
    }

    public final boolean isCheatEnabled() { return cheatEnabled; }

    public final boolean isHidden() { return hidden; }

    public final boolean consumeAction() {
        if (!actionPending) return false;
        actionPending = false;
        return true;
    }

    @Override
    protected final void keyPressed(int keyCode) {
        if (inputLocked || transitioning || suspended) return;
        // Only one key is handled at a time: presses are ignored while a key is held or a signal
        // is pending.
        if (keyHeld || actionPending || secondaryPending) return;
        if (!isActionKey(keyCode)) return;

        // The code is stored so keyReleased can pair its release with this press.
        keyHeld     = true;
        heldKeyCode = keyCode;

        // ── Cheat code input (on the main menu) ──
        if (awaitingCheatCode) {
            // While armed, digits are appended up to four; a fifth digit, any other key, or '#'
            // ends entry, and '#' toggles cheatEnabled only when the buffer equals the four-digit
            // string.
            switch (keyCode) {
                case KEY_POUND: // '#' — confirm
                    if (cheatInput.equals("3376")) cheatEnabled = !cheatEnabled;
                    awaitingCheatCode = false; break;
                case KEY_NUM0: // '0'
                    if (cheatInput.length() != 4) { cheatInput = cheatInput + "0"; break; }
                    awaitingCheatCode = false; break;
                case KEY_NUM1: // '1'
                    if (cheatInput.length() != 4) { cheatInput = cheatInput + "1"; break; }
                    awaitingCheatCode = false; break;
                case KEY_NUM2: // '2'
                    if (cheatInput.length() != 4) { cheatInput = cheatInput + "2"; break; }
                    awaitingCheatCode = false; break;
                case KEY_NUM3: // '3'
                    if (cheatInput.length() != 4) { cheatInput = cheatInput + "3"; break; }
                    awaitingCheatCode = false; break;
                case KEY_NUM4: // '4'
                    if (cheatInput.length() != 4) { cheatInput = cheatInput + "4"; break; }
                    awaitingCheatCode = false; break;
                case KEY_NUM5: // '5'
                    if (cheatInput.length() != 4) { cheatInput = cheatInput + "5"; break; }
                    awaitingCheatCode = false; break;
                case KEY_NUM6: // '6'
                    if (cheatInput.length() != 4) { cheatInput = cheatInput + "6"; break; }
                    awaitingCheatCode = false; break;
                case KEY_NUM7: // '7'
                    if (cheatInput.length() != 4) { cheatInput = cheatInput + "7"; break; }
                    awaitingCheatCode = false; break;
                case KEY_NUM8: // '8'
                    if (cheatInput.length() != 4) { cheatInput = cheatInput + "8"; break; }
                    awaitingCheatCode = false; break;
                case KEY_NUM9: // '9'
                    if (cheatInput.length() != 4) { cheatInput = cheatInput + "9"; break; }
                    awaitingCheatCode = false; break;
                default:
                    awaitingCheatCode = false; break;
            }
            requestRepaint();
        } else if (screenId == 2 && keyCode == KEY_POUND) { // main menu, '#' pressed
            awaitingCheatCode = true;
            cheatInput = "";
        }

        // When the message box takes the key and is shown, the screen does not see it; while the
        // loop is paused, a repaint makes the change visible.
        if (MessageBox.pressKey(keyCode)) {
            if (MessageBox.isShown()) return;
            if (!running) requestRepaint();
        }

        // Screens 1 and 5 get no press here and act on key release instead.
        if (!hidden) {
            switch (screenId) {
                case 2: menuScreen.handleKeyPressed(keyCode);   break;
                case 3: levelMapScreen.onKeyPressed(keyCode);      break;
                case 4: puzzleScreen.onKeyPressed(keyCode);      break;
            }
        }
    }

    @Override
    protected final void keyReleased(int keyCode) {
        if (inputLocked || transitioning || suspended) return;
        // Only the release of the held key counts, and nothing is done while a secondary signal is
        // pending.
        if (!keyHeld || heldKeyCode != keyCode || secondaryPending) return;

        if (MessageBox.releaseKey(keyCode)) {
            // A shown message box consumes the release and frees the key.
            if (MessageBox.isShown()) { keyHeld = false; return; }
            if (!running) requestRepaint();
        }

        if (hidden) {
            if (keyCode == KEY_NUM5) { // '5' — back to game
                // Leaving the pause hides the message box, repaints and wakes the loop, and
                // restarts music only on screens 1 and 2.
                MessageBox.setShown(false);
                hidden = false;
                requestRepaint();
                resumeThread();
                if (soundOn && (screenId == 1 || screenId == 2)) soundPlayer.resume();
            }
        } else {
            switch (screenId) {
                case 1: titleScreen.keyPressed(keyCode);        break;
                case 2: menuScreen.handleKeyReleased(keyCode);   break;
                case 3: levelMapScreen.onKeyReleased(keyCode);      break;
                case 4: puzzleScreen.onKeyReleased(keyCode);      break;
                case 5: endScreen.onKey(keyCode);               break;
            }
        }
        // The release ends the held key here, or above when the shown message box consumed it.
        keyHeld = false;
    }

    public final boolean consumeSecondary() {
        if (!secondaryPending) return false;
        secondaryPending = false;
        return true;
    }

    public final void requestRepaint() {
        // repaint followed by serviceRepaints makes paint finish before this returns, so a call
        // from the loop thread has drawn its frame before the next step.
        if (!repaintEnabled || suspended) return;
        repaint();
        serviceRepaints();
    }

    public final void resumeThread() {
        // Setting running lets run's inner loop continue; the call does nothing when already
        // running or exiting.
        if (running || exiting) return;
        running = true;
        synchronized (thread) { thread.notify(); }
    }

    public final void pauseThread() {
        if (!running || exiting) return;
        running = false;
    }

    public final void pauseAndResetTiming() {
        // Unlike pauseThread this ignores exiting, and firstFrame makes the first frame after
        // resuming skip its sleep.
        running    = false;
        firstFrame = true;
        drawing    = false;
    }

    @Override
    public final void paint(Graphics g) {
        if (!repaintEnabled || suspended) return;
        drawing = true;
        renderScreen(g);
        drawCheatOverlay(g);
        drawing = false;
    }

    @Override
    public final void run() {
        // Each inner pass sleeps, steps the active screen, then applies any screen change on this
        // same thread, so swaps always fall between updates.
        while (!exiting) {
            while (running) {
                if (firstFrame) {
                    firstFrame = false;
                } else {
                    // Sleeps the rest of the frame after the last update's cost, at least 10 ms:
                    // with frameTime 80 it sleeps 50 after a 30 ms update and 10 after a 75 ms
                    // one.
                    try { Thread.sleep(Math.max(10L, frameTime - frameTimes[1])); }
                    catch (InterruptedException e) { e.printStackTrace(); }
                }

                frameTimes[0] = System.currentTimeMillis();

                switch (screenId) {
                    case -1: // exit
                        // Shutdown clears running and sets exiting, so both loops end after this
                        // pass.
                        releaseResources();
                        midlet.notifyDestroyed();
                        break;
                    case 0:  // boot
                        // Boot creates the title screen directly, without going through
                        // applyScreenChange.
                        titleScreen = new GameStateScreen(this);
                        screenId    = 1;
                        break;
                    case 1:
                        if (!titleScreen.tick()) screenChangePending = true;
                        break;
                    case 2:
                        if (!menuScreen.update()) screenChangePending = true;
                        break;
                    case 3:
                        if (!levelMapScreen.tick())  screenChangePending = true;
                        break;
                    case 4:
                        if (!puzzleScreen.update()) screenChangePending = true;
                        break;
                    case 5:
                        if (!endScreen.update()) screenChangePending = true;
                        break;
                }

                applyScreenChange();
                // The measured time covers the update and any screen change but not the sleep, and
                // it sets the next frame's sleep.
                frameTimes[1] = System.currentTimeMillis() - frameTimes[0];
            }
            // While paused, the outer loop only repaints until resumeThread sets running or
            // shutdown sets exiting.
            requestRepaint();
        }
        midlet.notifyDestroyed();
    }

    @Override
    protected final void showNotify() {
        shownPending = true;
    }
}
