/*
 * Runs a MIDP world-map screen: 22 level nodes in rows of 1 to 6 plus one lone top node, which the
 * hero walks between, with gate-opening, curtain and iris transitions. The constructor lays out
 * the nodes, copies saved progress into ProgressTracker and into the node states, and applies a
 * start state at once. After that the canvas drives tick, paint, onKeyPressed and onKeyReleased.
 * tick first applies any state requested through setState, then runs one update for the current
 * state: 1 idle with key repeat, 2 walking, 3 opening gates, 4 closing curtain, 5 shrinking iris,
 * -1 finished. These updates share the node states in mapCells, the view offsets
 * mapFrameX/mapFrameY, animStarted and the stepClock timer, and progress is saved through
 * SaveStore when leaving states 2, 3 and 4.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Node index n holds level n+1. Levels 16–21 and level 22 all use progress slot 15.
 */
public final class LevelMapScreen
{
    /**
     * Column into the level-number strip of image 25 for each node, 31 pixels per entry. Only
     * nodes that are not state 3 in bestLevels use it.
     */
    private static final byte levelTextIds[] = {
        9, 0, 0, 1, 1, 1, 2, 2, 2, 2, 
        3, 3, 3, 3, 3, 9, 9, 9, 9, 9, 
        9, 4
    };
    /**
     * Two successor levels per level, at (level−1)*2 and (level−1)*2+1: the first is the
     * upper-left node, the second the upper-right. Example: level 2 gives 4 and 5. Levels 11, 12,
     * 14 and 15 list themselves twice, level 13 lists 18 and 19, and levels 16–22 list 22.
     */
    private static final int nextLevelIds[] = {
        2, 3, 4, 5, 5, 6, 7, 8, 8, 9, 
        9, 10, 11, 12, 12, 13, 13, 14, 14, 15, 
        11, 11, 12, 12, 18, 19, 14, 14, 15, 15, 
        22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 
        22, 22, 22, 22
    };
    /**
     * The entry at (L−2) is the level whose node must be in state 6 before the hero can step
     * between levels L and L+1. tryMoveRight from L and tryMoveLeft from L+1 read the same entry.
     * Example: levels 5 and 6 both sit above level 3, and entry 3 is 3. tryMoveDown also uses it
     * as the only parent of a row-edge level, so level 7 gives 4.
     */
    private static final int branchLevelIds[] = {
        1, 1, 2, 3, 3, 4, 5, 6, 6, 7, 
        8, 9, 10, 10, 11, 12, 13, 14, 15, 15, 
        19
    };
    /**
     * Pair per level at (level−1)*2: the leftmost and rightmost levels a sideways walk may reach
     * from it. tryMoveLeft stops at the first and tryMoveRight at the second. Example: levels 7–10
     * all give 7 and 10, and levels 16–21 all give 18 and 19.
     */
    private static final int destLevelIds[] = {
        1, 1, 2, 3, 2, 3, 4, 6, 4, 6, 
        4, 6, 7, 10, 7, 10, 7, 10, 7, 10, 
        11, 15, 11, 15, 11, 15, 11, 15, 11, 15, 
        18, 19, 18, 19, 18, 19, 18, 19, 18, 19, 
        18, 19, 22, 22
    };
    // Decoration tiles as triples of (sprite index, x, y)
    private static final int cellOffsets[] = {
        0, -5, 133, 0, 166, 200, 0, 37, 261, 0, 
        111, 306, 2, 185, 131, 2, 143, 267, 2, 38, 
        317, 3, 2, 206, 3, 169, 328
    };
    /**
     * Static because cellOffsets is static, so the constructor's shift must run once per program
     * run and not once per screen.
     */
    private static boolean mapNodesInitialised = false;
    /**
     * Only its length is read: walkStep wraps once it reaches 7.
     */
    private static final byte scrollDeltas[] = {
        7, 6, 1, 2, 3, 4, 5
    };
    /**
     * Map coordinates of the start and destination nodes of the current walk leg, captured when
     * updateHeroTween sets up a leg.
     */
    private int heroMapX;
    private int heroMapY;
    private int heroTargetX;
    private int heroTargetY;
    /**
     * 0 before the first change, then -1 finished, 1 idle, 2 walking, 3 unlocking, 4 curtain, 5
     * iris.
     */
    private int gameState;
    /**
     * Source cell in image 24 chosen by setSpriteOffset for the decoration being drawn.
     */
    private int cellOffsetX;
    private int cellOffsetY;
    // Map nodes as triples of (state, x, y)
    private int mapCells[];
    /**
     * Circle points for the current iris radius, one per degree. Allocated only on entering state
     * 5, and drawIris runs only in that state.
     */
    private int irisSineCos[][];
    /**
     * 1-based level the hero stands on, whose triple starts at (currentLevel−1)*3. targetLevel
     * equals it except during a walk, and onKeyPressed relies on that to ignore keys while
     * walking.
     */
    private int currentLevel = 1;
    private int targetLevel = 1;
    /**
     * paint skips the map until the constructor has chosen a start state, and again once the iris
     * has closed.
     */
    private boolean mapReady = false;
    /**
     * Cleared after the first start, so later returns to idle do not restart the tune.
     */
    private boolean playMusic = true;
    /**
     * -2 means no change is waiting.
     */
    private int pendingState = -2;
    /**
     * [0] holds the previous time, [1] the latest time and [2] the milliseconds gathered since the
     * last step. The walk tween and the unlock scroll both use it.
     */
    private long stepClock[] = {
        0L, 0L, 0L
    };
    /**
     * Step of the unlock sequence in updateScroll: 0 closing, 2 scrolling and opening gates, 1
     * scrolling back and reopening, -1 finished.
     */
    private byte curtainState = 0;
    /**
     * Counts calls of updateTileUnlock; the gate phase advances on every second call.
     */
    private int gateFrameDelay = 50;
    /**
     * View offset added to every map coordinate when drawing. When it equals the negated position
     * of a node, that node sits at the screen centre.
     */
    private int mapFrameX = 0;
    private int mapFrameY = 0;
    /**
     * Where the view would be if it followed the hero exactly. It is copied into
     * mapFrameX/mapFrameY only inside the scroll limits.
     */
    private int viewTargetX = 0;
    private int viewTargetY = 0;
    /**
     * 1 up, 2 down, 3 left, 4 right; picks the tween branch in updateHeroTween.
     */
    private byte walkDir = 0;
    /**
     * Facing, 3 left and 4 right. It also decides which successor an up move takes and which
     * parent a down move tries first.
     */
    private byte walkFrame = 4;
    private byte walkStep = 0;
    /**
     * Pixel offset of the hero sprite from its current node during a walk; reset to 0 on arrival.
     */
    private int heroOffsetX = 0;
    private int heroOffsetY = 0;
    /**
     * Walk frame 0–3, each 22 pixels wide in images 28 and 29.
     */
    private int heroFrame = 0;
    /**
     * One-time setup flag shared by updateHeroTween and updateTileUnlock, which run in different
     * states. Each clears it when it finishes.
     */
    private boolean animStarted = false;
    /**
     * Vertical legs move animStep/animSteps of the way from start to target.
     */
    private int animOffsetX = 0;
    private int animOffsetY = 0;
    private int animDiffX = 0;
    private int animDiffY = 0;
    private int animSteps = 0;
    private int animStep = 0;
    /**
     * Starts at 240 and drops by 10 per tick, so the iris closes after 24 ticks.
     */
    private int irisRadius = 0;
    /**
     * Height of each of the two bars paint draws from the top and bottom edges.
     */
    private int curtainHeight = 0;
    /**
     * How far updateScroll has pushed the view down, so it can scroll back by the same amount.
     */
    private int unlockScrollY = 0;
    /**
     * Source cell in image 24 for every node in states 0–4. There is one shared frame, so all
     * opening gates show the same frame.
     */
    private int gateCellX = 0;
    private int gateCellY = 0;
    private int gatePhase = 0;
    /**
     * Node indices of the successors updateTileUnlock is opening. 0 means none, which works
     * because node 0 is never a successor.
     */
    private int pendingGateA = 0;
    private int pendingGateB = 0;
    /**
     * Per-node marker frame 0–2 and the ticks left before it starts moving; see advanceFrames.
     */
    private int mapFrames[] = new int[23];
    private int mapFramesTime[] = new int[23];
    /**
     * Time since the last repeated move while a direction is held. A move repeats once it reaches
     * 500 ms.
     */
    private long repeatElapsed = 0L;
    /**
     * Direction key being held, using the same codes as walkDir; 0 means none.
     */
    private byte heldDirection = 0;
    private long repeatClock[] = {
        0L, 0L
    };
    /**
     * Counts ticks in the animated states so that marker frames advance on every 10th tick.
     */
    private int frameTicks = 0;
    private MainCanvas mainCanvas;

    /**
     * The canvas stays suspended while the screen is built and is released at the end. The start
     * state goes through setNextState, which applies it immediately instead of waiting for a tick.
     */
    public LevelMapScreen(MainCanvas gc)
    {
        mainCanvas = gc;
        mainCanvas.setSuspended(true);
        // Read first because several branches below reset it to 1 with setLevel.
        byte levelOnEntry = ProgressTracker.getLevel();
        // initCells must run before applyLevelData, which overwrites the node states it sets.
        initCells();
        if(!mapNodesInitialised)
        {
            // Shift the shared decoration positions once into map coordinates
            for(int i = 0; i < cellOffsets.length / 3; i++)
            {
                cellOffsets[i * 3 + 1] -= 83;
                cellOffsets[i * 3 + 2] -= 268;
            }

            mapNodesInitialised = true;
        }
        // applyLevelData copies the loaded bytes into both ProgressTracker arrays and derives the
        // node states from them.
        byte bstates[] = SaveStore.loadGame();
        applyLevelData(bstates);
        loadImages();
        // Random start delays keep the markers from animating in step.
        for(int i = 0; i < mapFramesTime.length; i++)
            mapFramesTime[i] = ProgressBar.randomUpTo(20);

        // World 16 is the shared slot for levels 16–22, and the hero is placed on level 22 for it.
        currentLevel = ProgressTracker.getWorld();
        if(currentLevel == 16)
            currentLevel = 22;
        targetLevel = currentLevel;
        // Centre the view on the hero's node, then clamp it. Row 6 spans x from -140 to 140, so
        // the two clamps keep mapFrameX between -32 and 32, which is that row inset by 108 on each
        // side. viewTargetX keeps the unclamped value.
        mapFrameX = -mapCells[(currentLevel - 1) * 3 + 1];
        viewTargetX = mapFrameX;
        mapFrameX = Math.min(mapFrameX, -(mapCells[(triangularSum(5) - 1) * 3 + 1] + 96 + 12));
        mapFrameX = Math.max(mapFrameX, -(mapCells[mapCells.length - 5] - 96 - 12));
        mapFrameY = -mapCells[(currentLevel - 1) * 3 + 2];
        viewTargetY = mapFrameY;
        // The vertical limit comes from level 22's node, the highest point at y -341, with image
        // 25's height as a margin.
        mapFrameY = Math.min(mapFrameY, -(mapCells[mapCells.length - 1] + 135 - ImageCache.images[25].getHeight()));
        // World 16 with entry level 4 goes straight to the curtain, which ends on screen 5.
        if(ProgressTracker.getWorld() == 16 && levelOnEntry == 4)
        {
            mapReady = true;
            setNextState(4);
        } else
        if(ProgressTracker.getWorld() != 16)
        {
            // A completed world at the bottom row while node 14 is not yet open unlocks through
            // state 3. triangularSum(4) = 11 is the first bottom-row level. mapCells[39] is the
            // state of level 14 and bestLevels[15] is the final slot.
            if(currentLevel >= triangularSum(4) && ProgressTracker.isWorldComplete() && levelOnEntry == 4 && mapCells[39] != 6 && ProgressTracker.bestLevels[15] == 0)
            {
                ProgressTracker.setLevel((byte)1);
                mapReady = true;
                setNextState(3);
            } else
            {
                if(levelOnEntry == 4)
                {
                    ProgressTracker.setLevel((byte)1);
                    // A successor below state 5 is still hidden or mid-animation, so it still has
                    // a gate to open. Here the pending gates act only as 0/1 flags. updateTileUnlock
                    // later reuses them as node indices.
                    if(mapCells[(nextLevelIds[(currentLevel - 1) * 2] - 1) * 3] < 5)
                        pendingGateA = 1;
                    else
                        pendingGateA = 0;
                    if(mapCells[(nextLevelIds[(currentLevel - 1) * 2 + 1] - 1) * 3] < 5)
                        pendingGateB = 1;
                    else
                        pendingGateB = 0;
                    // With no successor still closed and a level below 11, the node becomes 6 at
                    // once. If a gate is closed, the node is set to 5 and the unlock state opens
                    // the gates and sets 6 at the end. For level 11 or above with nothing to open,
                    // the node keeps its loaded state.
                    if(pendingGateA != 0 || pendingGateB != 0 || currentLevel >= 11)
                    {
                        if(pendingGateA == 1 || pendingGateB == 1)
                        {
                            mapCells[(currentLevel - 1) * 3] = 5;
                            mapReady = true;
                            setNextState(3);
                        } else
                        {
                            mapReady = true;
                            setNextState(1);
                        }
                    } else
                    {
                        mapCells[(currentLevel - 1) * 3] = 6;
                        mapReady = true;
                        setNextState(1);
                    }
                } else
                {
                    // On any other entry, a finished level below 11 is shown as 6, the state
                    // tryMoveUp needs.
                    if(ProgressTracker.bestLevels[currentLevel - 1] == 3 && currentLevel < 11)
                        mapCells[(currentLevel - 1) * 3] = 6;
                    mapReady = true;
                    setNextState(1);
                }
            }
        } else
        {
            mapReady = true;
            setNextState(1);
        }
        gc.setSuspended(false);
    }

    /**
     * Sets every node and slot to a finished layout: nodes 0–9 and node 12 at 6, nodes 10–20 and
     * level 22 at 5, every slot at 3. onKeyPressed saves once more after the call.
     */
    private void resetProgressFull()
    {
        for(int i = 0; i < 10; i++)
            mapCells[i * 3] = 6;

        for(int i = 10; i < mapCells.length / 3 - 1; i++)
            mapCells[i * 3] = 5;

        mapCells[36] = 6;
        mapCells[mapCells.length - 3] = 5;
        for(int i = 0; i < ProgressTracker.levelStates.length; i++)
        {
            ProgressTracker.levelStates[i] = 3;
            ProgressTracker.bestLevels[i] = 3;
        }

        SaveStore.saveGame(ProgressTracker.bestLevels);
    }

    /**
     * Like resetProgressFull, but node 12 (level 13) stays 5, slot 12 gets 2 and the final slot
     * gets 0.
     */
    private void resetProgressPartial()
    {
        for(int i = 0; i < 10; i++)
            mapCells[i * 3] = 6;

        for(int i = 10; i < mapCells.length / 3 - 1; i++)
            mapCells[i * 3] = 5;

        for(int i = 0; i < ProgressTracker.levelStates.length - 1; i++)
        {
            ProgressTracker.levelStates[i] = 3;
            ProgressTracker.bestLevels[i] = 3;
        }

        ProgressTracker.levelStates[12] = 2;
        ProgressTracker.bestLevels[12] = 2;
        ProgressTracker.levelStates[ProgressTracker.levelStates.length - 1] = 0;
        ProgressTracker.bestLevels[ProgressTracker.levelStates.length - 1] = 0;
        SaveStore.saveGame(ProgressTracker.bestLevels);
    }

    /**
     * Each countdown drops by one per call. Once it reaches 0, the frame advances on every call
     * until it hits 3, then wraps to 0 with a new delay of up to 20. Example: with a delay of 2,
     * the frame becomes 1 on the second call, 2 on the third and 0 again on the fourth.
     */
    private void advanceFrames()
    {
        for(int i = 0; i < mapFrames.length; i++)
        {
            mapFramesTime[i]--;
            if(mapFramesTime[i] <= 0)
            {
                mapFrames[i]++;
                if(mapFrames[i] == 3)
                {
                    mapFrames[i] = 0;
                    mapFramesTime[i] = ProgressBar.randomUpTo(20);
                }
            }
        }

    }

    /**
     * Moves only from a node in state 6, taking the second successor when facing right and the
     * first otherwise. walkDir is set even when no move happens. Example: on level 5 facing right
     * the target is 9.
     */
    private boolean tryMoveUp()
    {
        boolean moved = false;
        walkDir = 1;
        if(currentLevel == 13 && mapCells[(currentLevel - 1) * 3] == 6)
        {
            if(walkFrame == 4)
                targetLevel = 19;
            else
                targetLevel = 18;
            moved = true;
        } else
        if(mapCells[(currentLevel - 1) * 3] == 6)
        {
            if(walkFrame == 4)
            {
                targetLevel = nextLevelIds[(currentLevel - 1) * 2 + 1];
                moved = true;
            } else
            {
                targetLevel = nextLevelIds[(currentLevel - 1) * 2];
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Level 1 has no way down. Level 22 goes to 19 or 18 by facing, and the listed row-edge levels
     * step to their single parent from branchLevelIds without checking its state. Other levels
     * search nextLevelIds in reverse for their two parents and step to one in state 6.
     */
    private boolean tryMoveDown()
    {
        walkDir = 2;
        if(currentLevel == 1)
            return false;
        if(currentLevel == 22)
        {
            if(walkFrame == 4)
                targetLevel = 19;
            else
                targetLevel = 18;
            return true;
        }
        if(currentLevel == 2 || currentLevel == 4 || currentLevel == 7 || currentLevel == 11 || currentLevel == 3 || currentLevel == 6 || currentLevel == 10 || currentLevel == 15)
        {
            targetLevel = branchLevelIds[currentLevel - 2];
            return true;
        }
        // dIdx[0] gets the parent that lists this level second and dIdx[1] the one that lists it
        // first. Values are node indices because entry j belongs to level j/2+1. Example: level 5
        // is found at j=3 (level 2, odd) and j=4 (level 3, even), giving dIdx = {1, 2}.
        int dIdx[] = {
            -1, -1
        };
        int i = 0;
        for(int j = 0; j < nextLevelIds.length && i < 2; j++)
            if(nextLevelIds[j] == currentLevel)
            {
                if(j % 2 == 0)
                    dIdx[1] = j / 2;
                else
                    dIdx[0] = j / 2;
                if(++i == 2)
                    break;
            }

        // A parent that is not found falls back to node index currentLevel.
        if(dIdx[0] == -1)
            dIdx[0] = currentLevel;
        if(dIdx[1] == -1)
            dIdx[1] = currentLevel;
        // Facing right tries dIdx[1], the right-hand parent, first. For level 5 facing right, the
        // target is level 3 if node 2 is 6, otherwise level 2 if node 1 is 6.
        if(walkFrame == 4)
        {
            if(mapCells[dIdx[1] * 3] == 6)
            {
                targetLevel = dIdx[1] + 1;
                return true;
            }
            if(mapCells[dIdx[0] * 3] == 6)
            {
                targetLevel = dIdx[0] + 1;
                return true;
            }
        } else
        {
            if(mapCells[dIdx[0] * 3] == 6)
            {
                targetLevel = dIdx[0] + 1;
                return true;
            }
            if(mapCells[dIdx[1] * 3] == 6)
            {
                targetLevel = dIdx[1] + 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors tryMoveDown's tests without changing walkDir, and without changing targetLevel
     * except on level 22. updateTransition uses it to decide whether a held down key may carry on
     * from the new node.
     */
    private boolean canMoveDown()
    {
        if(currentLevel == 1)
            return false;
        if(currentLevel == 22)
        {
            if(walkFrame == 4)
                targetLevel = 19;
            else
                targetLevel = 18;
            return true;
        }
        if(currentLevel == 2 || currentLevel == 4 || currentLevel == 7 || currentLevel == 11 || currentLevel == 3 || currentLevel == 6 || currentLevel == 10 || currentLevel == 15)
            return true;
        int dIdx[] = {
            -1, -1
        };
        int i = 0;
        for(int j = 0; j < nextLevelIds.length && i < 2; j++)
            if(nextLevelIds[j] == currentLevel)
            {
                if(j % 2 == 0)
                    dIdx[1] = j / 2;
                else
                    dIdx[0] = j / 2;
                if(++i == 2)
                    break;
            }

        if(dIdx[0] == -1)
            dIdx[0] = currentLevel;
        if(dIdx[1] == -1)
            dIdx[1] = currentLevel;
        if(walkFrame == 4)
        {
            if(mapCells[dIdx[1] * 3] == 6)
                return true;
            if(mapCells[dIdx[0] * 3] == 6)
                return true;
        } else
        {
            if(mapCells[dIdx[0] * 3] == 6)
                return true;
            if(mapCells[dIdx[1] * 3] == 6)
                return true;
        }
        return false;
    }

    /**
     * The first press while facing right only turns the hero. A step needs the current level not
     * to be the row bound from destLevelIds, plus a state-6 node from branchLevelIds. The bound
     * test comes first, so branchLevelIds[currentLevel − 3] is never read for levels 1 and 2.
     */
    private boolean tryMoveLeft()
    {
        boolean moved = false;
        if(walkFrame == 4)
        {
            walkFrame = 3;
        } else
        {
            walkDir = 3;
            if(currentLevel != destLevelIds[(currentLevel - 1) * 2] && mapCells[(branchLevelIds[currentLevel - 3] - 1) * 3] == 6)
            {
                targetLevel--;
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Mirror of tryMoveLeft: a press while facing left only turns the hero. The bound test again
     * comes first, and level 22 is its own bound.
     */
    private boolean tryMoveRight()
    {
        boolean moved = false;
        if(walkFrame == 3)
        {
            walkFrame = 4;
        } else
        {
            walkFrame = 4;
            walkDir = 4;
            if(currentLevel != destLevelIds[(currentLevel - 1) * 2 + 1] && mapCells[(branchLevelIds[currentLevel - 2] - 1) * 3] == 6)
            {
                targetLevel++;
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Sets the level value from the current slot's state, with 3 wrapping to 1 and any other state
     * going up by one, then starts the iris, which ends on screen 4.
     */
    private void cycleStage()
    {
        if(getSlotState() == 3)
            ProgressTracker.setLevel((byte)1);
        else
        	ProgressTracker.setLevel((byte)(getSlotState() + 1));
        setState(5);
    }

    /**
     * Counterpart of loadImages: drops this screen's references on images 24, 25 and 27–29, then
     * lets ImageCache reload its set.
     */
    public static void releaseImages()
    {
        ImageCache.releaseImageRef(24);
        ImageCache.releaseImageRef(25);
        ImageCache.releaseImageRef(27);
        ImageCache.releaseImageRef(28);
        ImageCache.releaseImageRef(29);
        ImageCache.reloadImages();
    }

    /**
     * Only slots 0–14 (levels 1–15) set node states here: states 0–2 give an open node (5), and
     * state 3 gives 6 with the exceptions below. The last slot acts only through isWorldComplete,
     * which opens level 22.
     */
    private void applyLevelData(byte bstates[])
    {
        for(int i = 0; i < ProgressTracker.levelStates.length; i++)
        {
            ProgressTracker.levelStates[i] = bstates[i];
            ProgressTracker.bestLevels[i] = bstates[i];
        }

        for(int i = 0; i < ProgressTracker.levelStates.length - 1; i++)
        {
            switch(ProgressTracker.levelStates[i])
            {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
                mapCells[i * 3] = 5;
                break;

            // For slot state 3: level 13 becomes 6 once the world is complete, levels 11–15
            // otherwise stay 5, and the slot at getWorldIndex stays 5 when getLevel is 3, so the
            // constructor's unlock path can open its successors and set 6.
            case 3: // '\003'
                if(ProgressTracker.isWorldComplete() && i == 12)
                    mapCells[i * 3] = 6;
                else
                if(i > 9)
                    mapCells[i * 3] = 5;
                else
                if(ProgressTracker.getWorldIndex() == i && ProgressTracker.getLevel() == 3)
                    mapCells[i * 3] = 5;
                else
                    mapCells[i * 3] = 6;
                break;
            }
        }

        if(ProgressTracker.isWorldComplete())
            mapCells[mapCells.length - 3] = 5;
    }

    /**
     * Covers everything outside a circle of irisRadius around the hero sprite with the curtain
     * colour. The x centre adds 11, half of the 22-pixel sprite width. The >> 16 scales each table
     * product down to pixels.
     */
    private void drawIris(Graphics g)
    {
        int centerX = mapCells[(currentLevel - 1) * 3 + 1] + mapFrameX + 96 + heroOffsetX + 13 + 11;
        int centerY = mapCells[(currentLevel - 1) * 3 + 2] + mapFrameY + 135 + heroOffsetY - 14 + 11;
        ImageCache.setScreenClip(g);
        g.setColor(20, 28, 74);
        for(int i = 0; i < 360; i++)
        {
            irisSineCos[i][0] = (irisRadius * MathTables.sinTable[i]) >> 16;
            irisSineCos[i][1] = (irisRadius * MathTables.cosTable[i]) >> 16;
        }

        g.setColor(20, 28, 74);
        // These four rectangles cover what lies outside the circle's bounding square. The loops
        // below then fill strips between the circle and that square, one per degree, a quarter at
        // a time.
        g.fillRect(0, 0, 240, centerY - irisRadius);
        g.fillRect(0, centerY + irisRadius, 240, 320);
        g.fillRect(0, centerY - irisRadius, centerX - irisRadius, irisRadius * 2);
        g.fillRect(centerX + irisRadius, centerY - irisRadius, 240, irisRadius * 2);
        for(int i = 270; i < 359; i++)
            g.fillRect(centerX + irisSineCos[i][0], centerY + irisSineCos[i][1], irisRadius + centerX, irisSineCos[i + 1][1] - irisSineCos[i][1]);

        for(int i = 0; i < 90; i++)
            g.fillRect(centerX + irisSineCos[i][0], centerY + irisSineCos[i][1], irisRadius + centerX, (irisSineCos[i + 1][1] + irisSineCos[i][1]) - 1);

        for(int i = 90; i < 180; i++)
            g.fillRect((centerX + irisSineCos[i][0]) - irisRadius, centerY + irisSineCos[i][1], irisRadius, (irisSineCos[i + 1][1] + irisSineCos[i][1]) - 1);

        for(int i = 180; i < 270; i++)
            g.fillRect((centerX + irisSineCos[i][0]) - irisRadius, centerY + irisSineCos[i][1], irisRadius, irisSineCos[i][1] - irisSineCos[i + 1][1] + 1);

    }

    /**
     * A state change requested during ticking takes effect on the next tick through
     * pendingState. Input is locked from the first request until changeState unlocks it.
     */
    private void setState(int state)
    {
        if(gameState == 0)
            mainCanvas.setInputLocked(true);
        pendingState = state;
        mainCanvas.resumeThread();
    }

    /**
     * Draws background, decorations, node tiles, the band above the fifth row, state-6 overlays,
     * markers and finally the hero, so later items sit on top. Each map point is drawn at its
     * coordinate plus mapFrameX + 96 and mapFrameY + 135. When the view offset is a node's negated
     * position, its 48×50 tile lands at 96..144 by 135..185, centred on the 240×320 screen.
     */
    private void drawGame(Graphics g)
    {
        g.setColor(58, 125, 188);
        g.fillRect(0, 0, 240, 320);
        for(int i = 0; i < cellOffsets.length / 3; i++)
        {
            setSpriteOffset(cellOffsets[i * 3]);
            ImageCache.drawImageClipped(g, ImageCache.images[24], cellOffsetX, cellOffsetY, 48, 50, cellOffsets[i * 3 + 1] + mapFrameX + 96, cellOffsets[i * 3 + 2] + mapFrameY + 135, 0);
        }

        // Node 21 (level 22) gets no tile, hidden nodes are skipped, and states 0–4 all use the
        // shared gate frame.
        for(int i = 0; i < mapCells.length / 3 - 1; i++)
        {
            if(mapCells[i * 3] == -1)
                continue;
            if(mapCells[i * 3] >= 5)
                ImageCache.drawImageClipped(g, ImageCache.images[24], 48, 50, 48, 50, mapCells[i * 3 + 1] + mapFrameX + 96, mapCells[i * 3 + 2] + mapFrameY + 135, 0);
            else
                ImageCache.drawImageClipped(g, ImageCache.images[24], gateCellX, gateCellY, 48, 50, mapCells[i * 3 + 1] + mapFrameX + 96, mapCells[i * 3 + 2] + mapFrameY + 135, 0);
        }

        g.setColor(255, 244, 243);
        ImageCache.setScreenClip(g);
        // Fills a 2500-wide, 500-tall band that ends at the marker height of the fifth row. One
        // 31×31 sprite is then drawn for each of levels 11–15.
        g.fillRect((mapCells[(triangularSum(4) - 1) * 3 + 1] + mapFrameX + 96) - 500, (mapCells[triangularSum(4) * 3 + 2] + mapFrameY + 135 - 62 + 19) - 500, 2500, 500);
        for(int i = triangularSum(4) - 1; i < triangularSum(5) - 1; i++)
            ImageCache.drawImageClipped(g, ImageCache.images[24], 166, 18, 31, 31, (mapCells[i * 3 + 1] + mapFrameX + 96 - 28) + 38, mapCells[i * 3 + 2] + mapFrameY + 135 - 62 + 19, 0);

        // Overlay for every state-6 node, level 22 included.
        for(int i = 0; i < mapCells.length / 3; i++)
            if(mapCells[i * 3] == 6)
                ImageCache.drawImageClipped(g, ImageCache.images[24], 96, 50, 57, 37, mapCells[i * 3 + 1] + mapFrameX + 96 - 4, mapCells[i * 3 + 2] + mapFrameY + 135 - 29, 0);

        // Extra sprite for state-6 nodes of levels 1–10 only.
        for(int i = 0; i < triangularSum(4) - 1; i++)
            if(mapCells[i * 3] == 6)
                ImageCache.drawImageClipped(g, ImageCache.images[24], 167, 0, 29, 18, mapCells[i * 3 + 1] + mapFrameX + 96 + 10, mapCells[i * 3 + 2] + mapFrameY + 135 - 49, 0);

        // Loops over all 22 nodes. Levels 1–15 take their own slot. Level 22 uses slot 15, as in
        // getSlotState. Levels 16–21 draw no marker. A slot in state 3 shows an animated marker,
        // one third of image 27 per frame. Otherwise the level number is shown.
        for(int i = 0; i < triangularSum(6); i++)
            if(mapCells[i * 3] >= 5)
                if(i < triangularSum(5) - 1)
                    if(ProgressTracker.bestLevels[i] == 3)
                    {
                        Image image = ImageCache.images[27];
                        int j = ImageCache.images[27].getWidth() / 3;
                        ImageCache.drawImageClipped(g, image, mapFrames[i] * j, 0, ImageCache.images[27].getWidth() / 3, ImageCache.images[27].getHeight(), mapCells[i * 3 + 1] + mapFrameX + 96 + 17, mapCells[i * 3 + 2] + mapFrameY + 135 - 6, 0);
                    } else
                    {
                        ImageCache.drawImageClipped(g, ImageCache.images[25], levelTextIds[i] * 31, 0, 31, ImageCache.images[25].getHeight(), mapCells[i * 3 + 1] + mapFrameX + 96 + 11, mapCells[i * 3 + 2] + mapFrameY + 135 - 16, 0);
                    }
                else
                if(i == triangularSum(6) - 1)
                    if(ProgressTracker.bestLevels[15] == 3)
                    {
                        Image image = ImageCache.images[27];
                        int j = ImageCache.images[27].getWidth() / 3;
                        ImageCache.drawImageClipped(g, image, mapFrames[i] * j, 0, ImageCache.images[27].getWidth() / 3, ImageCache.images[27].getHeight(), mapCells[i * 3 + 1] + mapFrameX + 96 + 17, mapCells[i * 3 + 2] + mapFrameY + 135 - 6, 0);
                    } else
                    {
                        ImageCache.drawImageClipped(g, ImageCache.images[25], levelTextIds[i] * 31, 0, 31, ImageCache.images[25].getHeight(), mapCells[i * 3 + 1] + mapFrameX + 96 + 11, mapCells[i * 3 + 2] + mapFrameY + 135 - 16, 0);
                    }

        // Facing left reads image 28 from its right end, so frame 0 is its rightmost 22 pixels.
        if(walkFrame == 3)
            ImageCache.drawImageClipped(g, ImageCache.images[28], ImageCache.images[28].getWidth() - (heroFrame + 1) * 22, 0, 22, 34, mapCells[(currentLevel - 1) * 3 + 1] + mapFrameX + 96 + heroOffsetX + 13, mapCells[(currentLevel - 1) * 3 + 2] + mapFrameY + 135 + heroOffsetY - 14, 0);
        else
            ImageCache.drawImageClipped(g, ImageCache.images[29], heroFrame * 22, 0, 22, 34, mapCells[(currentLevel - 1) * 3 + 1] + mapFrameX + 96 + heroOffsetX + 13, mapCells[(currentLevel - 1) * 3 + 2] + mapFrameY + 135 + heroOffsetY - 14, 0);
    }

    /**
     * Adds a reference to each image this screen draws before loading; releaseImages removes the
     * same five.
     */
    private static void loadImages()
    {
        ImageCache.addImageRef(24);
        ImageCache.addImageRef(25);
        ImageCache.addImageRef(27);
        ImageCache.addImageRef(28);
        ImageCache.addImageRef(29);
        ImageCache.loadImages();
    }

    /**
     * Applies a state immediately, unlike setState, which waits for the next tick.
     */
    private void setNextState(int state)
    {
        pendingState = state;
        changeState();
    }

    /**
     * On entering idle, frame time goes to 200 and repeatElapsed is preset to 500, so a direction
     * still held after a walk moves again on the next update. The soft-key labels are set only
     * when no direction is held.
     */
    private void startLevelMusic()
    {
        if(mainCanvas.isSoundOn() && playMusic)
        {
            mainCanvas.soundPlayer.play("/audio/ice_map.mid", 1);
            playMusic = false;
        }
        if(heldDirection == 0)
            MessageBox.setSoftTexts(GameTexts.texts[mainCanvas.getLanguage()][10], GameTexts.texts[mainCanvas.getLanguage()][20]);
        repeatClock[1] = System.currentTimeMillis();
        repeatElapsed = 500L;
        mainCanvas.setFrameTime(200L);
    }

    /**
     * Maps a sprite index to its 48×50 cell in image 24: 0–2 along the top row, 3–4 on the second
     * row. Any other value keeps the previous cell.
     */
    private void setSpriteOffset(int i)
    {
        switch(i)
        {
        case 0: // '\0'
            cellOffsetX = 0;
            cellOffsetY = 0;
            break;

        case 1: // '\001'
            cellOffsetX = 48;
            cellOffsetY = 0;
            break;

        case 2: // '\002'
            cellOffsetX = 96;
            cellOffsetY = 0;
            break;

        case 3: // '\003'
            cellOffsetX = 0;
            cellOffsetY = 50;
            break;

        case 4: // '\004'
            cellOffsetX = 48;
            cellOffsetY = 50;
            break;
        }
    }

    // Returns 1 + (1 + 2 + ... + n)
    private static int triangularSum(int n)
    {
        // Values used here: triangularSum(4) = 11, triangularSum(5) = 16, triangularSum(6) = 22.
        int sum = 0;
        int step = 1;
        for(int i = 0; i < n; i++)
        {
            sum += step;
            step++;
        }

        return sum + 1;
    }

    /**
     * The walk, unlock and curtain states all clear the soft keys, restart frameTicks and switch
     * to a frame time of 20.
     */
    private void enterWalkState()
    {
        MessageBox.setSoftTexts("", "");
        frameTicks = 0;
        mainCanvas.setFrameTime(20L);
    }

    private void enterUnlockState()
    {
        MessageBox.setSoftTexts("", "");
        frameTicks = 0;
        mainCanvas.setFrameTime(20L);
    }

    private void enterCurtainState()
    {
        MessageBox.setSoftTexts("", "");
        frameTicks = 0;
        mainCanvas.setFrameTime(20L);
    }

    /**
     * Allocates irisSineCos before drawIris first needs it, and opens the iris to 240, the screen
     * width.
     */
    private void enterIrisState()
    {
        MessageBox.setSoftTexts("", "");
        irisSineCos = new int[360][2];
        irisRadius = 240;
        frameTicks = 0;
        mainCanvas.setFrameTime(20L);
    }

    /**
     * Runs when a walk ends: the world becomes the level walked to (16 for any level above 15),
     * then progress is saved.
     */
    private void saveProgress()
    {
        ProgressTracker.setWorld(saveSlot());
        SaveStore.saveGame(ProgressTracker.bestLevels);
    }

    private static void commitProgress()
    {
        SaveStore.saveGame(ProgressTracker.bestLevels);
    }

    /**
     * Runs when the curtain state ends: the level value returns to 1 and progress is saved.
     */
    private static void resetAndFlush()
    {
        ProgressTracker.setLevel((byte)1);
        SaveStore.saveGame(ProgressTracker.bestLevels);
    }

    /**
     * Runs the exit action of the old state, switches, runs the entry action of the new state,
     * then clears pendingState. Input stays locked when the new state is -1.
     */
    private void changeState()
    {
        if(gameState == pendingState)
            return;
        // Changing away from -1 first suspends the canvas and locks input.
        if(gameState == -1)
        {
            mainCanvas.setSuspended(true);
            mainCanvas.setInputLocked(true);
        }
        switch(gameState)
        {
        case 2: // '\002'
            saveProgress();
            break;

        case 3: // '\003'
            commitProgress();
            break;

        case 4: // '\004'
            resetAndFlush();
            break;
        }
        gameState = pendingState;
        switch(gameState)
        {
        case 1: // '\001'
            startLevelMusic();
            break;

        case 2: // '\002'
            enterWalkState();
            break;

        case 3: // '\003'
            enterUnlockState();
            break;

        case 4: // '\004'
            enterCurtainState();
            break;

        case 5: // '\005'
            enterIrisState();
            break;
        }
        pendingState = -2;
        if(gameState != -1)
            mainCanvas.setInputLocked(false);
        mainCanvas.requestRepaint();
        // Wakes the canvas thread if it has stopped, so that tick runs the new state.
        if(!mainCanvas.isRunning())
            mainCanvas.resumeThread();
    }

    /**
     * Lays out the nodes row by row. Each new row starts 28 pixels left of and 62 above the
     * previous row's first node, with 56 between neighbours. Example: node 3 starts row 3 at (-56,
     * -124). Nodes 0 and 15–20 start in state 5 and the rest in -1, hidden.
     */
    private void initCells()
    {
        mapCells = new int[triangularSum(6) * 3];
        mapCells[0] = 5;
        mapCells[1] = 0;
        mapCells[2] = 0;
        int nodeY = 0;
        int nodeX = 0;
        int rowLength = 1;
        int column = 1;
        // Stops before node 21, which is placed separately below.
        for(int node = 1; node < mapCells.length / 3 - 1; node++)
        {
            // column counts the nodes placed in this row. When it reaches rowLength a new row
            // begins, based on the node rowLength places back, which is the previous row's first
            // node.
            if(column == rowLength)
            {
                nodeX = mapCells[(node - rowLength) * 3 + 1] - 28;
                nodeY = mapCells[(node - rowLength) * 3 + 2] - 62;
                rowLength++;
                column = 0;
            }
            if(node < triangularSum(5) - 1)
                mapCells[node * 3] = -1;
            else
                mapCells[node * 3] = 5;
            mapCells[node * 3 + 1] = nodeX;
            mapCells[node * 3 + 2] = nodeY;
            nodeX += 28;
            nodeX += 28;
            column++;
        }

        // Level 22 sits 28 pixels left of and 31 above node 18 (level 19). With node 18 at (28,
        // -310), that gives (0, -341), centred between levels 18 and 19.
        mapCells[(triangularSum(6) - 1) * 3] = -1;
        mapCells[(triangularSum(6) - 1) * 3 + 1] = mapCells[(triangularSum(6) - 3 - 1) * 3 + 1] - 28;
        mapCells[(triangularSum(6) - 1) * 3 + 2] = mapCells[(triangularSum(6) - 3 - 1) * 3 + 2] - 31;
    }

    private byte saveSlot()
    {
        return currentLevel > 15 ? (byte)16 : (byte)currentLevel;
    }

    /**
     * Levels above 15 read slot 15.
     */
    private int getSlotState()
    {
        return currentLevel <= 15 ? ProgressTracker.levelStates[currentLevel - 1] : ProgressTracker.levelStates[15];
    }

    /**
     * In idle, each 500 ms a direction stays held retries that move. Markers animate on every
     * tick.
     */
    private void updateGame()
    {
        repeatClock[0] = repeatClock[1];
        repeatClock[1] = System.currentTimeMillis();
        if(heldDirection != 0)
        {
            repeatElapsed += repeatClock[1] - repeatClock[0];
            if(repeatElapsed >= 500L)
            {
                repeatElapsed = 0L;
                switch(heldDirection)
                {
                case 1: // '\001'
                    if(tryMoveUp())
                        setState(2);
                    break;

                case 2: // '\002'
                    if(tryMoveDown())
                        setState(2);
                    break;

                case 3: // '\003'
                    if(tryMoveLeft())
                        setState(2);
                    break;

                case 4: // '\004'
                    if(tryMoveRight())
                        setState(2);
                    break;
                }
            }
        }
        advanceFrames();
        mainCanvas.requestRepaint();
    }

    /**
     * Steps the walk. On arrival, a held direction that cannot continue from the new node is
     * treated as released, so idle does not retry it.
     */
    private void updateTransition()
    {
        if(updateHeroTween())
        {
            heroFrame = 0;
            switch(heldDirection)
            {
            case 1: // '\001'
                if(mapCells[(currentLevel - 1) * 3] != 6)
                    onKeyReleased(mainCanvas.heldKeyCode);
                break;

            case 2: // '\002'
                if(!canMoveDown())
                    onKeyReleased(mainCanvas.heldKeyCode);
                break;

            case 3: // '\003'
                if(currentLevel == destLevelIds[(currentLevel - 1) * 2] || mapCells[(branchLevelIds[currentLevel - 3] - 1) * 3] != 6)
                    onKeyReleased(mainCanvas.heldKeyCode);
                break;

            case 4: // '\004'
                if(currentLevel == destLevelIds[(currentLevel - 1) * 2 + 1] || mapCells[(branchLevelIds[currentLevel - 2] - 1) * 3] != 6)
                    onKeyReleased(mainCanvas.heldKeyCode);
                break;
            }
            setState(1);
        }
        frameTicks++;
        if(frameTicks == 10)
        {
            advanceFrames();
            frameTicks = 0;
        }
        mainCanvas.requestRepaint();
    }

    /**
     * Runs updateScroll until it reports done, then saves and returns to idle; changeState saves
     * again when state 3 ends.
     */
    private void updateUnlock()
    {
        frameTicks++;
        if(frameTicks == 10)
        {
            advanceFrames();
            frameTicks = 0;
        }
        if(updateScroll())
        {
            SaveStore.saveGame(ProgressTracker.bestLevels);
            setState(1);
        }
        mainCanvas.requestRepaint();
    }

    /**
     * When the radius reaches 0 or below, the map is hidden and the screen hands over to screen 4.
     */
    private void updateIris()
    {
        frameTicks++;
        if(frameTicks == 10)
        {
            advanceFrames();
            frameTicks = 0;
        }
        shrinkIris();
        if(irisRadius <= 0)
        {
            mainCanvas.requestRepaint();
            mapReady = false;
            mainCanvas.setNextScreenId(4);
            setState(-1);
        } else
        {
            mainCanvas.requestRepaint();
        }
    }

    /**
     * Once the bars meet, the screen hands over to screen 5.
     */
    private void updateCurtain()
    {
        frameTicks++;
        if(frameTicks == 10)
        {
            advanceFrames();
            frameTicks = 0;
        }
        mainCanvas.requestRepaint();
        if(isCurtainClosed())
        {
            mainCanvas.setNextScreenId(5);
            setState(-1);
        }
    }

    /**
     * The unlock sequence runs only for levels below 11 or a completed world; any other case
     * reports done at once. It returns true on the call after reaching -1, and resets curtainState
     * to 0 for the next run.
     */
    private boolean updateScroll()
    {
        if(currentLevel < triangularSum(4) || ProgressTracker.isWorldComplete())
        {
            switch(curtainState)
            {
            default:
                curtainState = 0;
                return true;

            case 0: // '\0'
                // The bars close by 5 per tick and reach 75 after 15 ticks.
                curtainHeight += 5;
                if(curtainHeight >= 75)
                    curtainState = 2;
                break;

            case 1: // '\001'
                if(unlockScrollY != 0)
                {
                    unlockScrollY--;
                    mapFrameY--;
                } else
                {
                    curtainHeight -= 5;
                    if(curtainHeight <= 0)
                        curtainState = -1;
                }
                break;

            case 2: // '\002'
                if(ProgressTracker.isWorldComplete())
                {
                    // For a completed world, the view scrolls 75 pixels, waits 500 ms, then marks
                    // level 13 (mapCells[36]) as 6.
                    if(unlockScrollY < 75)
                    {
                        unlockScrollY++;
                        mapFrameY++;
                    } else
                    {
                        // Seeding stepClock[1] on the first waiting tick makes the first interval
                        // count from now.
                        if(stepClock[1] == 0L)
                            stepClock[1] = System.currentTimeMillis();
                        stepClock[0] = stepClock[1];
                        stepClock[1] = System.currentTimeMillis();
                        stepClock[2] += stepClock[1] - stepClock[0];
                        if(stepClock[2] >= 500L)
                        {
                            mapCells[36] = 6;
                            curtainState = 1;
                            stepClock[2] = 0L;
                        }
                    }
                } else
                if(unlockScrollY < 37)
                {
                    unlockScrollY++;
                    mapFrameY++;
                } else
                {
                    if(stepClock[1] == 0L)
                        stepClock[1] = System.currentTimeMillis();
                    stepClock[0] = stepClock[1];
                    stepClock[1] = System.currentTimeMillis();
                    stepClock[2] += stepClock[1] - stepClock[0];
                    if(stepClock[2] >= 75L)
                    {
                        if(updateTileUnlock())
                            curtainState = 1;
                        stepClock[2] = 0L;
                    }
                }
                break;
            }
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Grows each bar by 2 and reports closed once the two bars together exceed 325. From 0 that
     * takes 82 ticks, ending at 164 each.
     */
    private boolean isCurtainClosed()
    {
        curtainHeight += 2;
        return curtainHeight * 2 > 325;
    }

    private void shrinkIris()
    {
        irisRadius -= 10;
    }

    /**
     * Advances the walk once per 100 ms gathered in stepClock. It returns true only on arriving at
     * a level that is not a waypoint. Levels 18 and 19 are waypoints between 13 and 22: arriving
     * at one sets up the next leg and returns false, so the walk carries on.
     */
    private boolean updateHeroTween()
    {
        if(!animStarted)
        {
            heroTargetX = mapCells[(targetLevel - 1) * 3 + 1];
            heroTargetY = mapCells[(targetLevel - 1) * 3 + 2];
            heroMapX = mapCells[(currentLevel - 1) * 3 + 1];
            heroMapY = mapCells[(currentLevel - 1) * 3 + 2];
            if(heroMapX > heroTargetX)
                walkFrame = 3;
            else
                walkFrame = 4;
            animStep = 0;
            animDiffX = heroTargetX - heroMapX;
            animDiffY = heroTargetY - heroMapY;
            // Vertical legs take animDiffY/6 slices: a 62-pixel row step gives 10, and the
            // 31-pixel step to level 22 gives 5. Up legs have a negative count because animDiffY
            // is negative.
            animSteps = animDiffY / 6;
            stepClock[1] = System.currentTimeMillis();
            animStarted = true;
        }
        stepClock[0] = stepClock[1];
        stepClock[1] = System.currentTimeMillis();
        stepClock[2] += stepClock[1] - stepClock[0];
        if(stepClock[2] >= 100L)
        {
            heroFrame++;
            if(heroFrame == 4)
                heroFrame = 0;
            switch(walkDir)
            {
            case 1: // '\001'
                animStep++;
                // Two negatives divide to a positive animOffsetY of about 6.2 pixels per slice on
                // a row step. The hero offset takes its negative so the sprite moves up.
                animOffsetX = (animStep * animDiffX) / animSteps;
                animOffsetY = (animStep * animDiffY) / animSteps;
                heroOffsetX = -animOffsetX;
                heroOffsetY = -animOffsetY;
                viewTargetX = -heroMapX + animOffsetX;
                viewTargetY = -heroMapY + animOffsetY;
                if(animStep >= Math.abs(animSteps))
                {
                    viewTargetX = -heroTargetX;
                    viewTargetY = -heroTargetY;
                }
                break;

            case 2: // '\002'
                animStep++;
                animOffsetX = (animStep * animDiffX) / animSteps;
                animOffsetY = (animStep * animDiffY) / animSteps;
                heroOffsetX = animOffsetX;
                heroOffsetY = animOffsetY;
                viewTargetX = -heroMapX - animOffsetX;
                viewTargetY = -heroMapY - animOffsetY;
                if(animStep >= animSteps)
                {
                    viewTargetX = -heroTargetX;
                    viewTargetY = -heroTargetY;
                }
                break;

            case 3: // '\003'
                // A viewTargetY of 0 means a vertical position was never set, so it is seeded
                // from the start node.
                if(viewTargetY == 0)
                    viewTargetY = -heroMapY;
                // Sideways legs move 6 pixels per step. A 56-pixel step takes 10 steps, reaching
                // 60 and then snapping to the target.
                if(viewTargetX < -heroTargetX)
                {
                    viewTargetX += 6;
                    heroOffsetX -= 6;
                } else
                {
                    viewTargetX -= 6;
                    heroOffsetX += 6;
                }
                if(viewTargetX >= -heroTargetX)
                {
                    viewTargetX = -heroTargetX;
                    viewTargetY = -heroTargetY;
                }
                break;

            case 4: // '\004'
                if(viewTargetY == 0)
                    viewTargetY = -heroMapY;
                if(viewTargetX < -heroTargetX)
                {
                    viewTargetX += 6;
                    heroOffsetX -= 6;
                } else
                {
                    viewTargetX -= 6;
                    heroOffsetX += 6;
                }
                if(viewTargetX <= -heroTargetX)
                {
                    viewTargetX = -heroTargetX;
                    viewTargetY = -heroTargetY;
                }
                break;
            }
            // Follow with the map view only while inside the scrollable bounds
            if(-viewTargetX >= mapCells[(triangularSum(5) - 1) * 3 + 1] + 96 + 12 && -viewTargetX <= mapCells[mapCells.length - 5] - 96 - 12)
                mapFrameX = viewTargetX;
            if(-viewTargetY >= mapCells[mapCells.length - 1] + 135 - ImageCache.images[25].getHeight())
                mapFrameY = viewTargetY;
            // Arrival is detected when the view reaches the target, not from the hero offset.
            if(viewTargetX == -heroTargetX && viewTargetY == -heroTargetY)
            {
                heroOffsetX = 0;
                heroOffsetY = 0;
                walkStep = 0;
                animStarted = false;
                // The waypoint routes are 13→18→22, 13→19→22, 22→19→13 and 22→18→13.
                if(targetLevel == 18)
                {
                    if(currentLevel == 13)
                    {
                        currentLevel = targetLevel;
                        targetLevel = 22;
                    } else
                    {
                        currentLevel = targetLevel;
                        targetLevel = 13;
                    }
                } else
                if(targetLevel == 19)
                {
                    if(currentLevel == 22)
                    {
                        currentLevel = targetLevel;
                        targetLevel = 13;
                    } else
                    {
                        currentLevel = targetLevel;
                        targetLevel = 22;
                    }
                } else
                {
                    currentLevel = targetLevel;
                    return true;
                }
                return false;
            }
            // walkStep runs 2, 3, 4, 5, 6, then back to 3, bounded by the length of scrollDeltas.
            walkStep++;
            if(walkStep < 2)
                walkStep = 2;
            else
            if(walkStep >= scrollDeltas.length)
                walkStep = 3;
            stepClock[2] = 0L;
        }
        return false;
    }

    /**
     * Opens the closed successors of the current level one after the other. The setup records them
     * and resets their progress slots to 0. Every second call the phase goes up and the node being
     * opened takes the phase as its state until it reaches 5, open. At phase 5 a second gate
     * restarts from 0; after the last gate, phase 6 marks the current node 6 and reports done.
     * Example: from level 1 with both closed, node 1 runs phases 1–5, then node 2.
     */
    private boolean updateTileUnlock()
    {
        if(!animStarted)
        {
            if(mapCells[(nextLevelIds[(currentLevel - 1) * 2] - 1) * 3] < 5)
            {
                pendingGateA = nextLevelIds[(currentLevel - 1) * 2] - 1;
                ProgressTracker.levelStates[pendingGateA] = 0;
                ProgressTracker.bestLevels[pendingGateA] = 0;
            } else
            {
                pendingGateA = 0;
            }
            if(mapCells[(nextLevelIds[(currentLevel - 1) * 2 + 1] - 1) * 3] < 5)
            {
                pendingGateB = nextLevelIds[(currentLevel - 1) * 2 + 1] - 1;
                ProgressTracker.levelStates[pendingGateB] = 0;
                ProgressTracker.bestLevels[pendingGateB] = 0;
            } else
            {
                pendingGateB = 0;
            }
            gatePhase = 0;
            gateFrameDelay = 0;
            animStarted = true;
        }
        // The frame is chosen before the phase advances, so it shows the phase from the previous
        // call.
        switch(gatePhase)
        {
        case 0: // '\0'
            gateCellX = 0;
            gateCellY = 0;
            break;

        case 1: // '\001'
            gateCellX = 48;
            gateCellY = 0;
            break;

        case 2: // '\002'
            gateCellX = 96;
            gateCellY = 0;
            break;

        case 3: // '\003'
            gateCellX = 0;
            gateCellY = 50;
            break;

        case 4: // '\004'
            gateCellX = 48;
            gateCellY = 50;
            break;
        }
        gateFrameDelay++;
        if(gateFrameDelay == 2)
        {
            gatePhase++;
            gateFrameDelay = 0;
            if(pendingGateA != 0)
            {
                if(mapCells[pendingGateA * 3] < 5)
                    mapCells[pendingGateA * 3] = gatePhase;
            } else
            if(mapCells[pendingGateB * 3] < 5)
                mapCells[pendingGateB * 3] = gatePhase;
        }
        if(gatePhase == 5)
            if(pendingGateA != 0)
            {
                pendingGateA = 0;
                if(pendingGateB != 0)
                    gatePhase = 0;
            } else
            if(pendingGateB != 0)
                pendingGateB = 0;
        boolean done;
        if(gatePhase == 6)
        {
            mapCells[(currentLevel - 1) * 3] = 6;
            animStarted = false;
            done = true;
        } else
        {
            done = false;
        }
        return done;
    }

    /**
     * Ignored unless idle and standing still. Moves use the MIDP number-key codes 50, 56, 52 and
     * 54 (keys 2, 8, 4 and 6) or the game actions UP, DOWN, LEFT and RIGHT.
     */
    public final void onKeyPressed(int i)
    {
        int j = 0;
        try
        {
            // getGameAction throws for codes that have no game action; j then stays 0 and only the
            // key code is matched.
            j = mainCanvas.getGameAction(i);
        }
        catch(IllegalArgumentException illegalargumentexception) { }
        if(gameState != 1 || targetLevel != currentLevel)
            return;
        // With cheats on, keys 1, 3 and 7 do a full reset, mark the current slot finished and
        // leave through unlock or curtain, or do a partial reset.
        if(mainCanvas.isCheatEnabled())
        {
            if(i == 49)
            {
                resetProgressFull();
                SaveStore.saveGame(ProgressTracker.bestLevels);
                mainCanvas.requestRepaint();
                return;
            }
            if(i == 51)
            {
                ProgressTracker.levelStates[ProgressTracker.getWorldIndex()] = 3;
                ProgressTracker.bestLevels[ProgressTracker.getWorldIndex()] = 3;
                if(saveSlot() == 16)
                    setState(4);
                else
                    setState(3);
                return;
            }
            if(i == 55)
            {
                resetProgressPartial();
                SaveStore.saveGame(ProgressTracker.bestLevels);
                mainCanvas.requestRepaint();
                return;
            }
        }
        // Starts the repeat timer from this press, so updateGame repeats the move after 500 ms.
        repeatClock[1] = System.currentTimeMillis();
        repeatElapsed = 0L;
        if(i == 50 || j == 1)
        {
            heldDirection = 1;
            if(tryMoveUp())
                setState(2);
        } else
        if(i == 56 || j == 6)
        {
            heldDirection = 2;
            if(tryMoveDown())
                setState(2);
        } else
        if(i == 52 || j == 2)
        {
            heldDirection = 3;
            if(tryMoveLeft())
                setState(2);
        } else
        if(i == 54 || j == 5)
        {
            heldDirection = 4;
            if(tryMoveRight())
                setState(2);
        }
    }

    /**
     * The curtain bars are drawn every frame. With curtainHeight at 0 they are empty.
     */
    public final void paint(Graphics g)
    {
        if(mapReady)
            drawGame(g);
        ImageCache.setScreenClip(g);
        g.setColor(20, 28, 74);
        // Curtain bars from top and bottom, curtainHeight tall each.
        g.fillRect(0, 0, 240, curtainHeight);
        g.fillRect(0, 320 - curtainHeight, 240, 320);
        if(gameState == 5)
            drawIris(g);
        if(gameState == 1)
            MessageBox.drawSoftTexts(g);
    }

    /**
     * Any release stops key repeat. In idle, key -6 leaves for screen 2, and -7, key 5 or FIRE
     * shows the message box and runs cycleStage.
     */
    public final void onKeyReleased(int i)
    {
        int j = 0;
        try
        {
            j = mainCanvas.getGameAction(i);
        }
        catch(IllegalArgumentException illegalargumentexception) { }
        heldDirection = 0;
        if(gameState == 1)
        {
            if(i == -6)
            {
                mainCanvas.setNextScreenId(2);
                setState(-1);
            } else
            if(i == -7 || i == 53 || j == 8)
            {
                MessageBox.setShown(true);
                cycleStage();
            }
        }
    }

    /**
     * Returns false once the screen has finished (-1); state 0 does nothing.
     */
    public final boolean tick()
    {
        if(pendingState != -2)
            changeState();
        switch(gameState)
        {
        default:
            break;

        case -1: 
            return false;

        case 1: // '\001'
            updateGame();
            break;

        case 2: // '\002'
            updateTransition();
            break;

        case 3: // '\003'
            updateUnlock();
            break;

        case 4: // '\004'
            updateCurtain();
            break;

        case 5: // '\005'
            updateIris();
            break;
        }
        return true;
    }

    /**
     * Stops key repeat without needing a key event.
     */
    public final void clearInput()
    {
        heldDirection = 0;
    }
}
