/*
 * Runs the pre-game screens as a small state machine held in the byte state: splash (1), title
 * menu (0), intro (2), language list (3), frame animation (4), credits scroll (5) and finished
 * (-1). The owning canvas drives it through tick, paint and keyPressed, each of which switches on
 * state to the matching advance, draw or handle method. Every change goes through setState, which
 * releases the old state's image references before taking the new state's, so ImageCache reference
 * counts stay paired. The splash leads to the title menu, or to the language list first when the
 * canvas reports a failed load; the menu leads to the intro, the intro and the frame animation to
 * the credits, and the credits to -1, after which tick returns false and asks the canvas for
 * screen 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameStateScreen
{

    /**
     * Swaps screens in two passes: the first switch releases what the old state holds, the second
     * acquires what the new one needs. Input is locked and the canvas suspended during the swap,
     * and both are undone only if the new state is not -1, so after dispose the canvas stays
     * suspended. Asking for the current state does nothing, and -1 has no release or enter case,
     * which is why the constructor can start from -1.
     */
    private void setState(byte newState)
    {
        if (state != newState)
        {
            canvas.setInputLocked(true);
            canvas.setSuspended(true);
            switch (state)
            {
            case 2: // '\002'
                releaseIntro();
                break;

            case 4: // '\004'
                releaseFrames();
                break;

            case 0: // '\0'
                releaseTitle();
                break;

            case 1: // '\001'
                releaseSplash();
                break;

            case 5: // '\005'
                releaseCredits();
                break;

            case 3: // '\003'
                releaseLanguageList();
                break;
            }
            state = newState;
            switch (state)
            {
            case 2: // '\002'
                enterIntro();
                break;

            case 4: // '\004'
                enterFrames();
                break;

            case 0: // '\0'
                enterTitle();
                break;

            case 1: // '\001'
                enterSplash();
                break;

            case 5: // '\005'
                enterCredits();
                break;

            case 3: // '\003'
                enterLanguageList();
                break;
            }
            if (state != -1)
            {
                canvas.setInputLocked(false);
                canvas.setSuspended(false);
            }
            // A hidden canvas is neither repainted nor restarted; otherwise the new state is drawn
            // at once and the canvas thread resumed if it had stopped.
            if (!canvas.isHidden())
            {
                canvas.requestRepaint();
                if (!canvas.isRunning())
                {
                    canvas.resumeThread();
                }
            }
        }
    }

    /**
     * The menu only redraws on each tick; its transitions all come from handleMenuKey.
     */
    private void pollMenu()
    {
        canvas.requestRepaint();
    }

    /**
     * Flips showHint on every tick, so drawHint shows the prompt text on alternate ticks, a blink
     * with a period of two ticks.
     */
    private void toggleHint()
    {
        if (!hintSeen)
        {
            hintSeen = true;
        }
        showHint = !showHint;
        canvas.requestRepaint();
    }

    /**
     * Redraws only; language changes happen in handleLanguageKey.
     */
    private void pollLanguageList()
    {
        canvas.requestRepaint();
    }

    /**
     * Frames 0 and 1 play once. While looping is set, frames 2 to 7 loop, and a fire press
     * (skipRequested) ends the loop at the next wrap. After that the counter runs past 26 and
     * credits start.
     */
    private void advanceFrames()
    {
        canvas.requestRepaint();
        frameCounter++;
        if (looping)
        {
            if (frameCounter > 7)
            {
                if (skipRequested)
                {
                    skipRequested = false;
                    looping = false;
                }
                // loop back to the third frame
                frameCounter = 2;
                canvas.markShown();
            }
        }
        else
        if (frameCounter == 2)
        {
            looping = true;
        }
        else
        if (frameCounter > 26)
        {
            // After a skip the counter resumes at 3, so 27 is reached 25 ticks after the loop
            // ends; enterCredits then resets frameCounter for the scroll.
            setState((byte)5);
        }
    }

    private void advanceSplash()
    {
        // Progress is set before the increment, so the bar reads 0, 6, ..., 156 across the 27
        // ticks with splashFrame 0 to 26, and the tick that lifts it to 27 leaves the splash.
        // splashFrame is never reset, so the splash runs once per instance.
        ProgressBar.setProgress(splashFrame * 6);
        canvas.requestRepaint();
        splashFrame++;
        if (splashFrame > 26)
        {
            // A failed load sends the player to the language list before the title; otherwise
            // straight to the title menu.
            if (canvas.isLoadFailed())
            {
                setState((byte)3);
            }
            else
            {
                setState((byte)0);
            }
        }
    }

    /**
     * Moves the credits image in phases keyed on frameCounter, which enterCredits sets to 0: ticks
     * 1 to 9 slide it down by scrollSpeed, ticks 10 and 11 pull it back by half, tick 12 holds,
     * ticks 13 to 15 settle it down capped at y 24, and tick 16 ends the screen. For a 96-pixel
     * image: start -96, speed 13, y 21 after tick 9, 9 after tick 11, then 17, 25 clamped to 24,
     * and 24.
     */
    private void advanceScroll()
    {
        canvas.requestRepaint();
        frameCounter++;
        if (frameCounter < 10)
        {
            scrollY += scrollSpeed;
        }
        else
        if (frameCounter < 12)
        {
            scrollY -= scrollSpeed / 2;
        }
        else
        if (frameCounter > 15)
        {
            setState((byte)-1);
        }
        else
        if (frameCounter > 12)
        {
            scrollY += scrollSpeed / 2 + scrollSpeed / 5;
            if (scrollY > 24)
            {
                scrollY = 24;
            }
        }
    }

    /**
     * Only key codes -7 and -6 act: -7 turns sound off and -6 turns it on, then the settings are
     * saved and the intro starts. Any other key returns before anything is saved.
     */
    private void handleMenuKey(int keyCode)
    {
        switch (keyCode)
        {
        default:
            return;

        case -7: 
            canvas.setSoundOn(false);
            break;

        case -6: 
            canvas.setSoundOn(true);
            break;
        }
        // Same two-byte layout as handleLanguageKey writes: byte 0 is 1 for sound on and 0 for
        // off, byte 1 the language index.
        byte saveData[] = new byte[2];
        if (canvas.isSoundOn())
        {
            saveData[0] = 1;
        }
        else
        {
            saveData[0] = 0;
        }
        saveData[1] = canvas.getLanguage();
        SaveStore.saveState(saveData);
        setState((byte)2);
    }

    /**
     * Key code 53 is Canvas.KEY_NUM5; it jumps from the intro to the credits scroll, and every
     * other key is ignored.
     */
    private void handleSelectKey(int keyCode)
    {
        if (keyCode == 53)
        {
            setState((byte)5);
        }
    }

    /**
     * Key code -6 is ignored outright. Up (game action 1 or KEY_NUM2, 50) and down (action 6 or
     * KEY_NUM8, 56) step the language with wraparound; confirm (-7, KEY_NUM5 or the FIRE action 8)
     * saves the settings and goes to the title menu.
     */
    private void handleLanguageKey(int keyCode)
    {
        if (keyCode == -6)
        {
            return;
        }
        int action = 0;
        try
        {
            // getGameAction throws for key codes with no action. The exception is swallowed and
            // action stays 0, so only raw key codes match.
            action = canvas.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) { }
        if (keyCode == 50 || action == 1)
        {
            // Wraps from the first language to the last: with languageCount 6, index 0 becomes 5.
            if (canvas.getLanguage() - 1 == -1)
            {
                canvas.setLanguage(GameTexts.languageCount - 1);
            }
            else
            {
                canvas.setLanguage(canvas.getLanguage() - 1);
            }
            // The right soft text is text 12 of the newly chosen language, so the label changes
            // language as the player scrolls.
            MessageBox.setRightSoftText(GameTexts.texts[canvas.getLanguage()][12]);
            canvas.requestRepaint();
            return;
        }
        if (keyCode == 56 || action == 6)
        {
            // Wraps from the last language back to index 0.
            if (canvas.getLanguage() + 1 == GameTexts.languageCount)
            {
                canvas.setLanguage(0);
            }
            else
            {
                canvas.setLanguage(canvas.getLanguage() + 1);
            }
            MessageBox.setRightSoftText(GameTexts.texts[canvas.getLanguage()][12]);
            canvas.requestRepaint();
            return;
        }
        if (keyCode == -7 || keyCode == 53 || action == 8)
        {
            // Confirming the language clears inputLocked, so drawLanguageList highlights the chosen
            // row again.
            inputLocked = false;
            canvas.requestRepaint();
            byte saveData[] = new byte[2];
            if (canvas.isSoundOn())
            {
                saveData[0] = 1;
            }
            else
            {
                saveData[0] = 0;
            }
            saveData[1] = canvas.getLanguage();
            SaveStore.saveState(saveData);
            setState((byte)0);
        }
    }

    /**
     * Apart from the two excluded key codes, FIRE or KEY_NUM5 only sets a flag; advanceFrames acts
     * on it at the next wrap past frame 7, and presses made while not looping are dropped.
     */
    private void handleFireKey(int keyCode)
    {
        if (keyCode != -6 && keyCode != -7)
        {
            int action = 0;
            try
            {
                action = canvas.getGameAction(keyCode);
            }
            catch (IllegalArgumentException e) { }
            if ((action == 8 || keyCode == 53) && looping)
            {
                skipRequested = true;
            }
        }
    }

    /**
     * Each language loads its own progress bar image. The index mapping here must match
     * releaseSplash exactly.
     */
    private void enterSplash()
    {
        // Image 0 is the picture drawnSplash places at (85, 63) and is referenced whatever the
        // language.
        ImageCache.addImageRef(0);
        switch (canvas.getLanguage())
        {
        default:
            break;

        case 0: // '\0'
            ImageCache.addImageRef(1);
            break;

        case 1: // '\001'
            ImageCache.addImageRef(3);
            break;

        case 2: // '\002'
            ImageCache.addImageRef(2);
            break;

        case 5: // '\005'
            ImageCache.addImageRef(6);
            break;

        case 4: // '\004'
            ImageCache.addImageRef(4);
            break;

        case 3: // '\003'
            ImageCache.addImageRef(5);
            break;
        }
        // All references are added before the single reloadImages call, and ImageCache.images is
        // read only after it.
        ImageCache.reloadImages();
        MessageBox.clearSoftTexts();
        switch (canvas.getLanguage())
        {
        // A language index outside 0 to 5 gets no bar image, and releaseSplash likewise releases
        // none.
        default:
            break;

        case 0: // '\0'
            ProgressBar.setBarImage(ImageCache.images[1]);
            break;

        case 1: // '\001'
            ProgressBar.setBarImage(ImageCache.images[3]);
            break;

        case 2: // '\002'
            ProgressBar.setBarImage(ImageCache.images[2]);
            break;

        case 5: // '\005'
            ProgressBar.setBarImage(ImageCache.images[6]);
            break;

        case 4: // '\004'
            ProgressBar.setBarImage(ImageCache.images[4]);
            break;

        case 3: // '\003'
            ProgressBar.setBarImage(ImageCache.images[5]);
            break;
        }
        ProgressBar.setProgress(0);
        canvas.setFrameTime(115L);
    }

    /**
     * Takes images 13, 21 and 19, the same three releaseTitle gives back, and labels the soft keys
     * with texts 7 and 8 of the current language.
     */
    private void enterTitle()
    {
        ImageCache.addImageRef(13);
        ImageCache.addImageRef(21);
        ImageCache.addImageRef(19);
        ImageCache.reloadImages();
        MessageBox.setSoftTexts(GameTexts.texts[canvas.getLanguage()][7], GameTexts.texts[canvas.getLanguage()][8]);
    }

    /**
     * Holds image 46 for drawHint, starts the menu music when sound is on, blanks both soft texts
     * and sets the tick interval to 350.
     */
    private void enterIntro()
    {
        ImageCache.addImageRef(46);
        ImageCache.reloadImages();
        if (canvas.isSoundOn())
        {
            canvas.soundPlayer.play("/audio/ice_menu.mid", -1);
        }
        MessageBox.setSoftTexts("", "");
        canvas.setFrameTime(350L);
    }

    private void enterCredits()
    {
        // Image 46 is referenced again because drawScrollFrame draws it as the backdrop under the
        // scrolling image.
        ImageCache.addImageRef(46);
        ImageCache.addImageRef(22);
        ImageCache.reloadImages();
        frameCounter = 0;
        // Starts the image just above the screen, its bottom at y 0, since drawScrollFrame anchors
        // it by its top edge.
        scrollY = -ImageCache.images[22].getHeight();
        // Ten steps of this speed cover the image height plus 24 with some to spare: height 96
        // gives (96 + 24) / 10 + 1 = 13.
        scrollSpeed = (ImageCache.images[22].getHeight() + 24) / 10 + 1;
        MessageBox.setSoftTexts("", "");
        canvas.setFrameTime(100L);
    }

    /**
     * Calls ImageCache.unloadImages instead of adding references, since the animation draws from
     * frameImages, and starts with the loop armed at frame 0.
     */
    private void enterFrames()
    {
        ImageCache.unloadImages();
        looping = true;
        frameCounter = 0;
        MessageBox.setShown(true);
        canvas.setFrameTime(100L);
        if (canvas.isSoundOn())
        {
            canvas.soundPlayer.play("/audio/ice_menu.mid", -1);
        }
        canvas.markShown();
    }

    private void enterLanguageList()
    {
        ImageCache.addImageRef(13);
        ImageCache.reloadImages();
        MessageBox.setSoftTexts("", GameTexts.texts[canvas.getLanguage()][12]);
    }

    private static void releaseIntro()
    {
        ImageCache.releaseImageRef(46);
    }

    /**
     * Must see the same language as enterSplash did so the matching bar reference is released; it
     * also clears the bar image from ProgressBar.
     */
    private void releaseSplash()
    {
        ImageCache.releaseImageRef(0);
        switch (canvas.getLanguage())
        {
        default:
            break;

        case 0: // '\0'
            ImageCache.releaseImageRef(1);
            break;

        case 1: // '\001'
            ImageCache.releaseImageRef(3);
            break;

        case 2: // '\002'
            ImageCache.releaseImageRef(2);
            break;

        case 5: // '\005'
            ImageCache.releaseImageRef(6);
            break;

        case 4: // '\004'
            ImageCache.releaseImageRef(4);
            break;

        case 3: // '\003'
            ImageCache.releaseImageRef(5);
            break;
        }
        ProgressBar.setBarImage(null);
    }

    private static void releaseLanguageList()
    {
        ImageCache.releaseImageRef(13);
    }

    /**
     * Nulls the frame array and hides the message box that enterFrames showed.
     */
    private void releaseFrames()
    {
        for (int i = 0; i < frameImages.length - 1; i++)
        {
            frameImages[i] = null;
        }

        frameImages = null;
        MessageBox.setShown(false);
    }

    private static void releaseTitle()
    {
        ImageCache.releaseImageRef(13);
        ImageCache.releaseImageRef(21);
        ImageCache.releaseImageRef(19);
    }

    private void releaseCredits()
    {
        ImageCache.releaseImageRef(46);
        ImageCache.releaseImageRef(22);
    }

    /**
     * Every field starts at its idle value with state -1, so setState(1) releases nothing and only
     * enters the splash; the canvas is suspended first and resumed by that call.
     */
    public GameStateScreen(MainCanvas mainCanvas)
    {
        state = -1;
        hintSeen = false;
        showHint = false;
        splashFrame = 0;
        frameImages = null;
        frameCounter = 0;
        looping = false;
        skipRequested = false;
        scrollY = 0;
        scrollSpeed = 0;
        canvas = mainCanvas;
        canvas.setSuspended(true);
        setState((byte)1);
    }

    /**
     * Fills the whole 240 by 320 screen with flat red before drawing the image at (85, 63) and the
     * progress bar; the coordinates assume that screen size.
     */
    private static void drawSplash(Graphics g)
    {
        g.setColor(187, 54, 36);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(ImageCache.images[0], 85, 63, 0);
        ProgressBar.drawProgress(g);
    }

    /**
     * Anchor 33 is BOTTOM | HCENTER, so image 46 sits centered on the bottom edge; text 2 at y 304
     * appears only on ticks where showHint is set.
     */
    private void drawHint(Graphics g)
    {
        g.drawImage(ImageCache.images[46], 120, 320, 33);
        if (showHint)
        {
            BitmapText.drawText(g, GameTexts.texts[canvas.getLanguage()][2], 120, 304);
        }
    }

    /**
     * Sets the clip through ImageCache, then draws the full-screen background 13, the centered
     * message, text 0 at screen center and the soft-key labels.
     */
    private void drawMenu(Graphics g)
    {
        ImageCache.setScreenClip(g);
        g.drawImage(ImageCache.images[13], 0, 0, 0);
        MessageBox.drawCenterText(g, null);
        BitmapText.drawText(g, GameTexts.texts[canvas.getLanguage()][0], 120, 160);
        MessageBox.drawSoftTexts(g);
    }

    /**
     * Image 19 holds two button looks stacked vertically: each row draws the top half, and the
     * current language's row draws the bottom half unless inputLocked is set. Rows are 25 pixels
     * apart and the block is centered: with six languages and a 40-pixel image the first row's top
     * is (320 - 100 - 60) / 2 = 80, and its label is drawn at 80 + 10 - 2 = 88.
     */
    private void drawLanguageList(Graphics g)
    {
        g.drawImage(ImageCache.images[13], 0, 0, 0);
        for (byte language = 0; language < GameTexts.languageNames.length; language++)
        {
            if (language != canvas.getLanguage() || inputLocked)
            {
                ImageCache.drawImageClipped(g, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 2, 120 - ImageCache.images[19].getWidth() / 2, ((320 - (GameTexts.languageNames.length - 2) * 25) - (GameTexts.languageNames.length * ImageCache.images[19].getHeight()) / 4) / 2 + language * 25, 0);
            }
            else
            {
                ImageCache.drawImageClipped(g, ImageCache.images[19], 0, ImageCache.images[19].getHeight() / 2, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 2, 120 - ImageCache.images[19].getWidth() / 2, (320 - (GameTexts.languageNames.length - 2) * 25 - (GameTexts.languageNames.length * ImageCache.images[19].getHeight()) / 4) / 2 + language * 25, 0);
            }
            BitmapText.drawText(g, GameTexts.languageNames[language], 120, (320 - (GameTexts.languageNames.length - 2) * 25 - (GameTexts.languageNames.length * ImageCache.images[19].getHeight()) / 4) / 2 + ImageCache.images[19].getHeight() / 4 + language * 25 - 2);
        }

        MessageBox.drawSoftTexts(g);
    }

    /**
     * When loading failed, frames 0 through frameCounter are stacked on one another on each paint.
     * Otherwise one frame is drawn; once the counter passes the last frame index the last frame
     * stays and image 22 is drawn over it at scrollY. The prompt text 2 shows on frames 5 to 7
     * while the loop is still armed.
     */
    private void drawFrameAnimation(Graphics g)
    {
        if (canvas.isLoadFailed())
        {
            for (int i = 0; i <= frameCounter; i++)
            {
                g.drawImage(frameImages[i], 120, 320, 33);
            }

        } else
        {
            if (frameCounter >= frameImages.length - 1)
            {
                if (frameCounter == frameImages.length - 1)
                {
                    g.drawImage(frameImages[frameImages.length - 1], 120, 320, 33);
                } else
                {
                    g.drawImage(frameImages[frameImages.length - 1], 120, 320, 33);
                    g.drawImage(ImageCache.images[22], 120, scrollY, 17);
                }
            } else
            {
                g.drawImage(frameImages[frameCounter], 120, 320, 33);
            }
            if (frameCounter > 4 && frameCounter <= 7 && looping)
            {
                BitmapText.drawText(g, GameTexts.texts[canvas.getLanguage()][2], 120, 304);
            }
        }
    }

    /**
     * Image 46 is the backdrop in both branches; image 22 joins from the first advanceScroll tick
     * on, since frameCounter is 0 only straight after enterCredits.
     */
    private void drawScrollFrame(Graphics g)
    {
        if (frameCounter == 0)
        {
            g.drawImage(ImageCache.images[46], 120, 320, 33);
        } else
        {
            g.drawImage(ImageCache.images[46], 120, 320, 33);
            g.drawImage(ImageCache.images[22], 120, scrollY, 17);
        }
    }

    /**
     * Runs the current state's release step through setState(-1), which leaves input locked and
     * the canvas suspended; with canvas cleared, no other method may be called afterwards.
     */
    public final void dispose()
    {
        setState((byte)-1);
        canvas = null;
    }

    /**
     * The splash, credits and finished states have no key handling, so presses there are ignored.
     */
    public final void keyPressed(int i)
    {
        switch (state)
        {
        case 0: // '\0'
            handleMenuKey(i);
            break;

        case 2: // '\002'
            handleSelectKey(i);
            break;

        case 3: // '\003'
            handleLanguageKey(i);
            break;

        case 4: // '\004'
            handleFireKey(i);
            break;
        }
    }

    public final void paint(Graphics g)
    {
        // State -1 draws nothing.
        switch (state)
        {
        case 0: // '\0'
            drawMenu(g);
            break;

        case 1: // '\001'
            drawSplash(g);
            break;

        case 2: // '\002'
            drawHint(g);
            break;

        case 3: // '\003'
            drawLanguageList(g);
            break;

        case 4: // '\004'
            drawFrameAnimation(g);
            break;

        case 5: // '\005'
            drawScrollFrame(g);
            break;
        }
    }

    // Returns false once this screen has finished and control is handed on.
    public final boolean tick()
    {
        switch (state)
        {
        // The finished state reloads images, names screen 2 as the next one and stops; the same
        // happens on any later tick.
        case -1:
            ImageCache.reloadImages();
            canvas.setNextScreenId(2);
            return false;

        case 0: // '\0'
            pollMenu();
            break;

        case 1: // '\001'
            advanceSplash();
            break;

        case 2: // '\002'
            toggleHint();
            break;

        case 3: // '\003'
            pollLanguageList();
            break;

        case 4: // '\004'
            advanceFrames();
            break;

        case 5: // '\005'
            advanceScroll();
            break;
        }
        return true;
    }

    public final void unlockInput()
    {
        inputLocked = false;
    }

    /**
     * When set, drawLanguageList highlights no row; unlockInput and a language confirm clear it.
     */
    private boolean inputLocked;
    /**
     * -1 finished, 0 title menu, 1 splash, 2 intro, 3 language list, 4 frame animation, 5 credits;
     * changed only through setState in this class.
     */
    public byte state;
    private boolean hintSeen;
    private boolean showHint;
    private int splashFrame;
    private Image frameImages[];
    /**
     * Shared by the frame animation and the credits scroll; enterFrames and enterCredits each
     * reset it to 0.
     */
    private int frameCounter;
    /**
     * True while frames 2 to 7 repeat; skipRequested asks advanceFrames to clear it at the next
     * wrap.
     */
    private boolean looping;
    private boolean skipRequested;
    /**
     * Top edge y of image 22 during the credits; it starts at minus the image height and ends
     * capped at 24.
     */
    private int scrollY;
    /**
     * Pixels per tick, set once in enterCredits from the image height.
     */
    private int scrollSpeed;
    private MainCanvas canvas;
}
