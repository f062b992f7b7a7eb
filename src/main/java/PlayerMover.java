/*
 * Drives the player sprite on a grid of 22-pixel tiles. Key handlers queue a direction, and
 * updateState, called once per tick, starts, reverses or times the animation. Elapsed milliseconds
 * are accumulated, and once a frame delay has passed advanceFrame steps through frameTable. At the
 * end of a sequence it moves the tile, repeats, chains to another state or returns to idle, and
 * updateOffsets then turns state and frame into pixel offsets for draw. moveMode keeps facing and
 * direction (2 to 4 drawn from one strip, 6 to 8 from the other), while the owning PuzzleScreen
 * answers movement and cursor queries and supplies or takes the carried Penguin.
 */
import javax.microedition.lcdui.Graphics;

/**
 * animState indexes frameTable (1 idle, 2 and 3 walk, 4 and 5 climb, 6 action, 7 pick up, 8 put
 * down, 9 and 10 start and stop climbing), while moveMode 3 and 7 mean facing left and right, 2
 * and 8 climbing up, and 4 and 6 climbing down.
 */
public final class PlayerMover {
   /**
    * Frame delay for every state except walking; it is not final and is shared by all instances.
    */
   private static long slowFrameMillis = 80L;
   /**
    * Shorter delay used only for the walk states 2 and 3.
    */
   private static long fastFrameMillis = 60L;
   // Frame numbers of each animation state, indexed by animState
   private static final byte[][] frameTable = new byte[][]{
           null,
           {1},               // Idle frame
           {2, 3, 4, 5},      // Walk
           {2, 3, 4, 5},      // Walk
           {14, 15, 16, 15},  // Climb
           {14, 15, 16, 15},  // Climb
           {17, 18, 19, 18, 17}, // Action
           {6, 7, 6, 8},      // Pick up
           {8, 6, 7, 6},      // Put down
           {6, 7, 15},        // Start climbing
           {15, 7, 6}         // Stop climbing
   };
   /**
    * Chosen by beginAnimation; states it does not list keep whatever delay was set before.
    */
   private long frameDelayMillis = slowFrameMillis;
   /**
    * Tile column and row; they change only at the end of a forward walk or climb step and in
    * placeAt.
    */
   private byte tileX = 0;
   private byte tileY = 0;
   /**
    * Row 0 of frameTable is null, so placeAt, which sets state 1, must run before draw or any
    * frame step.
    */
   private byte animState = 0;
   /**
    * Set to 1 by lockInput and cleared by any direction request that is accepted; while it is 1, a
    * walk stops at the next tile boundary instead of continuing.
    */
   private byte inputLocked = 0;
   private byte moveMode = 0;
   /**
    * Direction from the last key, read every tick by updateState and at the end of each walk step;
    * only resetToIdle and placeAt clear it.
    */
   private byte queuedMode = 0;
   /**
    * Facing to adopt when a climb step ends in stop-climbing; -1 means none.
    */
   private byte deferredMode = -1;
   /**
    * Held item; when it is non-null, the carrying frames are selected and the item is drawn with
    * the player.
    */
   private Penguin carriedItem = null;
   /**
    * Set by startAction when a node is adjacent, so that frame 2 of the action calls
    * updateNodeAnimation once.
    */
   private boolean pendingAction = false;
   /**
    * Timing slots: [0] is the previous tick time, [1] the current tick time, and [2] the
    * milliseconds accumulated toward the next frame.
    */
   private long[] frameTimes = new long[]{0L, 0L, 0L};
   /**
    * Working copy of queuedMode inside updateState; it is zeroed there when a request is refused,
    * which leaves moveMode unchanged.
    */
   private byte nextMode = 0;
   /**
    * It is 8 only on frame 2 of the action state; it widens the drawn clip by 8 pixels, and for
    * modes 2 to 4 it also shifts the clip left.
    */
   private int carryOffset = 0;
   /**
    * Added to the frame number; 8 selects the carrying frames while idle or walking with an item.
    */
   private int frameBaseOffset = 0;
   /**
    * True from beginAnimation until resetToIdle; only while it is true does updateState run the
    * frame timer and allow reversals.
    */
   private boolean animating = false;
   /**
    * Position within frameTable[animState]; when it reaches the row length, advanceFrame ends the
    * sequence.
    */
   private int frameIndex = 0;
   /**
    * Sub-tile displacement in pixels for the current frame; negative values come from the reversed
    * states 3 and 5.
    */
   private int pixelOffsetX = 0;
   private int pixelOffsetY = 0;
   /**
    * Part of the climb continuation test; beginAnimation(9) and any direction key during a climb
    * set it true.
    */
   private boolean turnReady = true;
   private PuzzleScreen owner;

   public PlayerMover(PuzzleScreen owner) {
      this.owner = owner;
   }

   /**
    * Starts a sequence from its first frame and picks the delay: walking uses fastFrameMillis and
    * the other listed states use slowFrameMillis.
    */
   private void beginAnimation(byte state) {
      this.frameIndex = 0;
      this.setAnimState(state);
      this.animating = true;
      switch(this.animState) {
         case 1:
         case 4:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
            this.frameDelayMillis = slowFrameMillis;
            break;
         case 2:
         case 3:
            this.frameDelayMillis = fastFrameMillis;
      }

      // Entering start-climbing re-arms turnReady for the climb that follows.
      if (this.animState == 9) {
         this.turnReady = true;
      }

   }

   /**
    * Turns back mid-sequence by mirroring the frame index, so the sprite reverses from where it
    * is: at frame 1 of a 4-frame walk it resumes at 4 - 1 - 1 = 2.
    */
   private void beginReversedAnimation(byte state) {
      this.animState = state;
      this.frameIndex = frameTable[this.animState].length - this.frameIndex - 1;
      // Restarting the timer holds the mirrored frame on screen for a full delay, and
      // updateOffsets applies its offset now rather than at the next frame step.
      this.frameTimes[1] = System.currentTimeMillis();
      this.frameTimes[2] = 0L;
      this.updateOffsets();
   }

   /**
    * Unlike beginAnimation, it leaves animating and the delay untouched, so it is used to chain
    * states inside a running animation.
    */
   private void setAnimState(byte state) {
      this.frameIndex = 0;
      this.animState = state;
   }

   /**
    * Climbing modes collapse to a facing (2 and 4 become 3, 6 and 8 become 7), and the queue and
    * lock are cleared, so a further move needs a new queue call.
    */
   private void resetToIdle() {
      this.animState = 1;
      switch(this.moveMode) {
         case 2:
         case 4:
            this.moveMode = 3;
            break;
         case 6:
         case 8:
            this.moveMode = 7;
      }

      this.inputLocked = 0;
      this.queuedMode = 0;
      this.frameIndex = 0;
      this.animating = false;
      this.updateOffsets();
   }

   /**
    * draw reads these results, so this runs after each frame step and after every state change
    * that is meant to show at once.
    */
   private void updateOffsets() {
      switch(this.animState) {
         case 0:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
            this.frameBaseOffset = 0;
            this.pixelOffsetX = 0;
            this.pixelOffsetY = 0;
            break;
         case 1:
            if (this.isCarrying()) {
               this.frameBaseOffset = 8;
            } else {
               this.frameBaseOffset = 0;
            }

            this.pixelOffsetX = 0;
            this.pixelOffsetY = 0;
            break;
         case 2:
            if (this.isCarrying()) {
               this.frameBaseOffset = 8;
            } else {
               this.frameBaseOffset = 0;
            }

            // In integer division 22 / 4 is 5, so walk frames sit 0, 5, 10 and 15 pixels along;
            // the jump to the next tile happens in advanceFrame.
            this.pixelOffsetX = this.frameIndex * (22 / frameTable[this.animState].length);
            this.pixelOffsetY = 0;
            break;
         case 3:
            if (this.isCarrying()) {
               this.frameBaseOffset = 8;
            } else {
               this.frameBaseOffset = 0;
            }

            // The same steps are measured from -22 (-22, -17, -12, -7), so a reversed walk slides
            // back toward the current tile without changing it.
            this.pixelOffsetX = this.frameIndex * (22 / frameTable[this.animState].length) - 22;
            this.pixelOffsetY = 0;
            break;
         case 4:
            this.frameBaseOffset = 0;
            this.pixelOffsetX = 0;
            // Climbing uses the same 5-pixel steps vertically; draw adds or subtracts them
            // depending on moveMode.
            this.pixelOffsetY = this.frameIndex * (22 / frameTable[this.animState].length);
            break;
         case 5:
            this.frameBaseOffset = 0;
            this.pixelOffsetX = 0;
            this.pixelOffsetY = this.frameIndex * (22 / frameTable[this.animState].length) - 22;
      }

      // Frame 2 of the action (frame number 19) is drawn 8 pixels wider, and every other frame
      // uses 0.
      if (this.animState == 6 && this.frameIndex == 2) {
         this.carryOffset = 8;
      } else {
         this.carryOffset = 0;
      }

   }

   /**
    * Called by updateState once per elapsed delay; at the end of each sequence it moves the tile
    * and chooses the next state.
    */
   private void advanceFrame() {
      ++this.frameIndex;
      // This is checked before the end-of-sequence test, so it fires on the third action frame,
      // and pendingAction keeps it to one call.
      if (this.animState == 6 && this.frameIndex == 2 && this.pendingAction) {
         this.owner.updateNodeAnimation();
         this.pendingAction = false;
      }

      if (this.frameIndex == frameTable[this.animState].length) {
         switch(this.animState) {
            case 1:
               this.resetToIdle();
               break;
            case 2:
               // Mode 3 walks left and any other mode walks right; the tile changes only when a
               // forward walk finishes.
               if (this.moveMode == 3) {
                  --this.tileX;
               } else {
                  ++this.tileX;
               }

               // A locked walk stops at this tile. Otherwise a different queued direction is
               // adopted and the walk restarts at once, or the same direction continues while the
               // owner allows another step.
               if (this.inputLocked != 1) {
                  if (this.queuedMode != this.moveMode) {
                     this.moveMode = this.queuedMode;
                     this.frameIndex = 0;
                     return;
                  }

                  if (this.moveMode == 3) {
                     if (this.owner.canMoveLeft()) {
                        this.frameIndex = 0;
                        return;
                     }

                     this.resetToIdle();
                     return;
                  }

                  if (this.owner.canMoveRight()) {
                     this.frameIndex = 0;
                     return;
                  }

                  this.resetToIdle();
                  return;
               }

               this.resetToIdle();
               break;
            case 3:
               // A reversed walk ends back on its own tile, so tileX stays the same; continuing
               // switches to the forward walk, state 2.
               if (this.inputLocked != 1) {
                  if (this.queuedMode != this.moveMode) {
                     this.moveMode = this.queuedMode;
                     this.setAnimState((byte)2);
                     return;
                  }

                  if (this.moveMode == 3) {
                     if (this.owner.canMoveLeft()) {
                        this.setAnimState((byte)2);
                        return;
                     }

                     this.resetToIdle();
                     return;
                  }

                  if (this.owner.canMoveRight()) {
                     this.setAnimState((byte)2);
                     return;
                  }

                  this.resetToIdle();
                  return;
               }

               this.resetToIdle();
               break;
            case 4:
               // Up (modes 2 and 8) decrements tileY and down increments it. The climb repeats
               // while the next step is allowed and either canMoveDown or turnReady is false;
               // otherwise it plays stop-climbing and takes any deferred facing.
               if (this.moveMode != 4 && this.moveMode != 6) {
                  --this.tileY;
                  if (this.owner.canMoveUp() && (!this.owner.canMoveDown() || !this.turnReady)) {
                     this.frameIndex = 0;
                  } else {
                     this.setAnimState((byte)10);
                     if (this.deferredMode > -1) {
                        this.moveMode = this.deferredMode;
                        this.deferredMode = -1;
                     }
                  }
               } else {
                  ++this.tileY;
                  if (this.owner.canMoveDownSafe() && (!this.owner.canMoveDown() || !this.turnReady)) {
                     this.frameIndex = 0;
                  } else {
                     this.setAnimState((byte)10);
                     if (this.deferredMode > -1) {
                        this.moveMode = this.deferredMode;
                        this.deferredMode = -1;
                     }
                  }
               }
               break;
            case 5:
               // A reversed climb returns to its own tile without changing tileY, then applies the
               // same continue-or-stop test to choose state 4 or 10.
               if (this.moveMode != 4 && this.moveMode != 6) {
                  if (this.owner.canMoveUp() && (!this.owner.canMoveDown() || !this.turnReady)) {
                     this.setAnimState((byte)4);
                     return;
                  }

                  this.setAnimState((byte)10);
                  return;
               }

               if (this.owner.canMoveDownSafe() && (!this.owner.canMoveDown() || !this.turnReady)) {
                  this.setAnimState((byte)4);
                  return;
               }

               this.setAnimState((byte)10);
               return;
            // The end of the action clears the owner's pending keys, then falls through to the
            // same idle reset as stop-climbing.
            case 6:
               this.owner.resetPendingKeys();
            case 10:
               this.resetToIdle();
               break;
            case 7:
               this.resetToIdle();
               break;
            case 8:
               // Over a linked cell, the held item is placed on this tile and the swapped item is
               // picked up by the pick-up animation; otherwise the item is pushed back and the
               // player goes idle empty-handed.
               if (this.owner.isCursorOnLinked()) {
                  this.carriedItem.setPosition(this.tileX, this.tileY);
                  this.carriedItem = this.owner.swapNodeState();
                  this.beginAnimation((byte)7);
                  return;
               }

               this.owner.pushNode();
               this.carriedItem.setPosition(this.tileX, this.tileY);
               this.carriedItem = null;
               this.resetToIdle();
               break;
            case 9:
               // Start-climbing leads straight into the first climb step.
               this.setAnimState((byte)4);
               break;
            default:
               break;
         }
      }

   }

   /**
    * Row-major cell number with 11 cells per row: tile (3, 2) gives 2 * 11 + 3 = 25.
    */
   public final int getCellIndex() {
      return this.tileY * 11 + this.tileX;
   }

   /**
    * Places the player idle on a tile; an x below 6 faces right (mode 7) and any other faces left
    * (mode 3), so x = 5 faces right.
    */
   public final void placeAt(byte x, byte y) {
      this.tileX = x;
      this.tileY = y;
      this.inputLocked = 0;
      this.queuedMode = 0;
      if (x < 6) {
         this.animState = 1;
         this.moveMode = 7;
      } else {
         this.animState = 1;
         this.moveMode = 3;
      }

      this.updateOffsets();
   }

   /**
    * The carried item is drawn first and the player over it, clipped 22 + carryOffset wide and 34
    * tall; tileY * 22 + 80 + 22 minus the image height puts the sprite's bottom at the bottom of
    * the tile row.
    */
   public final void draw(Graphics g) {
      switch(this.moveMode) {
         case 2:
         case 3:
            if (this.carriedItem != null) {
               this.carriedItem.drawFrame(g, this.tileX * 22 - this.pixelOffsetX - this.carryOffset, this.tileY * 22 + 80 - ImageCache.images[28].getHeight() + 22 - this.pixelOffsetY, this.moveMode, this.frameIndex, this.animState, this.tileX, this.tileY);
            }

            // Strip 28 is read from its right end: frame n starts at width - n * 22, so with a
            // 440-pixel-wide strip idle frame 1 would start at 418; an up climb subtracts
            // pixelOffsetY.
            ImageCache.drawImageClipped(g, ImageCache.images[28], ImageCache.images[28].getWidth() - ((frameTable[this.animState][this.frameIndex] + this.frameBaseOffset) * 22) - this.carryOffset, 0, 22 + this.carryOffset, 34, this.tileX * 22 - this.pixelOffsetX - this.carryOffset - 1, this.tileY * 22 + 80 - ImageCache.images[28].getHeight() + 22 - this.pixelOffsetY, 0);
            break;
         case 4:
            if (this.carriedItem != null) {
               // Mode 4 climbs down, so the vertical offset is added.
               this.carriedItem.drawFrame(g, this.tileX * 22 - this.pixelOffsetX - this.carryOffset, this.tileY * 22 + 80 - ImageCache.images[28].getHeight() + 22 + this.pixelOffsetY, this.moveMode, this.frameIndex, this.animState, this.tileX, this.tileY);
            }

            ImageCache.drawImageClipped(g, ImageCache.images[28], ImageCache.images[28].getWidth()- ((frameTable[this.animState][this.frameIndex] + this.frameBaseOffset) * 22) - this.carryOffset, 0, 22 + this.carryOffset, 34, this.tileX * 22 - this.pixelOffsetX - this.carryOffset - 1, this.tileY * 22 + 80 - ImageCache.images[28].getHeight() + 22 + this.pixelOffsetY, 0);
            break;
         case 6:
         case 7:
            if (this.carriedItem != null) {
               this.carriedItem.drawFrame(g, this.tileX * 22 + this.pixelOffsetX, this.tileY * 22 + 80 - ImageCache.images[29].getHeight() + 22 + this.pixelOffsetY, this.moveMode, this.frameIndex, this.animState, this.tileX, this.tileY);
            }

            // Strip 29 is read from its left end: frame n starts at (n - 1) * 22, so idle frame 1
            // starts at 0 and carrying idle frame 1 + 8 starts at 176.
            ImageCache.drawImageClipped(g, ImageCache.images[29], (frameTable[this.animState][this.frameIndex] + this.frameBaseOffset - 1) * 22, 0, 22 + this.carryOffset, 34, this.tileX * 22 + this.pixelOffsetX - 1, this.tileY * 22 + 80 - ImageCache.images[29].getHeight() + 22 + this.pixelOffsetY, 0);
            break;
         case 8:
            if (this.carriedItem != null) {
               // Mode 8 climbs up, so the vertical offset is subtracted.
               this.carriedItem.drawFrame(g, this.tileX * 22 + this.pixelOffsetX, this.tileY * 22 + 80 - ImageCache.images[29].getHeight() + 22 - this.pixelOffsetY, this.moveMode, this.frameIndex, this.animState, this.tileX, this.tileY);
            }

            ImageCache.drawImageClipped(g, ImageCache.images[29], (frameTable[this.animState][this.frameIndex] + this.frameBaseOffset - 1) * 22, 0, 22 + this.carryOffset, 34, this.tileX * 22 + this.pixelOffsetX - 1, this.tileY * 22 + 80 - ImageCache.images[29].getHeight() + 22 - this.pixelOffsetY, 0);
      }

   }

   public final byte getMoveMode() {
      return this.moveMode;
   }

   public final byte getTileX() {
      return this.tileX;
   }

   public final byte getTileY() {
      return this.tileY;
   }

   /**
    * Matches the x at which draw places the strip-29 sprite; for modes 2 to 4, draw subtracts the
    * offset instead.
    */
   public final int getPixelX() {
      return this.tileX * 22 + this.pixelOffsetX - 1;
   }

   /**
    * Tile row top plus the vertical offset, without the image-height alignment that draw applies.
    */
   public final int getPixelY() {
      return this.tileY * 22 + 80 + this.pixelOffsetY;
   }

   public final boolean isIdle() {
      return this.animState == 1;
   }

   public final boolean isCarrying() {
      return this.carriedItem != null;
   }

   public final boolean isClimbing() {
      return this.animState == 4 || this.animState == 9 || this.animState == 5 || this.animState == 10;
   }

   /**
    * When not animating, it validates the queued direction and starts a walk, turn or climb; while
    * animating it handles only reversals; in both cases it then advances a frame once enough time
    * has passed.
    */
   public final void updateState() {
      this.nextMode = this.queuedMode;
      if (!this.animating) {
         if (this.nextMode != 0) {
            switch(this.nextMode) {
               case 2:
               case 8:
                  if (this.owner.canMoveUp()) {
                     this.beginAnimation((byte)9);
                  } else {
                     this.nextMode = 0;
                  }
                  break;
               case 3:
                  // Left while facing right only turns: resetToIdle clears the queue and the
                  // assignment below sets mode 3, so walking needs another left request.
                  if (this.moveMode == 3) {
                     if (this.owner.canMoveLeft()) {
                        this.beginAnimation((byte)2);
                     } else {
                        this.nextMode = 0;
                     }
                  } else {
                     this.resetToIdle();
                  }
                  break;
               case 4:
               case 6:
                  if (this.owner.canMoveDownSafe()) {
                     this.beginAnimation((byte)9);
                  } else {
                     this.nextMode = 0;
                  }
                  break;
               case 7:
                  if (this.moveMode == 7) {
                     if (this.owner.canMoveRight()) {
                        this.beginAnimation((byte)2);
                     } else {
                        this.nextMode = 0;
                     }
                  } else {
                     this.resetToIdle();
                  }
            }

            // A refused request zeroed nextMode, so moveMode changes only for an accepted move;
            // queuedMode stays set, so the refused move is tried again on each tick.
            if (this.nextMode != 0) {
               this.moveMode = this.nextMode;
               this.nextMode = 0;
            }
         }
      } else if (this.nextMode != 0) {
         // Only an opposite direction acts mid-animation, and only once, because moveMode flips
         // first: climbing down in mode 4 at climb frame 1, an up request gives mode 2 and
         // reversed state 5 at frame 2.
         switch(this.nextMode) {
            case 2:
            case 8:
               if (this.moveMode == 4) {
                  this.moveMode = 2;
                  if (this.animState == 4) {
                     this.beginReversedAnimation((byte)5);
                  } else {
                     this.beginReversedAnimation((byte)4);
                  }
               } else if (this.moveMode == 6) {
                  this.moveMode = 8;
                  if (this.animState == 4) {
                     this.beginReversedAnimation((byte)5);
                  } else {
                     this.beginReversedAnimation((byte)4);
                  }
               }
               break;
            case 3:
               if (this.moveMode == 7) {
                  this.moveMode = 3;
                  if (this.animState == 2) {
                     this.beginReversedAnimation((byte)3);
                  } else {
                     this.beginReversedAnimation((byte)2);
                  }
               }
               break;
            case 4:
            case 6:
               if (this.moveMode == 2) {
                  this.moveMode = 4;
                  if (this.animState == 4) {
                     this.beginReversedAnimation((byte)5);
                  } else {
                     this.beginReversedAnimation((byte)4);
                  }
               } else if (this.moveMode == 8) {
                  this.moveMode = 6;
                  if (this.animState == 4) {
                     this.beginReversedAnimation((byte)5);
                  } else {
                     this.beginReversedAnimation((byte)4);
                  }
               }
               break;
            case 7:
               if (this.moveMode == 3) {
                  this.moveMode = 7;
                  if (this.animState == 2) {
                     this.beginReversedAnimation((byte)3);
                  } else {
                     this.beginReversedAnimation((byte)2);
                  }
               }
         }
      }

      // With a 60 ms delay and 25 ms ticks, the frame advances on the third tick (75 ms), and the
      // reset drops the extra 15 ms.
      if (this.animating) {
         this.frameTimes[0] = this.frameTimes[1];
         this.frameTimes[1] = System.currentTimeMillis();
         this.frameTimes[2] += this.frameTimes[1] - this.frameTimes[0];
         if (this.frameTimes[2] >= this.frameDelayMillis) {
            this.advanceFrame();
            // Offsets are recomputed straight after the step, so a new tile and frame 0 are drawn
            // together rather than the new tile with the old offset.
            this.updateOffsets();
            this.frameTimes[2] = 0L;
         }
      }

   }

   /**
    * Makes a walk in progress stop at the next tile boundary.
    */
   public final void lockInput() {
      this.inputLocked = 1;
   }

   public final void queueLeft() {
      // During a climb the key is queued and also saved as the facing for when the climb ends;
      // during start or stop climbing only that deferred facing is set; action, pick-up and
      // put-down ignore it.
      switch(this.animState) {
         case 4:
         case 5:
            this.turnReady = true;
            this.deferredMode = 3;
         default:
            this.queuedMode = 3;
            this.inputLocked = 0;
            break;
         case 6:
         case 7:
         case 8:
            break;
         case 9:
         case 10:
            this.deferredMode = 3;
      }

   }

   /**
    * Mirror of queueLeft for facing right (mode 7).
    */
   public final void queueRight() {
      switch(this.animState) {
         case 4:
         case 5:
            this.turnReady = true;
            this.deferredMode = 7;
         default:
            this.queuedMode = 7;
            this.inputLocked = 0;
            break;
         case 6:
         case 7:
         case 8:
            break;
         case 9:
         case 10:
            this.deferredMode = 7;
      }

   }

   public final void queueUp() {
      // Ignored while walking and in the one-shot states; otherwise the request keeps the current
      // side, so modes 2 to 4 queue 2 and modes 6 to 8 queue 8.
      switch(this.animState) {
         case 2:
         case 3:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
            break;
         case 4:
         case 5:
            this.turnReady = true;
         default:
            switch(this.moveMode) {
               case 2:
                  this.queuedMode = 2;
                  break;
               case 3:
                  this.queuedMode = 2;
                  break;
               case 4:
                  this.queuedMode = 2;
                  break;
               case 6:
                  this.queuedMode = 8;
                  break;
               case 7:
                  this.queuedMode = 8;
                  break;
               case 8:
                  this.queuedMode = 8;
            }

            this.inputLocked = 0;
      }

   }

   /**
    * Ignored in the same states as queueUp; a down request during a climb re-arms turnReady.
    */
   public final void queueDown() {
      switch(this.animState) {
         case 2:
         case 3:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
            break;
         case 4:
         case 5:
            this.turnReady = true;
         default:
            // Same side rule as queueUp: modes 2 to 4 give 4, modes 6 to 8 give 6.
            switch(this.moveMode) {
               case 2:
                  this.queuedMode = 4;
                  break;
               case 3:
                  this.queuedMode = 4;
                  break;
               case 4:
                  this.queuedMode = 4;
                  break;
               case 6:
                  this.queuedMode = 6;
                  break;
               case 7:
                  this.queuedMode = 6;
                  break;
               case 8:
                  this.queuedMode = 6;
            }

            this.inputLocked = 0;
      }

   }

   /**
    * Empty-handed over a linked cell, it takes the owner's item and plays pick-up; when carrying
    * over an empty wall or linked cell it only starts put-down, and advanceFrame releases the item
    * when that animation ends.
    */
   public final void interactWithItem() {
      if (!this.isCarrying() && this.owner.isCursorOnLinked()) {
         this.beginAnimation((byte)7);
         this.carriedItem = this.owner.popNode();
      } else if (this.isCarrying() && (this.owner.isCursorOnEmptyWall() || this.owner.isCursorOnLinked())) {
         this.beginAnimation((byte)8);
      }

   }

   public final void startAction() {
      if (this.isIdle()) {
         // Actions start only from idle; without a target the animation still plays, but
         // updateNodeAnimation is not called.
         if (this.owner.isCursorNextToNode()) {
            this.pendingAction = true;
         }

         // beginAnimation leaves state 1, so further startAction calls are ignored until the
         // action returns the player to idle.
         this.beginAnimation((byte)6);
      }

   }
}
