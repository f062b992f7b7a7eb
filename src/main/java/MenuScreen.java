/*
 * Runs the game's front-end menus as a state machine in which the state field picks the screen,
 * and paint, handleKeyPressed, handleKeyReleased and update all dispatch on it. Key handlers
 * rarely act directly; they raise the canvas's action or secondary signal, and update consumes
 * those signals, routes them to the per-screen handlers and then runs the screen's tick. Screen
 * changes are queued in pendingState and applied in applyStateChange. That method drops the old
 * screen's image references, adds the new screen's references and unlocks input. Sound and
 * language choices are written through SaveStore as a two-byte record.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

	private MainCanvas canvas;
	/**
	 * Current screen. It is -1 before the first screen and after leaving the menus. Otherwise: 0
	 * main menu, 1 play menu, 2 options, 3 help text, 4 credits, 5 language list, 6 sound
	 * question, 7 exit confirmation, 8 new-game confirmation.
	 */
	private byte state;
	/**
	 * Target written by setNextState or requestState and read by applyStateChange. It is held as
	 * an int and narrowed to a byte only when applied.
	 */
	private int pendingState;
	/**
	 * Highlighted row, shared by the main, play and options menus. applyStateChange saves and
	 * restores it only for the main menu and options, so other screens start from whatever value
	 * the previous screen left.
	 */
	private byte cursor;
	private byte savedMainCursor;
	private byte savedOptionsCursor;
	/**
	 * Ticks left in the cursor-sprite animation of the options and language list screens. Key
	 * handlers reset it to 4, updateOptions and updateLanguageList count it down to 0, and
	 * drawCursorAt picks the sprite frame by its parity.
	 */
	private byte animTimer;
	/**
	 * Set by a select press and cleared when the matching release is handled. While it is set, the
	 * draw methods highlight no row and up or down keys do not move the cursor.
	 */
	private boolean confirming;
	private String[] mainItems;
	private String[] playItems;
	private String[] optionValues;
	/**
	 * Index of the first visible line on the help and credits screens. It starts at 0 and only
	 * moves by LINES_PER_PAGE, so it is always a multiple of 5.
	 */
	private byte scrollOffset;
	private static final int LINES_PER_PAGE = 5;
	/**
	 * Language highlighted in the language list. It becomes the game language only when selected
	 * in handleLanguageListKey.
	 */
	private int languageIndex;
	/**
	 * Lines shown by drawScrollText; they are set, together with title, on entering help (state 3)
	 * or credits (state 4).
	 */
	private String[] scrollLines;
	private String title;
	/**
	 * Direction chosen by the scroll handlers, 1 to move the offset forward and -1 to move it
	 * back. It is only read within the same handler call.
	 */
	private byte scrollDirection;
	/**
	 * Flipped on every update of the help and credits screens so the scroll arrows blink, and
	 * reset to true on entering either screen.
	 */
	private boolean arrowsVisible;

	/**
	 * Suspends the canvas, loads labels for the current language and applies the first state at
	 * once through requestState rather than queuing it. showCredits opens the credits screen (4);
	 * otherwise the main menu (0) opens. state starts at -1, so applyStateChange has no old screen
	 * to release.
	 */
	public MenuScreen(MainCanvas canvas, boolean showCredits) {
		this.mainItems = new String[5];
		this.playItems = new String[2];
		this.optionValues = new String[2];
		this.state = -1;
		this.cursor = 0;
		this.animTimer = 0;
		this.canvas = null;
		this.savedMainCursor = 0;
		this.savedOptionsCursor = 0;
		this.languageIndex = 0;
		this.scrollLines = null;
		this.scrollDirection = 0;
		this.arrowsVisible = true;
		this.confirming = false;
		this.pendingState = -2;
		this.canvas = canvas;
		canvas.setSuspended(true);
		this.loadMenuLabels(canvas.getLanguage());
		if (!showCredits) {
			this.requestState(0);
		} else {
			this.requestState(4);
		}
	}

	/**
	 * Queues state -1 through setNextState, which locks input and wakes the canvas thread, then
	 * drops the canvas reference. Methods here that reach the canvas must not run after this call.
	 */
	public final void dispose() {
		this.setNextState(-1);
		this.canvas = null;
	}

	/**
	 * Draws only the current screen; state -1 matches no case and draws nothing.
	 */
	public final void paint(Graphics g) {
		switch (this.state) {
		case 0: {
			this.drawMainMenu(g);
			break;
		}
		case 1: {
			this.drawPlayMenu(g);
			break;
		}
		case 3: {
			this.drawTextScreen(g);
			break;
		}
		case 2: {
			this.drawOptionsMenu(g);
			break;
		}
		case 4: {
			this.drawCreditsScreen(g);
			break;
		}
		case 5: {
			this.drawLanguageList(g);
			break;
		}
		case 6: {
			this.drawSoundQuestion(g);
			break;
		}
		case 7: {
			this.drawExitConfirm(g);
			break;
		}
		case 8: {
			this.drawNewGameConfirm(g);
			break;
		}
		}
	}

	/**
	 * Press handlers mostly raise the canvas action signal for update to process. States 6, 7 and
	 * 8 have no press handling and react only on release.
	 */
	public final void handleKeyPressed(final int key) {
		switch (this.state) {
		case 0: {
			this.handleMainMenuPress(key);
			break;
		}
		case 1: {
			this.handleDialogKey(key);
			break;
		}
		case 2: {
			this.handleValueMenuKey(key);
			break;
		}
		case 3: {
			this.handleRulesPress(key);
			break;
		}
		case 4: {
			this.handleCreditsPress(key);
			break;
		}
		case 5: {
			this.handleAnyKeyReset(key);
			break;
		}
		}
	}

	/**
	 * Release handlers act on key -6 directly. For select keys they mostly raise the secondary
	 * signal, so a choice completes on release after the press has set confirming.
	 */
	public final void handleKeyReleased(final int key) {
		switch (this.state) {
		case 0: {
			this.handleMainMenuRelease(key);
			break;
		}
		case 1: {
			this.handleKeyCancel(key);
			break;
		}
		case 2: {
			this.handleSaveKey(key);
			break;
		}
		case 3: {
			this.handleKeyEscape(key);
			break;
		}
		case 4: {
			this.handleKeyHome(key);
			break;
		}
		case 5: {
			this.handleKeyOptions(key);
			break;
		}
		case 6: {
			this.handleSettingsKey(key);
			break;
		}
		case 7: {
			this.handleExitKey(key);
			break;
		}
		case 8: {
			this.handleNewGameConfirmKey(key);
			break;
		}
		}
	}

	/**
	 * Handles at most one signal per call, checking action before secondary and using
	 * canvas.heldKeyCode as the key. It then applies any queued change before running the new
	 * screen's tick. It returns true to keep going, and false in state -1 and in state 8 after
	 * reloading images.
	 */
	public final boolean update() {
		if (this.canvas.consumeAction()) {
			this.handleMenuAction(this.canvas.heldKeyCode);
			this.canvas.requestRepaint();
		} else if (this.canvas.consumeSecondary()) {
			this.handleMenuSecondary(this.canvas.heldKeyCode);
			this.canvas.requestRepaint();
		}
		// -2 means no change is queued. A queued change, including -1, is applied here on the menu
		// thread, which clears it.
		if (this.pendingState != -2) {
			this.applyStateChange();
		}
		switch (this.state) {
		case -1: {
			break;
		}
		case 0: {
			this.updateMainMenu();
			return true;
		}
		case 1: {
			this.updatePlayMenu();
			return true;
		}
		case 2: {
			this.updateOptions();
			return true;
		}
		case 3: {
			this.toggleRulesArrows();
			return true;
		}
		case 4: {
			this.toggleArrows();
			return true;
		}
		case 5: {
			this.updateLanguageList();
			return true;
		}
		case 6: {
			this.updateSoundQuestion();
			return true;
		}
		case 7: {
			this.updateExitConfirm();
			return true;
		}
		case 8: {
			// falls through to the shutdown path below
			this.updateNewGameConfirm();
			break;
		}
		default: {
			return true;
		}
		}
		ImageCache.reloadImages();
		return false;
	}

	/**
	 * Clears a half-finished select so the highlight shows again, then wakes the canvas thread.
	 */
	public final void resume() {
		this.confirming = false;
		this.canvas.resumeThread();
	}

	/**
	 * Queues the change for the next update instead of switching now. Input stays locked until
	 * applyStateChange finishes, so no further key reaches the old screen's handlers. Resuming the
	 * thread lets update run even if the screen had paused it.
	 */
	private void setNextState(final int newState) {
		this.canvas.setInputLocked(true);
		this.pendingState = newState;
		this.canvas.resumeThread();
	}

	/**
	 * Switches immediately on the calling thread, without locking input; the constructor uses it
	 * so the first screen exists before any update runs.
	 */
	private void requestState(final int newState) {
		this.pendingState = newState;
		this.applyStateChange();
	}

	/**
	 * Each array's order must match the cursor cases. mainItems 0 to 4 are the rows that
	 * handleMainMenuAction routes to the play flow, options, help, credits and exit confirmation.
	 * optionValues 0 opens the language list and 1 toggles sound.
	 */
	private void loadMenuLabels(final int language) {
		this.mainItems[0] = GameTexts.texts[language][20];
		this.mainItems[1] = GameTexts.texts[language][21];
		this.mainItems[2] = GameTexts.texts[language][26];
		this.mainItems[3] = GameTexts.texts[language][27];
		this.mainItems[4] = GameTexts.texts[language][22];
		this.playItems[0] = GameTexts.texts[language][33];
		this.playItems[1] = GameTexts.texts[language][32];
		this.optionValues[0] = GameTexts.texts[language][29];
		if (this.canvas.isSoundOn()) {
			// The sound label is built from text 23 plus text 24 when sound is on, or text 25 when
			// it is off.
			this.optionValues[1] = GameTexts.texts[language][23]
					+ GameTexts.texts[this.canvas.getLanguage()][24];
		} else {
			this.optionValues[1] = GameTexts.texts[language][23]
					+ GameTexts.texts[this.canvas.getLanguage()][25];
		}
	}

	/**
	 * Routes the action signal raised by press handlers; states 5 to 8 ignore it.
	 */
	private void handleMenuAction(final int keyCode) {
		switch (this.state) {
		case 0: {
			this.handleMainMenuKey(keyCode);
			break;
		}
		case 1: {
			this.handlePlayMenuKey(keyCode);
			break;
		}
		case 2: {
			this.handleOptionsKey(keyCode);
			break;
		}
		case 3: {
			this.handleScrollKey(keyCode);
			break;
		}
		case 4: {
			this.handleCreditsScrollKey(keyCode);
			break;
		}
		}
	}

	/**
	 * Routes the secondary signal raised by release handlers. In the three menus it completes the
	 * selection begun on press. In the language list it carries both navigation and selection.
	 */
	private void handleMenuSecondary(final int keyCode) {
		switch (this.state) {
		case 0: {
			this.confirmMainMenu();
			break;
		}
		case 1: {
			this.confirmPlayMenu();
			break;
		}
		case 2: {
			this.selectOption();
			break;
		}
		case 5: {
			this.handleLanguageListKey(keyCode);
			break;
		}
		}
	}

	/**
	 * The old state's image references are released, and the main and options cursors saved,
	 * before state changes. Only then does the new state's enter method add its own references and
	 * reload images. Every enter method and its matching release method name the same image
	 * indices, so the reference counts stay balanced; a new screen needs both.
	 */
	private void applyStateChange() {
		if (this.state == this.pendingState) {
			return;
		}
		// Keeps the canvas from running its screen while the images are swapped.
		this.canvas.setSuspended(true);
		switch (this.state) {
		case 0: {
			this.savedMainCursor = this.cursor;
			releaseMainImages();
			break;
		}
		case 1: {
			releaseBackground();
			break;
		}
		case 2: {
			this.savedOptionsCursor = this.cursor;
			this.releaseMenuAssets();
			break;
		}
		case 3: {
			releaseHelpImages();
			break;
		}
		case 4: {
			releaseCreditsImages();
			break;
		}
		case 5: {
			releaseLanguageListImages();
			break;
		}
		case 6: {
			releaseSoundQuestionImages();
			break;
		}
		case 7: {
			releaseExitConfirmImages();
			break;
		}
		case 8: {
			releaseNewGameConfirmImages();
			break;
		}
		}
		this.state = (byte) this.pendingState;
		switch (this.state) {
		case 0: {
			this.enterMainScreen();
			// Restored after enterMainScreen, so the main menu reopens on the row last left.
			this.cursor = this.savedMainCursor;
			break;
		}
		case 1: {
			this.enterPlayMenu();
			break;
		}
		case 2: {
			this.enterOptionsScreen();
			this.cursor = this.savedOptionsCursor;
			break;
		}
		case 3: {
			this.enterHelpScreen();
			break;
		}
		case 4: {
			this.enterCreditsScreen();
			break;
		}
		case 5: {
			this.enterLanguageList();
			break;
		}
		case 6: {
			this.enterSoundQuestion();
			break;
		}
		case 7: {
			this.enterExitConfirm();
			break;
		}
		case 8: {
			this.enterNewGameConfirm();
			break;
		}
		}
		// Cleared before input is unlocked, so a key's request made from then on is kept.
		this.pendingState = -2;
		// After a switch to -1, the canvas stays suspended and input stays locked, since the menus
		// are being left.
		if (this.state != -1) {
			this.canvas.setSuspended(false);
			this.canvas.setInputLocked(false);
		}
		this.canvas.requestRepaint();
		// Wakes a paused thread so the new screen gets its first update.
		if (!this.canvas.isRunning()) {
			this.canvas.resumeThread();
		}
	}

	/**
	 * A signal raised since update's own check is handed back to the canvas for the next call.
	 * With none pending, an unfinished select is dropped and the canvas thread is paused.
	 */
	private void updateMainMenu() {
		this.canvas.requestRepaint();
		if (this.canvas.consumeSecondary()) {
			this.canvas.signalSecondary();
		} else if (this.canvas.consumeAction()) {
			this.canvas.signalAction();
		} else {
			this.confirming = false;
			this.canvas.pauseThread();
		}
	}

	/**
	 * Image 19 holds two stacked banner variants: the top half is used for plain rows and the
	 * bottom half for the highlighted row. Rows are 25 pixels apart from y 148. Each banner is
	 * raised by a quarter of the image height to centre it on its row, and the text sits 2 pixels
	 * above. For example, row 2 has its text at 148 + 50 - 2 = 196.
	 */
	private void drawMainMenu(final Graphics g) {
		g.drawImage(ImageCache.images[13], 0, 0, 0);
		g.drawImage(ImageCache.images[22], 120, 24, 17);
		for (byte i = 0; i < this.mainItems.length; ++i) {
			if (i == this.cursor && !this.confirming) {
				ImageCache.drawImageClipped(g, ImageCache.images[19], 0,
						ImageCache.images[19].getHeight() / 2,
						ImageCache.images[19].getWidth(),
						ImageCache.images[19].getHeight() / 2,
						120 - ImageCache.images[19].getWidth() / 2,
						148 + i * 25
								- ImageCache.images[19].getHeight() / 4, 0);
			} else {
				ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0,
						ImageCache.images[19].getWidth(),
						ImageCache.images[19].getHeight() / 2,
						120 - ImageCache.images[19].getWidth() / 2,
						148 + i * 25
								- ImageCache.images[19].getHeight() / 4, 0);
			}
			BitmapText.drawText(g, this.mainItems[i], 120, 148 + i * 25
					- 2);
		}
		MessageBox.drawSoftTexts(g);
	}

	/**
	 * Key codes 53 and -7, or FIRE, begin a selection by setting confirming. Codes 50 and 56
	 * (digits 2 and 8), or UP and DOWN, move the cursor with wrap-around: UP from 0 gives (0 + 5 -
	 * 1) % 5 = 4, and DOWN from 4 gives 0. No move happens while confirming.
	 */
	private void handleMainMenuKey(final int keyCode) {
		int gameAction = 0;
		// getGameAction can throw IllegalArgumentException for an unknown code. The action then
		// stays 0, so only the raw codes can match.
		try {
			gameAction = this.canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}
		if (keyCode != -7 && keyCode != 53 && gameAction != 8 || this.confirming) {
			if (keyCode != 50 && gameAction != 1 || this.confirming) {
				if ((keyCode == 56 || gameAction == 6) && !this.confirming) {
					this.cursor = (byte) ((this.cursor + 1) % this.mainItems.length);
				}
			} else {
				this.cursor = (byte) ((this.cursor
						+ this.mainItems.length - 1) % this.mainItems.length);
			}
		} else {
			this.confirming = true;
		}
	}

	/**
	 * Starts the menu track when sound is on, then adds and loads images 13 and 22. confirming is
	 * cleared so the highlight shows on arrival.
	 */
	private void enterMainScreen() {
		if (this.canvas.isSoundOn()) {
			this.canvas.soundPlayer.play("/audio/ice_menu.mid", -1);
		}
		ImageCache.addImageRef(13);
		ImageCache.addImageRef(22);
		ImageCache.reloadImages();
		this.confirming = false;
		MessageBox.setSoftTexts("",
				GameTexts.texts[this.canvas.getLanguage()][12]);
	}

	private static void releaseMainImages() {
		ImageCache.releaseImageRef(13);
		ImageCache.releaseImageRef(22);
	}

	/**
	 * Acts on the row under the cursor. Every branch goes through setNextState, so the change
	 * happens on the next update.
	 */
	private void handleMainMenuAction() {
		switch (this.cursor) {
		case 0: {
			// The play menu inherits cursor, so this makes it open on its first row.
			this.cursor = 0;
			// If the canvas reports a failed load, a fresh 16-byte save is written (bytes 0 and 15
			// set to 0, bytes 1 to 14 set to -1) and play starts directly on screen id 3.
			// Otherwise a stored save whose first byte is 0 also skips the play menu, and any
			// other value opens it.
			if (this.canvas.isLoadFailed()) {
				this.canvas.setLoadFailed(false);
				final byte[] defaultSave = new byte[16];
				defaultSave[0] = 0;
				for (byte i = 1; i < 15; ++i) {
					defaultSave[i] = -1;
				}
				defaultSave[15] = 0;
				SaveStore.saveGame(defaultSave);
				this.canvas.setNextScreenId(3);
				this.setNextState(-1);
			} else if (SaveStore.loadGame()[0] == 0) {
				this.canvas.setNextScreenId(3);
				this.setNextState(-1);
			} else {
				this.setNextState(1);
			}
			break;
		}
		case 1: {
			if (this.canvas.isSoundOn()) {
				this.cursor = 1;
			}
			this.setNextState(2);
			break;
		}
		case 2: {
			this.setNextState(3);
			break;
		}
		case 3: {
			this.setNextState(4);
			break;
		}
		case 4: {
			this.setNextState(7);
			break;
		}
		}
	}

	/**
	 * Row 0 leaves the menus towards screen id 3; row 1 asks for confirmation before starting a
	 * new game.
	 */
	private void handlePlayMenuAction() {
		switch (this.cursor) {
		case 0: {
			this.canvas.setNextScreenId(3);
			this.setNextState(-1);
			break;
		}
		case 1: {
			this.setNextState(8);
			break;
		}
		}
	}

	/**
	 * Clears confirming before acting, so the next screen draws its highlight.
	 */
	private void confirmMainMenu() {
		this.confirming = false;
		this.handleMainMenuAction();
	}

	private void confirmPlayMenu() {
		this.confirming = false;
		this.handlePlayMenuAction();
	}

	// left soft key starts a new game unless a confirmation is pending
	private void handleNewGameConfirmKey(final int keyCode) {
		if (keyCode == -6) {
			if (!this.confirming) {
				SaveStore.resetGame();
				this.canvas.setNextScreenId(3);
				this.setNextState(-1);
			}
		} else if (keyCode == -7) {
			// Key -7 cancels back to the main menu, where the saved main cursor is restored.
			this.setNextState(0);
		}
	}

	/**
	 * Uses the same signal hand-back as updateMainMenu, but never pauses the thread, so the play
	 * menu keeps repainting on every tick.
	 */
	private void updatePlayMenu() {
		this.canvas.requestRepaint();
		if (this.canvas.consumeSecondary()) {
			this.canvas.signalSecondary();
		} else if (this.canvas.consumeAction()) {
			this.canvas.signalAction();
		} else {
			this.confirming = false;
		}
	}

	private void drawPlayMenu(final Graphics g) {
		g.drawImage(ImageCache.images[13], 0, 0, 0);
		for (byte i = 0; i < this.playItems.length; ++i) {
			drawBanner(g, i == this.cursor && !this.confirming,
					148 + i * 25
							- ImageCache.images[19].getHeight() / 4);
			BitmapText.drawText(g, this.playItems[i], 120, 148 + i
					* 25 - 2);
		}
		MessageBox.drawSoftTexts(g);
	}

	/**
	 * Uses the same keys as handleMainMenuKey over two rows, so UP or DOWN simply swaps between
	 * rows 0 and 1.
	 */
	private void handlePlayMenuKey(final int keyCode) {
		int gameAction = 0;
		try {
			gameAction = this.canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}
		if (keyCode != -7 && keyCode != 53 && gameAction != 8 || this.confirming) {
			if (keyCode != 50 && gameAction != 1) {
				if ((keyCode == 56 || gameAction == 6) && !this.confirming) {
					this.cursor = (byte) ((this.cursor + 1) % this.playItems.length);
				}
			} else if (!this.confirming) {
				this.cursor = (byte) ((this.cursor
						+ this.playItems.length - 1) % this.playItems.length);
			}
		} else {
			this.confirming = true;
		}
	}

	private void selectOption() {
		this.handleFocusConfirm();
	}

	/**
	 * Starts the cursor animation at 4 ticks and sets the frame time to 200, which paces the
	 * countdown in updateOptions.
	 */
	private void enterOptionsScreen() {
		ImageCache.addImageRef(13);
		ImageCache.addImageRef(32);
		ImageCache.reloadImages();
		this.animTimer = 4;
		MessageBox.setSoftTexts(
				GameTexts.texts[this.canvas.getLanguage()][10],
				GameTexts.texts[this.canvas.getLanguage()][12]);
		this.canvas.setFrameTime(200L);
	}

	private static void releaseNewGameConfirmImages() {
		ImageCache.releaseImageRef(13);
		ImageCache.releaseImageRef(21);
	}

	/**
	 * Acts only if a select press set confirming, so a release without a matching press does
	 * nothing. Row 1 flips sound and rebuilds its label the same way loadMenuLabels does. Nothing
	 * is saved until handleSaveKey.
	 */
	private void handleFocusConfirm() {
		if (this.confirming) {
			this.confirming = false;
			switch (this.cursor) {
			case 0: {
				this.setNextState(5);
				break;
			}
			case 1: {
				this.canvas.setSoundOn(!this.canvas.isSoundOn());
				if (this.canvas.isSoundOn()) {
					this.optionValues[1] = GameTexts.texts[this.canvas
							.getLanguage()][23]
							+ GameTexts.texts[this.canvas.getLanguage()][24];
				} else {
					this.optionValues[1] = GameTexts.texts[this.canvas
							.getLanguage()][23]
							+ GameTexts.texts[this.canvas.getLanguage()][25];
				}
				break;
			}
			}
		}
	}

	/**
	 * Unlike updateMainMenu, this never pauses the thread, so animTimer keeps counting down
	 * without key input.
	 */
	private void updateOptions() {
		this.canvas.requestRepaint();
		if (this.animTimer > 0) {
			--this.animTimer;
		}
		if (this.canvas.consumeSecondary()) {
			this.canvas.signalSecondary();
		} else if (this.canvas.consumeAction()) {
			this.canvas.signalAction();
		}
	}

	// alternates between the two 33px frames of the cursor sprite
	private void drawCursorAt(final Graphics g, final int x, final int y) {
		// Example: after a key sets animTimer to 4, successive ticks give 4, 3, 2, 1, 0 and draw
		// the first, second, first, second and first frame. At 0 the sprite stays on the first
		// frame.
		if (this.animTimer % 2 == 0) {
			ImageCache.drawImageClipped(g, ImageCache.images[32],
					0, 0, 33, ImageCache.images[32].getHeight(), x,
					y, 0);
		} else {
			ImageCache.drawImageClipped(g, ImageCache.images[32],
					33, 0, 33, ImageCache.images[32].getHeight(), x,
					y, 0);
		}
	}

	/**
	 * Draws a banner six space-widths wide, centred on x 120, from three parts of image 19. The
	 * left half forms the left cap, a space-wide strip from its middle is repeated six times, and
	 * the right half forms the right cap. With spaceWidth 10 and an image width of 40, the strips
	 * cover x 90 to 150, the left cap starts at 70 and the right cap at 150.
	 */
	private static void drawBanner(final Graphics g,
			final boolean highlighted, final int centerY) {
		if (highlighted) {
			ImageCache.drawImageClipped(g, ImageCache.images[19], 0,
					ImageCache.images[19].getHeight() / 2,
					ImageCache.images[19].getWidth() / 2 + 1,
					ImageCache.images[19].getHeight() / 2, 120
							- BitmapText.spaceWidth() * 6 / 2
							- ImageCache.images[19].getWidth() / 2,
					centerY, 0);
			ImageCache.drawImageClipped(g, ImageCache.images[19],
					ImageCache.images[19].getWidth() / 2,
					ImageCache.images[19].getHeight() / 2,
					ImageCache.images[19].getWidth() / 2,
					ImageCache.images[19].getHeight() / 2,
					BitmapText.spaceWidth() * 6 / 2 + 120, centerY, 0);
			for (int i = 0; i < 6; ++i) {
				ImageCache.drawImageClipped(g, ImageCache.images[19],
						ImageCache.images[19].getWidth() / 2
								- BitmapText.spaceWidth() / 2,
						ImageCache.images[19].getHeight() / 2,
						BitmapText.spaceWidth(),
						ImageCache.images[19].getHeight() / 2,
						120 - BitmapText.spaceWidth() * 6 / 2
								+ BitmapText.spaceWidth() * i, centerY,
						0);
			}
		} else {
			ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0,
					ImageCache.images[19].getWidth() / 2,
					ImageCache.images[19].getHeight() / 2, 120
							- BitmapText.spaceWidth() * 6 / 2
							- ImageCache.images[19].getWidth() / 2,
					centerY, 0);
			ImageCache.drawImageClipped(g, ImageCache.images[19],
					ImageCache.images[19].getWidth() / 2, 0,
					ImageCache.images[19].getWidth() / 2,
					ImageCache.images[19].getHeight() / 2,
					BitmapText.spaceWidth() * 6 / 2 + 120, centerY, 0);
			for (int i = 0; i < 6; ++i) {
				ImageCache.drawImageClipped(g, ImageCache.images[19],
						ImageCache.images[19].getWidth() / 2
								- BitmapText.spaceWidth() / 2, 0,
						BitmapText.spaceWidth(),
						ImageCache.images[19].getHeight() / 2,
						120 - BitmapText.spaceWidth() * 6 / 2
								+ BitmapText.spaceWidth() * i, centerY,
						0);
			}
		}
	}

	/**
	 * The same setup as options, with the cursor sprite animation paced by frame time 200.
	 */
	private void enterLanguageList() {
		ImageCache.addImageRef(13);
		ImageCache.addImageRef(32);
		ImageCache.reloadImages();
		this.animTimer = 4;
		// The list cursor starts on the current language.
		this.languageIndex = this.canvas.getLanguage();
		MessageBox.setSoftTexts(
				GameTexts.texts[this.canvas.getLanguage()][10],
				GameTexts.texts[this.canvas.getLanguage()][12]);
		this.canvas.setFrameTime(200L);
	}

	/**
	 * The screen is static, so the thread is paused when no signal is pending.
	 */
	private void updateExitConfirm() {
		this.canvas.requestRepaint();
		if (this.canvas.consumeSecondary()) {
			this.canvas.signalSecondary();
		} else if (this.canvas.consumeAction()) {
			this.canvas.signalAction();
		} else {
			this.canvas.pauseThread();
		}
	}

	/**
	 * Runs on release, via the secondary signal. Up and down wrap languageIndex and show the soft
	 * texts in the highlighted language; with 3 languages, UP from 0 gives 2. Select makes it the
	 * game language, reloads the labels, saves the settings and returns to options.
	 */
	private void handleLanguageListKey(final int keyCode) {
		int gameAction = 0;
		try {
			gameAction = this.canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}
		if (keyCode != -7 && keyCode != 53 && gameAction != 8) {
			if (keyCode != 50 && gameAction != 1) {
				if (keyCode == 56 || gameAction == 6) {
					if (this.languageIndex + 1 == GameTexts.languageCount) {
						this.languageIndex = 0;
					} else {
						++this.languageIndex;
					}
					MessageBox.setSoftTexts(
							GameTexts.texts[this.languageIndex][10],
							GameTexts.texts[this.languageIndex][12]);
				}
			} else {
				if (this.languageIndex - 1 == -1) {
					this.languageIndex = GameTexts.languageCount - 1;
				} else {
					--this.languageIndex;
				}
				MessageBox.setSoftTexts(
						GameTexts.texts[this.languageIndex][10],
						GameTexts.texts[this.languageIndex][12]);
			}
		} else {
			this.canvas.setLanguage(this.languageIndex);
			this.loadMenuLabels(this.languageIndex);
			this.confirming = false;
			// Two-byte settings record: byte 0 is 1 for sound on or 0 for off, and byte 1 is the
			// language index. handleSaveKey and handleSettingsKey write the same layout.
			final byte[] buffer = new byte[2];
			if (this.canvas.isSoundOn()) {
				buffer[0] = 1;
			} else {
				buffer[0] = 0;
			}
			buffer[1] = this.canvas.getLanguage();
			SaveStore.saveState(buffer);
			this.setNextState(2);
		}
	}

	/**
	 * Rows are 25 apart, starting from a top that centres the list: (320 - (n - 2) * 25 - n * h /
	 * 4) / 2, where n is the number of languages and h is the height of image 19. For n = 4 and h
	 * = 40 that gives (320 - 50 - 40) / 2 = 115, so banners sit at 115, 140, 165 and 190 and the
	 * first label at 115 + 10 - 2 = 123.
	 */
	private void drawLanguageList(final Graphics g) {
		g.drawImage(ImageCache.images[13], 0, 0, 0);
		for (byte i = 0; i < GameTexts.languageNames.length; ++i) {
			if (i == this.languageIndex && !this.confirming) {
				ImageCache.drawImageClipped(g, ImageCache.images[19], 0,
						ImageCache.images[19].getHeight() / 2,
						ImageCache.images[19].getWidth(),
						ImageCache.images[19].getHeight() / 2,
						120 - ImageCache.images[19].getWidth() / 2, (320
								- (GameTexts.languageNames.length - 2)
								* 25
								- GameTexts.languageNames.length
								* ImageCache.images[19]
								.getHeight()
								/ 4)
								/ 2 + i * 25, 0);
			} else {
				ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0,
						ImageCache.images[19].getWidth(),
						ImageCache.images[19].getHeight() / 2,
						120 - ImageCache.images[19].getWidth() / 2, (320
								- (GameTexts.languageNames.length - 2)
								* 25
								- GameTexts.languageNames.length
								* ImageCache.images[19]
								.getHeight()
								/ 4)
								/ 2 + i * 25, 0);
			}
			// The highlighted row gets an animated cursor on each side. 33 is the sprite frame
			// width, so each sprite stays 5 pixels clear of the banner.
			if (i == this.languageIndex) {
				this.drawCursorAt(
						g,
						120 - ImageCache.images[19].getWidth() / 2
								- 33 - 5, (320
								- (GameTexts.languageNames.length - 2)
								* 25
								- GameTexts.languageNames.length
								* ImageCache.images[19]
								.getHeight()
								/ 4)
								/ 2 + i * 25
								- ImageCache.images[32]
										.getHeight()
								/ 2 + 4);
				this.drawCursorAt(
						g,
						ImageCache.images[19].getWidth() / 2 + 120 + 5,
						(320 - (GameTexts.languageNames.length - 2)
								* 25 - GameTexts.languageNames.length
								* ImageCache.images[19].getHeight() / 4)
								/ 2 + i * 25
								- ImageCache.images[32].getHeight() / 2
								+ 4);
			}
			BitmapText.drawText(
					g,
					GameTexts.languageNames[i],
					120,
					(320 - (GameTexts.languageNames.length - 2) * 25 - GameTexts.languageNames.length
							* ImageCache.images[19].getHeight() / 4) / 2
							+ ImageCache.images[19].getHeight() / 4 + i
							* 25 - 2);
		}
		MessageBox.drawSoftTexts(g);
	}

	private static void releaseLanguageListImages() {
		ImageCache.releaseImageRef(13);
		ImageCache.releaseImageRef(32);
	}

	private void enterPlayMenu() {
		ImageCache.addImageRef(13);
		ImageCache.reloadImages();
		MessageBox.setSoftTexts(
				GameTexts.texts[this.canvas.getLanguage()][10],
				GameTexts.texts[this.canvas.getLanguage()][12]);
	}

	/**
	 * Draws three text lines centred on y 160, one glyph height apart. The toggleMirror calls come
	 * in a pair around the text.
	 */
	private void drawNewGameConfirm(final Graphics g) {
		g.drawImage(ImageCache.images[13], 0, 0, 0);
		MessageBox.drawCenterText(g, null);
		BitmapText.toggleMirror();
		BitmapText.drawText(g,
				GameTexts.texts[this.canvas.getLanguage()][34], 120,
				160 - BitmapText.getGlyphHeight());
		BitmapText.drawText(g,
				GameTexts.texts[this.canvas.getLanguage()][35], 120, 160);
		BitmapText.drawText(g,
				GameTexts.texts[this.canvas.getLanguage()][36], 120,
				160 + BitmapText.getGlyphHeight());
		BitmapText.toggleMirror();
		MessageBox.drawSoftTexts(g);
	}

	/**
	 * Pauses the thread when no signal is pending, like updateExitConfirm.
	 */
	private void updateNewGameConfirm() {
		this.canvas.requestRepaint();
		if (this.canvas.consumeSecondary()) {
			this.canvas.signalSecondary();
		} else if (this.canvas.consumeAction()) {
			this.canvas.signalAction();
		} else {
			this.canvas.pauseThread();
		}
	}

	/**
	 * Any select or up/down key raises the action signal; handlePlayMenuKey then decides what it
	 * does.
	 */
	private void handleDialogKey(final int keyCode) {
		int gameAction = 0;
		try {
			gameAction = this.canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}
		if (keyCode == -7 || keyCode == 53 || gameAction == 8 || keyCode == 50
				|| gameAction == 1 || keyCode == 56 || gameAction == 6) {
			this.canvas.signalAction();
		}
	}

	/**
	 * The options counterpart of handleDialogKey; handleOptionsKey interprets the key.
	 */
	private void handleValueMenuKey(final int keyCode) {
		int gameAction = 0;
		try {
			gameAction = this.canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}
		if (keyCode == -7 || keyCode == 53 || gameAction == 8 || keyCode == 50
				|| gameAction == 1 || keyCode == 56 || gameAction == 6) {
			this.canvas.signalAction();
		}
	}

	/**
	 * Same images and soft texts as the exit and new-game confirmations; handleSettingsKey reads
	 * the answer on release.
	 */
	private void enterSoundQuestion() {
		ImageCache.addImageRef(13);
		ImageCache.addImageRef(21);
		ImageCache.reloadImages();
		MessageBox.setSoftTexts(
				GameTexts.texts[this.canvas.getLanguage()][7],
				GameTexts.texts[this.canvas.getLanguage()][8]);
	}

	/**
	 * Never pauses, so this screen repaints on every tick until answered.
	 */
	private void updateSoundQuestion() {
		this.canvas.requestRepaint();
		if (this.canvas.consumeSecondary()) {
			this.canvas.signalSecondary();
		} else if (this.canvas.consumeAction()) {
			this.canvas.signalAction();
		}
	}

	/**
	 * The title reuses text 22, which is also the main menu's exit label.
	 */
	private void drawExitConfirm(final Graphics g) {
		g.drawImage(ImageCache.images[13], 0, 0, 0);
		MessageBox.drawCenterText(g,
				GameTexts.texts[this.canvas.getLanguage()][22]);
		BitmapText.toggleMirror();
		BitmapText.drawText(g,
				GameTexts.texts[this.canvas.getLanguage()][1], 120, 160);
		BitmapText.toggleMirror();
		MessageBox.drawSoftTexts(g);
	}

	/**
	 * Only 50 or UP and 56 or DOWN matter on help. They raise the action signal, which
	 * handleScrollKey turns into a page move.
	 */
	private void handleRulesPress(final int keyCode) {
		int gameAction = 0;
		try {
			gameAction = this.canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}
		if (keyCode == 50 || keyCode == 56 || gameAction == 1 || gameAction == 6) {
			this.canvas.signalAction();
		}
	}

	private void enterExitConfirm() {
		ImageCache.addImageRef(13);
		ImageCache.addImageRef(21);
		ImageCache.reloadImages();
		MessageBox.setSoftTexts(
				GameTexts.texts[this.canvas.getLanguage()][7],
				GameTexts.texts[this.canvas.getLanguage()][8]);
	}

	private void enterNewGameConfirm() {
		ImageCache.addImageRef(13);
		ImageCache.addImageRef(21);
		ImageCache.reloadImages();
		MessageBox.setSoftTexts(
				GameTexts.texts[this.canvas.getLanguage()][7],
				GameTexts.texts[this.canvas.getLanguage()][8]);
	}

	private void updateLanguageList() {
		this.canvas.requestRepaint();
		if (this.animTimer > 0) {
			--this.animTimer;
		}
		if (this.canvas.consumeSecondary()) {
			this.canvas.signalSecondary();
		} else if (this.canvas.consumeAction()) {
			this.canvas.signalAction();
		}
	}

	/**
	 * The text is placed at 160 - h / 3 + h / 2 - glyph / 2, where h is the height of image 21.
	 * With h = 60 and a glyph height of 12, that is 160 - 20 + 30 - 6 = 164.
	 */
	private void drawSoundQuestion(final Graphics g) {
		g.drawImage(ImageCache.images[13], 0, 0, 0);
		MessageBox.drawCenterText(g, null);
		BitmapText
				.drawText(
						g,
						GameTexts.texts[this.canvas.getLanguage()][0],
						120,
						160
								- ImageCache.images[21].getHeight() / 3
								+ ImageCache.images[21].getHeight() / 2
								- BitmapText.getGlyphHeight() / 2);
		MessageBox.drawSoftTexts(g);
	}

	private static void releaseExitConfirmImages() {
		ImageCache.releaseImageRef(13);
		ImageCache.releaseImageRef(21);
	}

	/**
	 * On the play menu, -6 goes back to the main menu. Select keys raise the secondary signal,
	 * which confirmPlayMenu turns into the choice.
	 */
	private void handleKeyCancel(final int key) {
		int gameAction = 0;
		try {
			gameAction = this.canvas.getGameAction(key);
		} catch (IllegalArgumentException ex) {
		}
		if (key == -6) {
			this.cursor = 0;
			this.setNextState(0);
		} else if (key == -7 || key == 53 || gameAction == 8) {
			this.canvas.signalSecondary();
		}
	}

	/**
	 * -6 confirms the exit: next screen id -1 and state -1 leave the menus. Select keys go back to
	 * the main menu.
	 */
	private void handleExitKey(final int keyCode) {
		int gameAction = 0;
		try {
			gameAction = this.canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}
		if (keyCode == -6) {
			this.canvas.setNextScreenId(-1);
			this.setNextState(-1);
		} else if (keyCode == -7 || keyCode == 53 || gameAction == 8) {
			this.cursor = 0;
			this.setNextState(0);
		}
	}

	private void handleKeyEscape(final int key) {
		if (key == -6) {
			this.setNextState(0);
		}
	}

	/**
	 * Shared layout for help and credits: the title from this.title, then one page of scrollLines.
	 */
	private void drawTextScreen(final Graphics g) {
		g.drawImage(ImageCache.images[13], 0, 0, 0);
		BitmapText.setMirrorOffset(false);
		BitmapText.setAlignment(3, 3);
		MessageBox.drawCenterText(g, this.title);
		BitmapText.setAlignment(3, 3);
		this.drawScrollText(g);
		MessageBox.drawSoftTexts(g);
	}

	/**
	 * Follows the same row scheme as drawMainMenu, but rows start at LayoutConstants.buttonY and
	 * the highlighted row gets cursor sprites on both sides.
	 */
	private void drawOptionsMenu(final Graphics g) {
		g.drawImage(ImageCache.images[13], 0, 0, 0);
		for (byte i = 0; i < this.optionValues.length; ++i) {
			if (i == this.cursor && !this.confirming) {
				ImageCache.drawImageClipped(
						g,
						ImageCache.images[19],
						0,
						ImageCache.images[19].getHeight() / 2,
						ImageCache.images[19].getWidth(),
						ImageCache.images[19].getHeight() / 2,
						120 - ImageCache.images[19].getWidth() / 2,
						LayoutConstants.buttonY + i * 25 - ImageCache.images[19].getHeight()
								/ 4, 0);
			} else {
				ImageCache.drawImageClipped(
						g,
						ImageCache.images[19],
						0,
						0,
						ImageCache.images[19].getWidth(),
						ImageCache.images[19].getHeight() / 2,
						120 - ImageCache.images[19].getWidth() / 2,
						LayoutConstants.buttonY + i * 25 - ImageCache.images[19].getHeight()
								/ 4, 0);
			}
			if (i == this.cursor) {
				this.drawCursorAt(g,
						120 - ImageCache.images[19].getWidth() / 2
								- 33 - 5,
						LayoutConstants.buttonY + i * 25
								- ImageCache.images[19].getHeight() / 4
								- ImageCache.images[32].getHeight() / 2
								+ 4);
				this.drawCursorAt(g, ImageCache.images[19].getWidth() / 2
						+ 120 + 5, LayoutConstants.buttonY + i * 25
						- ImageCache.images[19].getHeight() / 4
						- ImageCache.images[32].getHeight() / 2
						+ 4);
			}
			BitmapText.drawText(g, this.optionValues[i], 120, LayoutConstants.buttonY + i
					* 25 - 2);
		}
		MessageBox.drawSoftTexts(g);
	}

	private void handleCreditsPress(final int key) {
		int gameAction = 0;
		try {
			gameAction = this.canvas.getGameAction(key);
		} catch (IllegalArgumentException ex) {
		}
		if (key == 50 || key == 56 || gameAction == 1 || gameAction == 6) {
			this.canvas.signalAction();
		}
	}

	private static void releaseBackground() {
		ImageCache.releaseImageRef(13);
	}

	/**
	 * Opens on the first page with the arrows shown, taking title text 31 and the credits lines
	 * for the current language. The frame time of 200 paces the arrow blinking done by
	 * toggleArrows.
	 */
	private void enterCreditsScreen() {
		ImageCache.addImageRef(13);
		ImageCache.addImageRef(21);
		ImageCache.addImageRef(20);
		ImageCache.reloadImages();
		this.scrollOffset = 0;
		this.arrowsVisible = true;
		this.title = GameTexts.texts[this.canvas.getLanguage()][31];
		this.scrollLines = GameTexts.credits[this.canvas.getLanguage()];
		MessageBox.setSoftTexts(
				GameTexts.texts[this.canvas.getLanguage()][10], "");
		this.canvas.setFrameTime(200L);
	}

	/**
	 * -6 writes the two-byte settings record and returns to the main menu with cursor 0. Select
	 * keys raise the secondary signal, which selectOption handles.
	 */
	private void handleSaveKey(final int keyCode) {
		int gameAction = 0;
		try {
			gameAction = this.canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}
		if (keyCode == -6) {
			final byte[] buffer = new byte[2];
			if (this.canvas.isSoundOn()) {
				buffer[0] = 1;
			} else {
				buffer[0] = 0;
			}
			buffer[1] = this.canvas.getLanguage();
			SaveStore.saveState(buffer);
			this.cursor = 0;
			this.setNextState(0);
		} else if (keyCode == -7 || keyCode == 53 || gameAction == 8) {
			this.canvas.signalSecondary();
		}
	}

	/**
	 * Only -7 (sound off) and -6 (sound on) do anything; other keys return before anything is
	 * saved. Either choice is saved and leads to options.
	 */
	private void handleSettingsKey(final int keyCode) {
		switch (keyCode) {
		case -7: {
			this.canvas.setSoundOn(false);
			break;
		}
		case -6: {
			this.canvas.setSoundOn(true);
			break;
		}
		default: {
			return;
		}
		}
		final byte[] buffer = new byte[2];
		if (this.canvas.isSoundOn()) {
			buffer[0] = 1;
		} else {
			buffer[0] = 0;
		}
		buffer[1] = this.canvas.getLanguage();
		SaveStore.saveState(buffer);
		this.setNextState(2);
	}

	/**
	 * -6 returns to options without applying languageIndex. Navigation and select keys are
	 * forwarded as the secondary signal to handleLanguageListKey.
	 */
	private void handleKeyOptions(final int keyCode) {
		int gameAction = 0;
		try {
			gameAction = this.canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}
		if (keyCode == -6) {
			this.setNextState(2);
		} else if (keyCode == -7 || keyCode == 53 || gameAction == 8 || keyCode == 50 || gameAction == 1 || keyCode == 56 || gameAction == 6) {
			this.canvas.signalSecondary();
		}
	}

	private static void releaseHelpImages() {
		ImageCache.releaseImageRef(13);
		ImageCache.releaseImageRef(21);
		ImageCache.releaseImageRef(20);
	}

	private void drawCreditsScreen(final Graphics g) {
		g.drawImage(ImageCache.images[13], 0, 0, 0);
		BitmapText.setMirrorOffset(false);
		BitmapText.setAlignment(3, 3);
		MessageBox.drawCenterText(g, this.title);
		BitmapText.setAlignment(3, 3);
		this.drawScrollText(g);
		MessageBox.drawSoftTexts(g);
	}

	/**
	 * Unlike the main menu, animTimer is reset to 4 on every recognised key, even while
	 * confirming, so the cursor sprite animates after each press.
	 */
	private void handleOptionsKey(final int keyCode) {
		int gameAction = 0;
		try {
			gameAction = this.canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}
		if (keyCode != -7 && keyCode != 53 && gameAction != 8) {
			if (keyCode != 50 && gameAction != 1) {
				if (keyCode == 56 || gameAction == 6) {
					if (!this.confirming) {
						this.cursor = (byte) ((this.cursor + 1) % this.optionValues.length);
					}
					this.animTimer = 4;
				}
			} else {
				if (!this.confirming) {
					this.cursor = (byte) ((this.cursor
							+ this.optionValues.length - 1) % this.optionValues.length);
				}
				this.animTimer = 4;
			}
		} else {
			this.confirming = true;
			this.animTimer = 4;
		}
	}

	private void handleCreditsScrollKey(final int keyCode) {
		int gameAction = 0;
		try {
			gameAction = this.canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}
		if (keyCode != 50 && gameAction != 1) {
			this.scrollDirection = 1;
		} else {
			this.scrollDirection = -1;
		}
		if (this.scrollDirection == -1 && this.scrollOffset > 0) {
			this.scrollOffset -= LINES_PER_PAGE;
		}
		if (this.scrollDirection == 1
				&& this.scrollOffset < this.scrollLines.length - LINES_PER_PAGE) {
			this.scrollOffset += LINES_PER_PAGE;
		}
	}

	/**
	 * The second quarter of image 20 is drawn above the text while earlier lines exist, and the
	 * first quarter below while later lines exist. Both disappear on ticks when arrowsVisible is
	 * false. Up to LINES_PER_PAGE lines are drawn, glyph height + 2 apart.
	 */
	private void drawScrollText(final Graphics g) {
		if (this.arrowsVisible) {
			if (this.scrollOffset != 0) {
				ImageCache.drawImageClipped(g, ImageCache.images[20],
						ImageCache.images[20].getWidth() / 4 * 1, 0,
						ImageCache.images[20].getWidth() / 4,
						ImageCache.images[20].getHeight(), 120
								- ImageCache.images[20].getWidth() / 8,
						LayoutConstants.titleY
								- ImageCache.images[20].getHeight()
								- 4 - 4, 0);
			}
			if (this.scrollOffset < this.scrollLines.length - LINES_PER_PAGE) {
				ImageCache.drawImageClipped(g, ImageCache.images[20],
						ImageCache.images[20].getWidth() / 4 * 0, 0,
						ImageCache.images[20].getWidth() / 4,
						ImageCache.images[20].getHeight(), 120
								- ImageCache.images[20].getWidth() / 8,
						LayoutConstants.titleY + 5 * (BitmapText.getGlyphHeight() - 3)
								+ 15, 0);
			}
		}
		// Mirror offset is on only for the scroll lines and switched off afterwards, so the title
		// and soft texts drawn around it are unaffected.
		BitmapText.setMirrorOffset(true);
		for (int i = this.scrollOffset; i < this.scrollLines.length && i < this.scrollOffset + LINES_PER_PAGE; ++i) {
			BitmapText.drawText(g, this.scrollLines[i], 120, LayoutConstants.titleY
					+ (i - this.scrollOffset)
					* (BitmapText.getGlyphHeight() + 5 - 3));
		}
		BitmapText.setMirrorOffset(false);
	}

	/**
	 * Called once per update in state 4; toggleRulesArrows does the same for state 3.
	 */
	private void toggleArrows() {
		this.arrowsVisible = !this.arrowsVisible;
		this.canvas.requestRepaint();
	}

	private void toggleRulesArrows() {
		this.arrowsVisible = !this.arrowsVisible;
		this.canvas.requestRepaint();
	}

	private static void releaseCreditsImages() {
		ImageCache.releaseImageRef(13);
		ImageCache.releaseImageRef(21);
		ImageCache.releaseImageRef(20);
	}

	/**
	 * The help counterpart of enterCreditsScreen, using title text 30 and the help lines.
	 */
	private void enterHelpScreen() {
		ImageCache.addImageRef(13);
		ImageCache.addImageRef(21);
		ImageCache.addImageRef(20);
		ImageCache.reloadImages();
		this.scrollOffset = 0;
		this.arrowsVisible = true;
		this.title = GameTexts.texts[this.canvas.getLanguage()][30];
		this.scrollLines = GameTexts.help[this.canvas.getLanguage()];
		MessageBox.setSoftTexts(
				GameTexts.texts[this.canvas.getLanguage()][10], "");
		this.canvas.setFrameTime(200L);
	}

	private static void releaseSoundQuestionImages() {
		ImageCache.releaseImageRef(13);
		ImageCache.releaseImageRef(21);
	}

	private void handleKeyHome(final int keyCode) {
		if (keyCode == -6) {
			this.setNextState(0);
		}
	}

	/**
	 * Press handling for the language list: it starts a selection by setting confirming and
	 * restarts the cursor animation. The actual move or choice happens on release, through
	 * handleLanguageListKey.
	 */
	private void handleAnyKeyReset(final int key) {
		int gameAction = 0;
		try {
			gameAction = this.canvas.getGameAction(key);
		} catch (IllegalArgumentException ex) {
		}
		if ((key == 53 || key == 8) && !this.confirming) {
			this.animTimer = 4;
			this.confirming = true;
		}
		if (key == 50 || gameAction == 1) {
			this.animTimer = 4;
		}
		if (key == 56 || gameAction == 6) {
			this.animTimer = 4;
		}
	}

	/**
	 * The same paging as handleCreditsScrollKey, applied to the help text.
	 */
	private void handleScrollKey(final int key) {
		int gameAction = 0;
		try {
			gameAction = this.canvas.getGameAction(key);
		} catch (IllegalArgumentException ex) {
		}
		if (key != 50 && gameAction != 1) {
			this.scrollDirection = 1;
		} else {
			this.scrollDirection = -1;
		}
		if (this.scrollDirection == -1 && this.scrollOffset > 0) {
			this.scrollOffset -= LINES_PER_PAGE;
		}
		if (this.scrollDirection == 1
				&& this.scrollOffset < this.scrollLines.length - LINES_PER_PAGE) {
			this.scrollOffset += LINES_PER_PAGE;
		}
	}

	/**
	 * Called when options is left: it starts the menu track when sound is on, then drops images 13
	 * and 32.
	 */
	private void releaseMenuAssets() {
		if (this.canvas.isSoundOn()) {
			this.canvas.soundPlayer.play("/audio/ice_menu.mid", -1);
		}
		ImageCache.releaseImageRef(13);
		ImageCache.releaseImageRef(32);
	}

	/**
	 * -6 is ignored here; enterMainScreen sets this screen's first soft text to an empty string.
	 */
	private void handleMainMenuPress(final int keyCode) {
		if (keyCode != -6) {
			int gameAction = 0;
			try {
				gameAction = this.canvas.getGameAction(keyCode);
			} catch (IllegalArgumentException ex) {
			}
			if (keyCode == -7 || keyCode == 53 || gameAction == 8 || keyCode == 50
					|| gameAction == 1 || keyCode == 56 || gameAction == 6) {
				this.canvas.signalAction();
			}
		}
	}

	/**
	 * Releasing a select key finishes the choice begun on press, through the secondary signal and
	 * confirmMainMenu.
	 */
	private void handleMainMenuRelease(final int keyCode) {
		if (keyCode != -6) {
			int gameAction = 0;
			try {
				gameAction = this.canvas.getGameAction(keyCode);
			} catch (IllegalArgumentException ex) {
			}
			if (keyCode == -7 || keyCode == 53 || gameAction == 8) {
				this.canvas.signalSecondary();
			}
		}
	}
}
