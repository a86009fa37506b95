import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class BlockBreakerCanvas extends GameCanvas implements Runnable {
   private static Menu currentScreen;
   /**
    * Track i occupies bytes soundOffsets[i] up to soundOffsets[i + 1] in s.dat. The last entry is
    * the total size, so 17 entries give tracks 0 to 15.
    */
   public static final short[] soundOffsets = new short[]{0, 1093, 1578, 1715, 1793, 1946, 2092, 4596, 4764, 4892, 5012, 5012, 5201, 5429, 5550, 5652, 5760};
   public static boolean freshGame = true;
   public static boolean bonusUnlocked = false;
   public static String[] extraTexts;
   public static boolean demoMode = false;
   public static int[] colors = new int[]{9700036, 131821, 701718, 13303808, 14907656};
   public static int[][] mapPositions = new int[][]{{62, 31}, {14, 39}, {53, 66}, {0, 78}, {27, 112}, {82, 85}, {78, 122}, {92, 50}};
   public static String[] texts;
   public static Sprite titleSprite;
   public static Sprite logoSprite = null;
   public static int posX;
   public static int posY;
   public static int lapStartTime;
   public static int hitCounter;
   public static boolean levelStarted;
   public static int bonusCounter;
   public static Sprite backgroundSprite = null;
   public static Sprite frameSprite = null;
   public static Sprite iconSprite = null;
   public static Sprite cursorSprite = null;
   public static Sprite arrowSprite = null;
   public static int[] levelScores;
   public Image backBuffer = Image.createImage(128, 160);
   public Sprite activeSprite;
   public static boolean cheatsUnlocked = false;
   public int frameCount = 0;
   public static String[] menuItems;
   public static boolean secondChance;
   public static boolean cheatMode;
   public static int cheatIndex = 0;
   public static boolean continueAvailable = false;
   public static int currentMusic = -1;
   public static Sprite[] softkeyIcons;
   public static int selectedStage;
   public static Sprite transitionSprite;
   public static Entity[] entities;
   public static boolean[] achievements;
   public static Sprite[] effectSprites;
   public static Effect[] effects;
   public static Sprite effectSprite;
   public static Effect[] explosions = new Effect[5];
   public static boolean[] stageItems;
   public static boolean[] bonusFound;
   public static boolean[] bonusUsed;
   public static Sprite mapSprite;
   public static Random random = new Random();
   public static int bonusTotal;
   public static int levelScore;
   public static int dialogLine;
   public static int highScore;
   public static Paddle paddle;
   public static Paddle opponentPaddle;
   public static int bonusLevel = 0;
   public static boolean bonusActive = false;
   public static int level = 0;
   public static boolean inBonusStage = false;
   public static boolean bonusRound = false;
   public static Ball[] balls;
   public static int ballCount;
   public static int unlockedStages = 0;
   public static boolean swapDirection;
   public static int lives;
   public static long money = 100L;
   public static int progress = 1;
   public static boolean soundEnabled = true;
   public static int levelCount;
   public static int[] levelOffsets;
   public static int softkeyMode;
   public static int dialogOffset;
   public static int dialogId;
   public static Sprite[] stageIcons;
   public static boolean updateTimer = true;
   public static long timeLeft = 180000L;
   public static boolean timerExpired = false;
   public static int dialogTimer = 0;
   public static int dialogDelay = 0;
   public static int prevKeys;
   public static int pressedKeys;
   public static int keyState;
   public static int releasedKeys;
   public static int state;
   public static boolean paused;
   public static long lastTime;
   public static long lastState;
   public static long lastSoundTime;
   public static byte[] soundData;
   public static int soundRequests;
   public static Player player;
   public static VolumeControl volumeControl;
   public static byte[] resourceData;

   public static final void resetGame() {
      try {
         // Every reset below runs only if deleteRecordStore returns without throwing. The catch
         // skips them all.
         RecordStore.deleteRecordStore("BlockBreaker");
         highScore = 0;
         progress = 0;
         unlockedStages = 0;
         // Bits 0 and 1 open stages 0 and 1. Bit n of unlockedStages marks stage n as open.
         unlockedStages |= 1;
         unlockedStages |= 2;
         money = 100L;
         levelScore = 0;
         inBonusStage = false;
         timerExpired = false;
         lives = 10;
         level = 0;

         for(int index = 0; index <= 13; ++index) {
            achievements[index] = false;
         }

         // 50 entries are 5 stage slots of 10 items each, indexed by slot * 10 + item.
         for(int index = 0; index < 50; ++index) {
            stageItems[index] = false;
         }

         cheatsUnlocked = false;

         for(int index = 0; index < 5; ++index) {
            bonusFound[index] = false;
            bonusUsed[index] = false;
         }

         continueAvailable = false;
         secondChance = false;
         cheatMode = false;
         cheatIndex = 0;
         highScore = 0;
         freshGame = true;
         bonusUnlocked = false;
      } catch (Exception e) {
      }
   }

   // Integer square root.
   public static final int isqrt(int value) {
      if (value == 0) {
         return 0;
      } else {
         // The root of value / 4, doubled, is within one of the root of value. For value = 10:
         // isqrt(2) = 1, doubled gives 2, and since 10 >= 9 the result is 3.
         int root = isqrt(value >> 2) << 1;
         return value < (root + 1) * (root + 1) ? root : root + 1;
      }
   }

   public BlockBreakerCanvas() {
      super(false);
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
      (new Thread(this)).start();
      this.setFullScreenMode(true);
      currentScreen = new Menu(this);
      currentScreen.init();
   }

   public final void keyPressed(int keyCode) {
      if (!paused) {
         // Keys pressed while paused are ignored, as are repeats and releases.
         keyState |= this.mapKey(keyCode);
      }
   }

   public final void keyRepeated(int keyCode) {
      if (!paused) {
         keyState |= this.mapKey(keyCode);
      }
   }

   /**
    * A release is applied at once only if updateKeys already saw the key down in an earlier frame.
    * Otherwise it is deferred to the end of paint, so a press and release within one frame still
    * reads as pressed for that frame.
    */
   public final void keyReleased(int keyCode) {
      if (!paused) {
         Paddle.keyHeld = false;
         if ((prevKeys & this.mapKey(keyCode)) != 0) {
            keyState &= ~this.mapKey(keyCode);
         } else {
            releasedKeys |= this.mapKey(keyCode);
         }
      }
   }

   // Maps a key code to its bit in the key state.
   private final int mapKey(int keyCode) {
      // Each key gets its own bit. 35 is '#', 42 is '*', and 48 to 57 are the digits '0' to '9'.
      // Unknown codes map to 0 and leave the state unchanged.
      switch(keyCode) {
      case -11:
         return 64;
      case -10:
         return 32;
      case -7:
         return 524288;
      case -6:
         return 1048576;
      case -5:
         return 16;
      case -4:
         return 8;
      case -3:
         return 4;
      case -2:
         return 2;
      case -1:
         return 1;
      case 35:
         return 262144;
      case 42:
         return 131072;
      case 48:
         return 65536;
      case 49:
         return 128;
      case 50:
         return 256;
      case 51:
         return 512;
      case 52:
         return 1024;
      case 53:
         return 2048;
      case 54:
         return 4096;
      case 55:
         return 8192;
      case 56:
         return 16384;
      case 57:
         return 32768;
      default:
         return 0;
      }
   }

   private final void updateKeys() {
      // Edge detection: pressedKeys holds only the bits that went down since the previous frame.
      // Held keys stay in keyState but drop out of pressedKeys.
      pressedKeys = ~prevKeys & keyState;
      prevKeys = keyState;
   }

   private final void clearReleasedKeys() {
      keyState &= ~releasedKeys;
      releasedKeys = 0;
   }

   public final void loadLevelIndex() {
      try {
         InputStream in = this.getClass().getResourceAsStream("levels.dat");
         // levels.dat starts with a 2-byte level count, followed by one 4-byte offset per level.
         byte[] countBytes = new byte[2];
         in.read(countBytes);
         levelCount = readShort(countBytes);
         levelOffsets = new int[levelCount];
         byte[] offsetBytes = new byte[4];

         for(int index = 0; index < levelCount; ++index) {
            in.read(offsetBytes);
            levelOffsets[index] = readInt(offsetBytes);
         }

         in.close();
      } catch (Exception e) {
      }

   }

   public final void resumeGame() {
      if (paused) {
         paused = false;
         Display.getDisplay(cMIDlet.instance).setCurrent(this);
      }

      this.repaint();
   }

   public final void pauseGame() {
      paused = true;
   }

   public final void startGame() {
      saveGame();
   }

   public final void run() {
      while(state != -1) {
         long now = System.currentTimeMillis();
         lastState = (long)state;
         Thread.yield();
         long frameStart = now;
         // The countdown only drops in frames where updateTimer was set, and it drops by the time
         // since the previous frame. lastTime is refreshed every frame, so time in frames without
         // the flag is never deducted.
         if (updateTimer) {
            int elapsed = (int)(now - lastTime);
            // The first timed frame counts as zero elapsed instead of the whole clock value since
            // the epoch.
            if (lastTime == 0L) {
               elapsed = 0;
               lastTime = System.currentTimeMillis();
            }

            timeLeft -= (long)elapsed;
            if (timeLeft < 0L) {
               timeLeft = 0L;
            }

            // The flag is cleared each frame, so whoever wants the timer running must set it again
            // every frame.
            updateTimer = false;
         }

         lastTime = now;
         this.repaint();
         this.serviceRepaints();

         // Each frame lasts at least 16 ms, giving about 60 frames per second at most. The wait
         // yields instead of sleeping.
         while(System.currentTimeMillis() - frameStart < 16L) {
            Thread.yield();
         }
      }

      currentScreen.dispose();
      cMIDlet.instance.destroyApp(true);
   }

   public final void paint(Graphics graphics) {
      System.gc();
      // Key bookkeeping brackets the frame. updateKeys runs before render so pressedKeys is
      // current, and clearReleasedKeys runs after it so deferred releases take effect only once
      // the frame has seen the key.
      this.updateKeys();
      Sprite.graphics = graphics;
      System.currentTimeMillis();

      // Exceptions from render are swallowed, so the softkey marker, the banner and the key
      // clearing still run every frame.
      try {
         this.render(graphics);
      } catch (Exception e) {
      }

      if (state == 8) {
         System.out.println("_state=" + state);
      }

      if (softkeyMode >= 1 && state == 5) {
         softkeyIcons[0].frame = 0;
         System.currentTimeMillis();
         drawMarker(graphics, 118, 153, 2, 0);
      }

      if (state != 5) {
         drawBanner(graphics);
      }

      this.clearReleasedKeys();
   }

   public static final void playSound(int sound, int unused) {
      // Only sounds 0 to 19 reach the screen. In states 20 and 47 with music playing, the screen
      // gets -1 instead of the sound.
      if (sound < 20) {
         if (sound < 0) {
            return;
         }

         if (soundEnabled) {
            if (currentMusic >= 0 && (state == 20 || state == 47)) {
               currentScreen.onKey(-1);
               return;
            }

            currentScreen.onKey(sound);
         }
      }

   }

   public static final boolean playMusic(int track) {
      ++soundRequests;
      if (soundData == null) {
         try {
            InputStream in = "".getClass().getResourceAsStream("/s.dat");
            // s.dat is read once into a buffer sized by the last offset and kept for every later
            // call.
            soundData = new byte[soundOffsets[soundOffsets.length - 1]];
            in.read(soundData);
            in.close();
         } catch (Exception e) {
            return false;
         }
      }

      // Requests within 100 ms of the last started track return false without touching the player.
      if (System.currentTimeMillis() - lastSoundTime < 100L) {
         return false;
      } else {
         if (track < 20) {
            try {
               stopMusic(currentMusic);
               player = Manager.createPlayer(new ByteArrayInputStream(soundData, soundOffsets[track], soundOffsets[track + 1] - soundOffsets[track]), "audio/midi");
               player.realize();
               currentMusic = track;
               player.prefetch();
               volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
               volumeControl.setLevel(35);
               player.start();
               currentMusic = track;
               player.getDuration();
               lastSoundTime = System.currentTimeMillis();
            } catch (IOException e) {
               System.out.println("SOUND: " + e);
            } catch (MediaException e) {
               System.out.println("NR=" + track + " EXCEPTION CREATING MEDIA " + e);
            } catch (Exception e) {
               System.out.println("PSR SOUND: " + e);
            }
         }

         // True means the request was not throttled. It is returned even when creating the player
         // failed.
         return true;
      }
   }

   public static final void stopMusic(int track) {
      try {
         // On the first call player is still null. The exception that follows is swallowed, and
         // currentMusic is reset either way.
         player.stop();
         player.deallocate();
         player.close();
         System.gc();
      } catch (Exception e) {
      }

      currentMusic = -1;
   }

   public final boolean inCircle(int x1, int y1, int x2, int y2, int radius) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      // Compares squared distances, so no root is needed. A point exactly on the radius counts as
      // inside.
      if (dx * dx + dy * dy <= radius * radius) {
         return true;
      } else {
         return false;
      }
   }

   public final void drawMap(Graphics graphics, int tick) {
      graphics.setColor(-15958595);
      graphics.fillRect(0, 22, 128, 130);
      graphics.setColor(-13358494);
      graphics.fillRect(0, 0, 128, 22);
      graphics.fillRect(0, 150, 128, 10);
      mapSprite.drawFrame(0, 0, 22, 0);

      for(int stage = 0; stage < 8; ++stage) {
         boolean visible = true;
         boolean marked = false;
         if ((unlockedStages & 1 << stage) != 0) {
            stageIcons[stage].frame = 0;
         } else {
            stageIcons[stage].frame = 2;
         }

         int x = mapPositions[stage][0];
         int y = mapPositions[stage][1];
         if (stage == selectedStage) {
            if ((unlockedStages & 1 << stage) != 0) {
               marked = true;
               // The selected stage blinks with an 8-tick period. An open stage alternates frames
               // 0 and 1 while its marker bobs 2 pixels. A locked stage is hidden for half the
               // period.
               if (tick % 8 < 4) {
                  stageIcons[stage].frame = 0;
               } else {
                  stageIcons[stage].frame = 1;
               }
            } else if (tick % 8 < 4) {
               visible = true;
            } else {
               visible = false;
            }
         }

         if (visible) {
            stageIcons[stage].drawFrame(0, x, y, 0);
         }

         if (marked) {
            if (tick % 8 < 4) {
               // The marker for stage 1 sits 2 pixels higher than for the other stages.
               drawMarker(graphics, mapPositions[stage][0] + stageIcons[stage].width() / 2, mapPositions[stage][1] - 1 - (stage == 1 ? 2 : 0), 2, 65280);
            } else {
               drawMarker(graphics, mapPositions[stage][0] + stageIcons[stage].width() / 2, mapPositions[stage][1] - 3 - (stage == 1 ? 2 : 0), 2, 65280);
            }
         }
      }

   }

   public final void showDialog(int id) {
      dialogLine = 0;
      dialogOffset = 0;
      dialogId = id;
      dialogTimer = 99;
      dialogDelay = 15;
      state = 33;
   }

   public final int stageForBonus(int bonus) {
      switch(bonus) {
      case 0:
         return 0;
      case 1:
         return 2;
      case 2:
         return 4;
      case 3:
         return 5;
      case 4:
         return 6;
      default:
         return 0;
      }
   }

   public final void drawStripes(Graphics graphics, int x1, int y1, int x2, int y2, int step) {
      for(int line = 0; line < 4; ++line) {
         graphics.drawLine((posX >> 8) + x1 + line * step, (posY >> 8) + y1 + line, (posX >> 8) + x2 + line * step, (posY >> 8) + y2 + line);
         graphics.drawLine((posX >> 8) + x1 + line * step, (posY >> 8) + y1 + line + 1, (posX >> 8) + x2 + line * step, (posY >> 8) + y2 + line + 1);
      }

   }

   public final void initEffects() {
      this.releaseEffects();
      effectSprite = effectSprites[0];

      for(int index = 0; index < 5; ++index) {
         explosions[index] = new Effect(effectSprite);
      }

   }

   public final void spawnEffect(int index, int x, int y) {
      // Positions are fixed point with 8 fractional bits. nextInt() % 15 is -14..14, so the effect
      // lands up to 14 pixels either side of the given point.
      int effectX = x - (random.nextInt() % 15 << 8);
      int effectY = y - (random.nextInt() % 15 << 8);
      explosions[index].offset = 0;
      explosions[index].setFrame(0);
      explosions[index].setPosition(effectX, effectY);
      addEffect(explosions[index]);
   }

   public final void releaseSprites() {
      titleSprite = null;
      logoSprite = null;
      backgroundSprite = null;
      frameSprite = null;
      iconSprite = null;
      cursorSprite = null;
      arrowSprite = null;
   }

   public final void releaseEffects() {
      effectSprite = null;
      if (explosions != null) {
         for(int index = 0; index < 5; ++index) {
            explosions[index] = null;
         }
      }

   }

   public final int stageSlot(int stage) {
      switch(stage) {
      case 0:
         return 0;
      case 1:
         return 5;
      case 2:
         return 1;
      case 3:
         return 6;
      case 4:
         return 2;
      case 5:
         return 3;
      case 6:
         return 4;
      case 7:
         return 7;
      default:
         return 5;
      }
   }

   public final void drawStageInfo(Graphics graphics) {
      if ((unlockedStages & 1 << selectedStage) != 0) {
         if (selectedStage != 1 && selectedStage != 3 && selectedStage != 7) {
            int found = 0;
            // stageSlot picks the 10-item block counted here. Stages 1, 3 and 7 show money or
            // fixed text instead of a count.
            int slot = this.stageSlot(selectedStage);

            for(int index = 0; index < 10; ++index) {
               found += stageItems[index + slot * 10] ? 1 : 0;
            }

            drawText(graphics, 0, 61, 14, texts[202] + found, 2);
         }

         if (selectedStage == 1) {
            drawText(graphics, 0, 61, 14, "$" + money + " ", 2);
         }

         if (selectedStage == 3) {
            drawText(graphics, 0, 64, 14, texts[241], 2);
         }

         if (selectedStage == 7) {
            drawText(graphics, 0, 64, 14, texts[240], 2);
         }

         drawText(graphics, 1, 64, 2, texts[25 + selectedStage], 2);
         return;
      }

      if (selectedStage == 3) {
         // texts[244] is split at its first space. The part before goes beside the title, and the
         // rest goes on the lower line.
         int space = texts[244].indexOf(32);
         drawText(graphics, 1, 49, 2, texts[204], 2);
         drawText(graphics, 0, 83, 4, " - " + texts[244].substring(0, space), 2);
      } else {
         drawText(graphics, 1, 64, 2, texts[204], 2);
      }

      if (selectedStage != 7 && selectedStage != 3) {
         drawText(graphics, 0, 64, 14, texts[34], 2);
         return;
      }

      if (selectedStage == 7) {
         drawText(graphics, 0, 64, 14, texts[243], 2);
         return;
      }

      int space = texts[244].indexOf(32);
      drawText(graphics, 0, 64, 14, texts[244].substring(space + 1, texts[244].length()), 2);
   }

   public final void spawnEffectsAtPaddle(int index) {
      spawnParticle(index, posX - 5120, posY + 5888 + 2048);
      spawnParticle(index, posX, posY + 5888);
      spawnParticle(index, posX + 3840, posY + 5888 + 3840);
   }

   public final void checkPaddleHit() {
      // 5120 is 20 pixels and 6656 is 26 pixels in 8.8 fixed point.
      int top = posY + 5120;
      int paddleY = paddle.y;
      int x = posX;
      // The two side points spread further apart the further paddle.y lies below top. With the
      // paddle 10 pixels below, they sit 36 pixels either side of x.
      int leftX = x - 6656 + top - paddleY;
      int rightX = paddleY - top + (x + 6656);
      // A hit needs the paddle to span the centre or either side point.
      if (paddle.right() >= x && paddle.left() <= x || paddle.right() >= leftX && paddle.left() <= leftX || paddle.right() >= rightX && paddle.left() <= rightX) {
         paddle.setFlags(8192);
         ballCount = 0;
         hitCounter = 0;
         lapStartTime = 3;
      }

   }

   public static final void spawnBalls(int count, boolean sticky) {
      for(int index = 0; index < count; ++index) {
         // At most 9 balls. Extra requests beyond that are dropped.
         if (ballCount >= 9) {
            return;
         }

         balls[ballCount] = new Ball(balls[0]);
         // The source ball is picked among the balls present before this call, so at least one
         // must exist. Masking with 4095 keeps the modulo non-negative, and the x jitter stays
         // within plus or minus computeScrollX().
         balls[ballCount].x = balls[(random.nextInt() & 4095) % (ballCount - index)].x + (computeScrollX() - (random.nextInt() & 4095) % (computeScrollX() * 2));
         // New balls always start moving upward, whatever balls[0] is doing.
         balls[ballCount].dy = -Math.abs(balls[0].dy);
         balls[ballCount].reset();
         balls[ballCount].sticky = sticky;
         ++ballCount;
      }

   }

   public static final void growPaddle(Paddle target) {
      // sizeLevel stays within 0..4. At the limit the flag for the current level is set again.
      if (target.sizeLevel < 4) {
         target.sizeLevel++;
      }

      switch(target.sizeLevel) {
      case 1:
         target.setFlags(4096);
         return;
      case 2:
         target.setFlags(128);
         return;
      case 3:
         target.setFlags(1024);
         return;
      case 4:
         target.setFlags(512);
         break;
      default:
         break;
      }

   }

   public static final void shrinkPaddle(Paddle target) {
      // sizeLevel never goes below 0. Shrinking at 0 sets flag 32 again.
      if (target.sizeLevel > 0) {
         target.sizeLevel--;
      }

      switch(target.sizeLevel) {
      case 0:
         target.setFlags(32);
         break;
      case 1:
         target.setFlags(64);
         return;
      case 2:
         target.setFlags(2048);
         return;
      case 3:
         target.setFlags(256);
         return;
      default:
         break;
      }

   }

   public static final void swapPaddles() {
      if (swapDirection) {
         growPaddle(paddle);
         shrinkPaddle(opponentPaddle);
      } else {
         growPaddle(opponentPaddle);
         shrinkPaddle(paddle);
      }

   }

   public static final void advanceLevel() {
      GameScreen.frameStart = false;
      bonusRound = false;
      // Levels past 4 are bonus stages, numbered from 0 as level - 5.
      if (level > 4) {
         bonusLevel = level - 5;
         inBonusStage = true;
         bonusRound = true;
         bonusActive = true;
         selectedStage = 3;
      }

      state = 13;
      transitionSprite.tick = 0;
      // At level 4 without the bonus unlocked, play goes to state 21 instead, and levelScore is
      // kept.
      if (level == 4 && !bonusUnlocked) {
         state = 21;
         selectedStage = 6;
      } else {
         levelScore = 0;
      }

   }

   // Draws a text entry, breaking lines at each '*'.
   public static final void drawMultiline(Graphics graphics, int textIndex, int y, int lineHeight) {
      int start = -1;

      int separator;
      // Each '*' starts a new line lineHeight lower. "A*B" draws A at y and B at y + lineHeight.
      while((separator = texts[textIndex].indexOf("*", start + 1)) != -1) {
         drawText(graphics, 0, 64, y, texts[textIndex].substring(start + 1, separator), 2);
         start = separator;
         y += lineHeight;
      }

      drawText(graphics, 0, 64, y, texts[textIndex].substring(start + 1, texts[textIndex].length()), 2);
   }

   public static final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
      // Three outlines step 1 pixel outward each, around a fill one pixel narrower than width.
      int innerWidth = width - 1;
      graphics.setColor(4456538);
      graphics.fillRect(x, y, innerWidth, height);
      graphics.setColor(7995628);
      graphics.drawRect(x - 2, y - 2, innerWidth + 4, height + 4);
      graphics.setColor(3724031);
      graphics.drawRect(x - 1, y - 1, innerWidth + 2, height + 2);
      graphics.setColor(2765820);
      graphics.drawRect(x, y, innerWidth, height);
   }

   public final void loadResource(String name, int size) {
      resourceData = new byte[size];

      try {
         InputStream in = name.getClass().getResourceAsStream(name);
         in.read(resourceData);
         in.close();
      } catch (Exception e) {
      }

      // Sprite.data is set to the new buffer even if the read failed. The buffer is sized by the
      // caller, and the stream is read with a single call.
      Sprite.data = resourceData;
   }
}
