/*
 * Runs a vertical cloud-hopping game on a MIDP canvas. A thread started on it calls update once
 * every frameDelay milliseconds; update advances whichever screen gameState selects and draws that
 * screen into an off-screen buffer, and paint only copies the buffer to the display. keyPressed
 * changes gameState and the jump, menu and cheat fields that update reads on the next frame.
 * During play the angel stands on one of a short stack of cloud rows held in parallel arrays in
 * world coordinates; scrollY moves the view up after each climb, and rows and background strips
 * that drop below the view are recycled at the top. Three high scores are loaded from a record
 * store at construction and written back when a game is lost.
 */
package angel;

import com.siemens.mp.game.Vibrator;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own Runnable: a thread started on it runs run, while key events arrive in
 * keyPressed, and both read and write the same fields.
 */
class CloudGameCanvas extends Canvas implements Runnable {
   Display display;
   Angel midlet;
   Random random = new Random();
   Image buffer;
   Graphics bufferGraphics;
   RecordStorage store;
   MelodyPlayer melodyMain;
   MelodyPlayer melodyGameOver;
   MelodyPlayer melodyLanding;
   MelodyPlayer melodyMiss;
   static final int STATE_0 = 0;
   static final int STATE_1 = 1;
   static final int STATE_2 = 2;
   static final int STATE_3 = 3;
   static final int STATE_4 = 4;
   static final int STATE_5 = 5;
   static final int STATE_6 = 6;
   static final int STATE_7 = 7;
   static final int STATE_8 = 8;
   static final int STATE_9 = 9;
   static final int STATE_10 = 10;
   static final int STATE_11 = 11;
   static final int STATE_12 = 12;
   static final int STATE_13 = 13;
   static final int STATE_14 = 14;
   static final int STATE_15 = 15;
   static final int STATE_16 = 16;
   static final int STATE_17 = 17;
   static final int STATE_18 = 18;
   static final int ZERO_A = 0;
   static final int RIGHT = 1;
   static final int LEFT = 2;
   static final int THREE = 3;
   static final int FOUR = 4;
   static final int TWENTY_A = 20;
   static final int TWENTY_B = 20;
   static final int ZERO_B = 0;
   static final int ONE_A = 1;
   static final int SIX = 6;
   static final int ONE_B = 1;
   static final int TWO_A = 2;
   static final int ONE_C = 1;
   static final int TWO_B = 2;
   static final int THREE_B = 3;
   static final int FOUR_B = 4;
   static final int FIVE = 5;
   static final int ZERO_C = 0;
   static final int ONE_D = 1;
   /**
    * Index 0 is the standing pose, and 1 and 2 alternate while airborne, as drawGame chooses;
    * drawEnding reuses the same three frames.
    */
   Image[] angelImages = new Image[3];
   /**
    * Day and night sets of ten strips, each strip drawn 20 pixels below the next one up;
    * drawBackground picks an image by bgIndex modulo 10.
    */
   Image[] backgroundImages = new Image[10];
   Image[] nightImages = new Image[10];
   Image cloudImage;
   Image disCloudImage;
   Image heartImage;
   /**
    * Two animation frames each, picked by frameToggle; evilFlip chooses between this array and
    * evilRevImages.
    */
   Image[] evilImages = new Image[2];
   Image menuImage;
   Image scrollImage;
   Image scoreImage;
   Image titleImage;
   Image menuPointerImage;
   /**
    * The icon for item type t is itemImages[t - 1], so types 1 to 5 map onto these five entries.
    */
   Image[] itemImages = new Image[5];
   /**
    * Digit images 0 to 9, indexed directly by digit value in drawHud.
    */
   Image[] numberImages = new Image[10];
   Image[] evilRevImages = new Image[2];
   /**
    * Frame 0 shows first and frame 1 second after a devil hit, as fxTimer counts down.
    */
   Image[] smokeImages = new Image[2];
   /**
    * Each note array is handed to a MelodyPlayer together with the duration array that follows it,
    * and each pair has matching lengths.
    */
   int[] landingNotes = new int[]{48, 52, 55};
   int[] landingDurations = new int[]{4, 4, 4};
   int[] missNotes = new int[]{36, 48, 36};
   int[] missDurations = new int[]{4, 4, 4};
   int[] mainNotes = new int[]{44, 56, 54, 53, 51, 49, 48, 44, 51, 49, 46, 49, 51, 53, 54, 53, 51, 49, 48, 46, 41, 46, 49, 48, 44, 48, 51, 49, 51, 53, 54, 56, 54, 53, 51, 49, 48, 49};
   int[] mainDurations = new int[]{2, 9, 3, 3, 9, 3, 3, 3, 3, 9, 3, 3, 3, 3, 9, 3, 2, 3, 3, 9, 2, 3, 3, 9, 2, 3, 3, 9, 2, 3, 3, 2, 3, 3, 2, 3, 3, 1};
   int[] gameOverNotes = new int[]{47, 57, 50, 49, 47, 52, 50, 52, 54, 57, 50, 52, 50, 49, 50, 49, 47, 45, 47, 49, 38, 49, 47, 45, 57, 45, 57, 55, 54, 55, 43, 45, 50, 49, 50, 43, 42};
   int[] gameOverDurations = new int[]{3, 3, 3, 2, 3, 3, 2, 3, 9, 3, 3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 2, 3, 2, 3, 2, 2, 2, 3, 3, 2, 2, 2, 3, 2, 3, 1};
   /**
    * Listed in item-type order, so itemNames[t - 1] describes the effect applyItem gives to
    * pendingItem t.
    */
   static String[] itemNames = new String[]{":Next cloud skip", ":Next cloud stop", ":Speed up", ":Speed down", ":Add one life"};
   /**
    * drawIntroText writes one entry per frame; joined together the entries equal the string it
    * centers, so the letters end up centered as a whole word.
    */
   static String[] developerLetters = new String[]{"S", "k", "y", "w", "a", "r", "d", " ", "S", "o", "f", "t/"};
   /**
    * Drawn on the second intro line in the same way, starting at intro frame 12.
    */
   static String[] publisherLetters = new String[]{"C", "L", "O", "U", "D", "-", "M", "E", "D", "I", "A"};
   /**
    * Text screens show five of these lines at a time, so each text array needs at least five
    * entries; the trailing empty strings pad the last page.
    */
   static String[] creditsText = new String[]{"Skyward Soft:", "www.skywardsoft.", "example", "", "Cloud-Media:", "www.cloud-media.", "example", ""};
   static String[] objectiveText = new String[]{"This is about an", "angel who lost", "her wings as", "result of her", "sin and came", "to earth. The", "punishment she", "receives is to", "step 199 clouds", "to find her way", "back to heaven.", "Will she be able", "to go to heaven", "with all the", "obstructions", "from devils..", ""};
   static String[] instructionText = new String[]{"The aim of this", "game to raise ", "the angel without", "wing to the", "cloud. The cloud", "moves left-right", "or up and down", "position in", "the screen.", "The aim is to", "raise the angel", "to each cloud at", "right timing.", "If the angel is", "not raised to", "the next cloud", "and delayed the", "devil appears", "and obstructs", "the angel from", "moving to the", "next cloud.", "If delayed by", "100 seconds the", "devil kills the", "angel. If the", "angel moves up", "199 clouds the", "game clears.", ""};
   static String[] prayerText = new String[]{"\"Dear God I will", "never be bad", "again.\" The angel", "who returned to", "heaven promised", "that she will ", "never sin and the", "God gave back", "her wings."};
   /**
    * keyPressed acts on menuCursor positions 0 to 9 in this order, and entries 5 and 6 are
    * rewritten when sound or vibration is toggled; as static fields the rewritten labels are
    * shared by every instance.
    */
   static String[] mainMenuItems = new String[]{"Start game", "Score", "Objective", "Instruction", "Key controls", "Sound on", "Vibrator on", "Item", "Credits", "Exit"};
   /**
    * Positions 0 to 7 are handled by state 15 in keyPressed; entries 3 and 4 are rewritten
    * together with the main menu's entries 5 and 6.
    */
   static String[] pauseMenuItems = new String[]{"Pause", "Resume", "Restart", "Sound on", "Vibrator on", "Key controls", "Back to menu", "Exit"};
   static String[] gameOverItems = new String[]{"Restart", "Back to menu", "Exit"};
   /**
    * Flips between 0 and 1 every frame to pick two-frame sprites and the streak pattern.
    */
   int frameToggle;
   /**
    * Cycles 0, 1, 2 every frame and gives the floating item its bob.
    */
   int animCycle;
   /**
    * Frames since start; run switches to state 18 when it reaches 550, and in that state
    * keyPressed closes the app only after 604.
    */
   int ticks;
   /**
    * Frame counter of the current screen: intro length, title blink and ending steps.
    */
   int stateTimer;
   int introIndex;
   /**
    * Shared by the menus and text screens: the highlighted entry in popups, the first visible line
    * in text screens; menu choices that change screen set it back to 0.
    */
   int menuCursor;
   /**
    * Row arrays run in parallel, indexed from the bottom row (0) to the top row (rowCount - 1);
    * rowY is a world y, and a row's screen y is rowY + scrollY.
    */
   int[] cloudX = new int[20];
   int[] rowY = new int[20];
   /**
    * 0 moves right by cloudStep with no bounds, 1 and 2 bounce horizontally, and 3 and 4 bounce
    * horizontally while also drifting vertically once the view has settled.
    */
   int[] cloudMode = new int[20];
   int[] cloudStep = new int[20];
   int[] cloudMin = new int[20];
   int[] cloudMax = new int[20];
   /**
    * Index into cloudData of the pattern each row was built from, used to pick the next pattern
    * when rows are recycled.
    */
   int[] patternIndex = new int[20];
   /**
    * Number of cloud rows alive at once: 80 / 36 + 1 gives 3.
    */
   int rowCount;
   /**
    * 0 at level start, 1 while the landed row is being scrolled down from upperY, 2 once it sits
    * on bottomY.
    */
   int climbPhase;
   /**
    * Screen lines that row positions are compared with: upperY at the top, middleY just below it,
    * bottomY where a settled landed row rests.
    */
   int middleY;
   int upperY;
   int bottomY;
   /**
    * Counts down the vanishing-cloud animation drawn under the angel after a landing.
    */
   int landedTimer;
   int spare;
   /**
    * First row index drawClouds draws; rows below it are left out.
    */
   int drawStart;
   /**
    * Five digit slots of the cheat entry; the value 10 marks an empty slot.
    */
   int[] cheatCode = new int[5];
   /**
    * Background strips run in parallel like the rows: bgY is a world y, bgIndex picks the image
    * and bgType cycles alongside it.
    */
   int[] bgY = new int[20];
   int[] bgIndex = new int[20];
   int[] bgType = new int[20];
   /**
    * Added to every world y to get a screen y; it only grows, moving the view upward as the angel
    * climbs.
    */
   int scrollY;
   int bgCount;
   /**
    * 0 day, 1 day with falling streaks, 2 night; drawBackground sets it from the score.
    */
   int effectMode;
   /**
    * x of the angel while airborne, fixed to the cloud's x when the jump starts and reset to it on
    * a miss.
    */
   int landX;
   /**
    * World y of the top of the angel sprite; standing on row i means angelY == rowY[i] - 17.
    */
   int angelY;
   /**
    * checkFall computes the arc from jumpBaseY, jumpTime and jumpVelocity; a nonzero jumpVelocity
    * is what keeps checkFall running each frame.
    */
   int jumpBaseY;
   int jumpTime;
   int jumpVelocity;
   int chargeCount;
   int chargeLimit;
   /**
    * Distances between the angel and the next cloud that checkLanding tests for a landing.
    */
   int horizGap;
   int vertGap;
   /**
    * landedRow is the row the angel stands on, and nextRow the row above it that she must reach.
    */
   int landedRow;
   int nextRow;
   /**
    * 0 standing, 1 airborne after a jump key.
    */
   int jumpState;
   /**
    * 2 after a landing, 1 after a miss; updateDrawStart reads the value 2.
    */
   int landKind;
   int angelFrame;
   /**
    * 1 while updateClimb is still scrolling the view, which blocks jumping.
    */
   int scrolling;
   int cooldown;
   int flashTimer;
   /**
    * Selects the screen in update and the key handling in keyPressed; the values 1 to 18 are the
    * cases handled there.
    */
   int gameState;
   /**
    * Starts at 7, drops by one per miss and ends the game at 0.
    */
   int lives;
   /**
    * Counts steps climbed; reaching 200 starts the ending.
    */
   int score;
   int cheatIndex;
   int savedStep;
   int savedMode;
   int savedX;
   int offsetY;
   /**
    * itemX and itemY are screen coordinates; itemBaseY is the y the bob is measured from.
    */
   int itemX;
   int itemY;
   int itemBaseY;
   /**
    * 0 to 6 from spawnItem; only 1 to 5 have icons and effects.
    */
   int itemType;
   int moveType;
   /**
    * 1 once the angel has touched the item, which parks it off screen.
    */
   int itemTaken;
   int moveRange;
   int moveDir;
   /**
    * Item effect waiting to be applied by applyItem on the next landing.
    */
   int pendingItem;
   /**
    * For the stop item: 1 while the item was taken on the current jump, 0 after the next jump
    * starts.
    */
   int swapMode;
   int hitDist;
   int hitDy;
   int absDx;
   int absDy;
   int fxX;
   int fxY;
   boolean soundOn;
   boolean vibrateOn;
   /**
    * cheatEntered is set once FIRE ends the entry, cheatResult when the digits matched, and
    * cheatActive stops misses from costing lives.
    */
   boolean cheatResult;
   boolean cheatEntered;
   boolean cheatActive;
   /**
    * Width follows the canvas; viewHeight is fixed at 80 in the constructor.
    */
   int viewWidth;
   int textX;
   int cheatTimer;
   int viewHeight;
   /**
    * Milliseconds run sleeps between frames.
    */
   int frameDelay;
   /**
    * Top three scores in descending order; each fills four bytes of the stored record.
    */
   int[] highScores;
   /**
    * Cloud patterns, each {x, mode, step, min, max}, copied into the row arrays by initRows and
    * shiftRows.
    */
   int[][] cloudData;
   boolean running;
   /**
    * Tells the key-controls screen whether to go back to play or to the title.
    */
   boolean fromPause;
   /**
    * Set when Pause is chosen so drawPause repaints the board once under its box.
    */
   boolean redrawBoard;
   int unusedA;
   int unusedB;
   int unusedC;
   /**
    * Devil position on screen, its horizontal direction and the facing used to pick its image.
    */
   int evilX;
   int evilY;
   int evilDir;
   int evilFlip;
   /**
    * Frames since the last landing or miss, capped at 198; it decides when the devil appears and
    * attacks.
    */
   int evilTimer;
   /**
    * Frames left of the smoke puff after a devil hit.
    */
   int fxTimer;
   int itemCooldown;

   public CloudGameCanvas(Display display, Angel midlet) {
      // Because the height is fixed at 80, the buffer, the row spacing and the anchor lines all
      // assume an 80-pixel play area whatever the canvas height is.
      this.viewWidth = this.getWidth();
      this.viewHeight = 80;
      this.highScores = new int[3];
      // Fifty patterns of {x, mode, step, min, max}; every mode-0 pattern has step 0, so those
      // clouds stay put, and a max of viewWidth - 16 stops the cloud's left edge 16 pixels short
      // of the right side.
      this.cloudData = new int[][]{{50, 0, 0, 10, this.viewWidth - 16}, {18, 1, 7, 10, this.viewWidth - 16}, {60, 0, 0, 10, this.viewWidth - 16}, {70, 2, 7, 10, this.viewWidth - 16}, {30, 1, 5, 40, this.viewWidth - 16}, {60, 0, 0, 10, this.viewWidth - 16}, {70, 2, 7, 10, this.viewWidth - 16}, {40, 4, 8, 10, this.viewWidth - 16}, {40, 0, 0, 10, this.viewWidth - 16}, {40, 3, 4, 20, this.viewWidth - 16}, {8, 1, 7, 10, this.viewWidth - 16}, {50, 4, 6, 10, this.viewWidth - 16}, {70, 0, 0, 10, this.viewWidth - 16}, {90, 2, 7, 10, this.viewWidth - 16}, {8, 3, 7, 10, this.viewWidth - 16}, {40, 0, 0, 10, this.viewWidth - 16}, {40, 3, 4, 30, 60}, {40, 1, 3, 30, 80}, {40, 0, 0, 10, this.viewWidth - 16}, {18, 1, 7, 10, this.viewWidth - 16}, {70, 4, 7, 10, this.viewWidth - 16}, {40, 2, 5, 10, this.viewWidth - 16}, {50, 0, 0, 10, this.viewWidth - 16}, {60, 3, 8, 10, this.viewWidth - 16}, {60, 2, 7, 10, this.viewWidth - 16}, {40, 3, 3, 30, 84}, {70, 2, 14, 40, this.viewWidth - 16}, {50, 3, 7, 30, 74}, {40, 0, 0, 10, this.viewWidth - 16}, {10, 2, 14, 10, this.viewWidth - 16}, {40, 1, 7, 15, this.viewWidth - 16}, {30, 0, 0, 15, this.viewWidth - 16}, {80, 2, 3, 15, 74}, {70, 0, 0, 15, this.viewWidth - 16}, {20, 3, 7, 15, this.viewWidth - 16}, {40, 1, 14, 15, this.viewWidth - 16}, {60, 4, 8, 15, this.viewWidth - 16}, {40, 0, 0, 15, this.viewWidth - 16}, {40, 1, 7, 30, this.viewWidth - 16}, {40, 2, 4, 20, 80}, {40, 0, 0, 15, this.viewWidth - 16}, {10, 3, 12, 15, this.viewWidth - 16}, {80, 2, 7, 15, this.viewWidth - 16}, {70, 0, 0, 15, this.viewWidth - 16}, {20, 1, 8, 30, 80}, {40, 1, 10, 15, this.viewWidth - 16}, {60, 4, 5, 30, this.viewWidth - 16}, {40, 0, 0, 15, this.viewWidth - 16}, {40, 2, 4, 15, this.viewWidth - 16}, {40, 1, 9, 15, this.viewWidth - 16}};
      this.display = display;
      this.midlet = midlet;

      // All images load inside one try, so an exception at any file ends loading there and leaves
      // that image and every later one null.
      try {
         this.titleImage = Image.createImage("/title.png");

         int i;
         for(i = 0; i < this.backgroundImages.length; ++i) {
            this.backgroundImages[i] = Image.createImage("/background" + i + ".png");
            this.nightImages[i] = Image.createImage("/nightback" + i + ".png");
         }

         for(i = 0; i < this.evilImages.length; ++i) {
            this.evilImages[i] = Image.createImage("/evil" + i + ".png");
            this.evilRevImages[i] = Image.createImage("/evil_rev" + i + ".png");
         }

         for(i = 0; i < this.angelImages.length; ++i) {
            this.angelImages[i] = Image.createImage("/angel" + i + ".png");
         }

         for(i = 0; i < this.smokeImages.length; ++i) {
            this.smokeImages[i] = Image.createImage("/smoke" + i + ".png");
         }

         this.cloudImage = Image.createImage("/cloud.png");
         this.disCloudImage = Image.createImage("/dis_cloud.png");
         this.heartImage = Image.createImage("/heart.png");

         for(i = 0; i < this.itemImages.length; ++i) {
            this.itemImages[i] = Image.createImage("/item" + i + ".png");
         }

         this.menuImage = Image.createImage("/menu.png");
         this.scrollImage = Image.createImage("/scroll.png");
         this.menuPointerImage = Image.createImage("/menupointer.png");

         for(i = 0; i < this.numberImages.length; ++i) {
            this.numberImages[i] = Image.createImage("/num" + i + ".png");
         }

         this.scoreImage = Image.createImage("/score.png");
      } catch (Exception e) {
      }

      // Record 1 holds the three high scores as 12 bytes.
      this.store = new RecordStorage("angel");

      byte[] data;
      try {
         data = new byte[12];

         int j;
         for(j = 0; j < data.length; ++j) {
            data[j] = 0;
         }

         // A new store gets two zero-filled records; only record 1 is read here and later
         // rewritten by saveScore.
         if (this.store.isEmpty()) {
            this.store.addRecord(data);
            this.store.addRecord(data);
         } else {
            data = this.store.readRecord(1);
         }

         // each high score is stored as four big-endian bytes
         for(j = 0; j < this.highScores.length; ++j) {
            this.highScores[j] = (data[j * 4] & 0xFF) << 24 | (data[j * 4 + 1] & 0xFF) << 16 | (data[j * 4 + 2] & 0xFF) << 8 | (data[j * 4 + 3] & 0xFF);
         }
      } catch (Exception e) {
         // Scores not parsed before an exception keep the zeros of their new array.
         e.printStackTrace();
      }

      // All screens draw into this buffer, and paint copies it to the display.
      this.buffer = Image.createImage(this.viewWidth, this.viewHeight);
      this.bufferGraphics = this.buffer.getGraphics();
      this.melodyMain = new MelodyPlayer();
      this.melodyGameOver = new MelodyPlayer();
      this.melodyLanding = new MelodyPlayer();
      this.melodyMiss = new MelodyPlayer();
      // One player per sound, each with its own notes, so playSound only has to pick a player.
      this.melodyMain.setNotes(this.mainNotes, this.mainDurations);
      this.melodyGameOver.setNotes(this.gameOverNotes, this.gameOverDurations);
      this.melodyLanding.setNotes(this.landingNotes, this.landingDurations);
      this.melodyMiss.setNotes(this.missNotes, this.missDurations);
      this.running = true;
      this.soundOn = true;
      this.vibrateOn = true;
      // 170 ms per frame, about six frames a second; the ending slows this to 300 ms and restores
      // 170 ms when it finishes.
      this.frameDelay = 170;
      // resetGame leaves gameState at 1, so the first frames show the letter-by-letter intro.
      this.resetGame();
   }

   // draws the splash text one letter per frame
   void drawIntroText() {
      // The buffer is not cleared between intro frames, so each call adds one letter and the
      // earlier letters stay visible.
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      this.bufferGraphics.setFont(font);
      this.bufferGraphics.setColor(0);
      if (this.introIndex == 0) {
         // Subtraction binds before the shift, so this is (viewWidth - width) / 2: a width of 101
         // and a text width of 61 give textX 20.
         this.textX = this.viewWidth - font.stringWidth("Skyward Soft/") >> 1;
         this.bufferGraphics.drawString(developerLetters[this.introIndex], this.textX, 24, 20);
      } else if (this.introIndex < 12) {
         // Steps right by the width of the letter drawn on the previous frame, so the letters line
         // up as if drawn as one string.
         this.textX += font.stringWidth(developerLetters[this.introIndex - 1]);
         this.bufferGraphics.drawString(developerLetters[this.introIndex], this.textX, 24, 20);
      } else if (this.introIndex == 12) {
         // Frame 12 starts the second word on its own line at y 42, centered the same way.
         this.textX = this.viewWidth - font.stringWidth("CLOUD-MEDIA") >> 1;
         this.bufferGraphics.drawString(publisherLetters[this.introIndex - 12], this.textX, 42, 20);
      } else if (this.introIndex < 23) {
         // Indexes are shifted by 12 for the second array: frame 13 advances by the width of
         // publisherLetters[0] and draws publisherLetters[1].
         this.textX += font.stringWidth(publisherLetters[this.introIndex - 13]);
         this.bufferGraphics.drawString(publisherLetters[this.introIndex - 12], this.textX, 42, 20);
      }

   }

   public void paint(Graphics graphics) {
      // Only copies the buffer; a repaint shows whatever the last update drew there.
      synchronized(graphics) {
         graphics.drawImage(this.buffer, 0, 0, 20);
      }
   }

   public void run() {
      // Each pass sleeps frameDelay ms and then advances one frame, so game speed is tied to
      // frames, not to elapsed time.
      while(this.running) {
         try {
            Thread.sleep(this.frameDelay);
         } catch (Exception e) {
         }

         this.update();
         ++this.ticks;
         // At frame 550 any screen, play included, is replaced by state 18; at 170 ms a frame that
         // is about 94 seconds if the delay never changed.
         if (this.ticks == 550) {
            this.gameState = 18;
         }
      }

   }

   void resetGame() {
      this.unusedA = 0;
      this.unusedC = 0;
      this.effectMode = 0;
      this.scrollY = 0;
      // One strip more than fits: 80 / 20 + 1 gives 5 strips of 20 pixels, so one can sit partly
      // off screen while the view scrolls.
      this.bgCount = this.viewHeight / 20 + 1;
      this.itemTaken = 0;
      this.startLevel();
      // Set after startLevel, so the intro plays before any game starts.
      this.gameState = 1;
   }

   void startLevel() {
      this.landedRow = 0;
      this.nextRow = this.landedRow + 1;
      // At height 80 this gives 3 rows, bottomY 71, middleY 71 - 2 * 32 + 3 = 10 and upperY 71 - 2
      // * 32 = 7, the lines that updateClimb and updateClouds compare row screen positions with.
      this.rowCount = this.viewHeight / 36 + 1;
      this.bottomY = this.viewHeight - 9;
      if (this.viewHeight < 120) {
         this.middleY = this.bottomY - this.viewHeight / 36 * 32 + 3;
         this.upperY = this.bottomY - (this.viewHeight - 10) / 35 * 32;
      } else {
         this.middleY = this.bottomY - this.viewHeight / 36 * 34;
         this.upperY = this.bottomY - (this.viewHeight - 10) / 35 * 34;
      }

      this.jumpState = 0;
      this.landKind = 0;
      // Seven lives, which drawHud shows as six hearts.
      this.lives = 7;
      this.score = 0;
      this.flashTimer = 3;

      // Strips stack upward 20 pixels apart from y 80, so five strips sit at 80, 60, 40, 20 and 0.
      for(int i = 0; i < this.bgCount; ++i) {
         this.bgIndex[i] = i % 14;
         this.bgType[i] = i % 4;
         this.bgY[i] = this.viewHeight - 20 * i;
      }

      this.effectMode = 0;
      this.scrollY = 0;
      this.climbPhase = 0;
      // The angel starts standing: jumpBaseY 54 equals rowY[0] - 17 for the bottom row at 71, the
      // test checkLanding and drawGame use for standing.
      this.landX = 50;
      this.jumpBaseY = this.viewHeight - 26;
      this.angelY = this.jumpBaseY;
      this.jumpVelocity = 0;
      this.jumpTime = 0;
      this.landedTimer = 0;
      this.drawStart = 0;
      this.savedMode = 0;
      this.savedX = 0;
      this.savedStep = 0;
      this.swapMode = 0;
      this.itemType = 0;
      this.pendingItem = 0;
      this.itemTaken = 0;
      this.itemCooldown = 0;
      this.evilTimer = 0;
      this.fxTimer = 0;
      this.evilFlip = 0;
      this.evilDir = 0;
      this.evilX = 0;
      this.evilY = 0;
      this.moveRange = 0;
      // -10 keeps the item off screen until spawnItem places it.
      this.itemX = -10;
      this.itemY = -10;
      this.moveDir = 0;
      this.unusedB = 0;
      // Rows are built last because initRows reads rowCount and bottomY set above.
      this.initRows();
   }

   void initRows() {
      for(int i = 0; i < this.rowCount; ++i) {
         // Row i takes pattern i, so every new level starts from the first patterns.
         this.patternIndex[i] = i % 50;
         if (this.viewHeight < 120) {
            // 32-pixel spacing on short screens puts the rows at 71, 39 and 7, the top one on
            // upperY.
            this.rowY[i] = this.bottomY - 32 * i;
         } else {
            this.rowY[i] = this.bottomY - 34 * i;
         }

         this.cloudX[i] = this.cloudData[this.patternIndex[i]][0];
         this.cloudMode[i] = this.cloudData[this.patternIndex[i]][1];
         this.cloudStep[i] = this.cloudData[this.patternIndex[i]][2];
         this.cloudMin[i] = this.cloudData[this.patternIndex[i]][3];
         this.cloudMax[i] = this.cloudData[this.patternIndex[i]][4];
      }

   }

   /**
    * Called on every frame of climb phase 1, so a fresh item is rolled each frame while the view
    * scrolls.
    */
   void spawnItem() {
      // Type 0 to 6; type 0 is parked off screen by update, and type 6 is neither drawn nor
      // applied.
      this.itemType = this.randRange(0, 7);
      this.itemX = this.randRange(10, this.viewWidth - 19);
      if (this.viewHeight < 120) {
         // On short screens the item always starts 20 pixels below the second row's screen line,
         // whatever its type.
         this.itemY = this.rowY[1] + this.scrollY + 20;
      } else if (this.itemType == 1 || this.itemType == 2) {
         this.itemY = this.rowY[1] + this.scrollY + 20;
      } else {
         // On taller screens types other than 1 and 2 start 10 to 30 pixels below a random row.
         int row = this.randRange(0, this.rowCount);
         this.offsetY = this.randRange(10, 31);
         this.itemY = this.rowY[row] + this.scrollY + this.offsetY;
      }

      this.itemBaseY = this.itemY;
      // 0 and 1 patrol around the next cloud, 2 to 5 sweep the screen width.
      this.moveType = this.randRange(0, 6);
      this.itemTaken = 0;
   }

   /**
    * Returns a value from min up to max - 1; max must exceed min, otherwise the modulo divides by
    * zero.
    */
   int randRange(int min, int max) {
      int value = this.random.nextInt();
      if (value < 0) {
         value = -value;
      }

      return value % (max - min) + min;
   }

   void resetDevil() {
      this.evilFlip = this.randRange(0, 2);
      // The devil restarts at x 10 or 110 depending on evilFlip, always at y 10.
      this.evilX = 10 + this.evilFlip * 100;
      this.evilY = 10;
   }

   void moveItem() {
      // A new range is drawn every frame, so the turning point around the next cloud jitters
      // between 5 and 59 pixels.
      this.moveRange = this.randRange(5, 60);
      switch(this.moveType) {
      case 0:
         if (this.moveDir == 0) {
            this.itemX += 3;
            // Turns back at whichever limit comes first: the random distance right of
            // cloudX[nextRow] or the right margin.
            if (this.itemX > this.cloudX[this.nextRow] + this.moveRange || this.itemX > this.viewWidth - 15) {
               this.moveDir = 1;
            }
         } else if (this.moveDir == 1) {
            this.itemX -= 3;
            if (this.itemX < this.cloudX[this.nextRow] - this.moveRange || this.itemX < 10) {
               this.moveDir = 0;
            }
         }

         // animCycle 0, 1, 2 lifts the item up to 2 pixels above its base to make it bob.
         this.itemY = this.itemBaseY - this.animCycle;
         break;
      case 1:
         // Same patrol as type 0, but starting leftward.
         if (this.moveDir == 0) {
            this.itemX -= 3;
            if (this.itemX < this.cloudX[this.nextRow] - this.moveRange || this.itemX < 10) {
               this.moveDir = 1;
            }
         } else if (this.moveDir == 1) {
            this.itemX += 3;
            if (this.itemX > this.cloudX[this.nextRow] + this.moveRange || this.itemX > this.viewWidth - 15) {
               this.moveDir = 0;
            }
         }

         this.itemY = this.itemBaseY - this.animCycle;
         break;
      case 2:
      case 3:
      case 4:
      case 5:
         // Types 2 to 5 ignore the cloud and sweep 6 pixels a frame between x 20 and viewWidth -
         // 15, clamped at each end.
         if (this.moveDir == 0) {
            this.itemX -= 6;
            if (this.itemX <= 20) {
               this.itemX = 20;
               this.moveDir = 1;
            }
         } else if (this.moveDir == 1) {
            this.itemX += 6;
            if (this.itemX >= this.viewWidth - 15) {
               this.itemX = this.viewWidth - 15;
               this.moveDir = 0;
            }
         }

         this.itemY = this.itemBaseY - this.animCycle;
      }

   }

   void resetJump() {
      // Clears jumpTime so the next arc in checkFall starts from its base.
      this.chargeCount = 0;
      this.chargeLimit = 100;
      this.jumpTime = 0;
   }

   void shiftBackground() {
      // Drops strip 0, the bottom one, by moving every strip down one slot.
      for(int i = 0; i < this.bgCount - 1; ++i) {
         this.bgIndex[i] = this.bgIndex[i + 1];
         this.bgType[i] = this.bgType[i + 1];
         this.bgY[i] = this.bgY[i + 1];
      }

      // The new top strip sits 20 pixels above the old top; its index runs modulo 15 while
      // drawBackground takes it modulo 10, so index 12 shows image 2.
      this.bgY[this.bgCount - 1] = this.bgY[this.bgCount - 2] - 20;
      this.bgIndex[this.bgCount - 1] = (this.bgIndex[this.bgCount - 2] + 1) % 15;
      this.bgType[this.bgCount - 1] = (this.bgType[this.bgCount - 2] + 1) % 5;
   }

   void fillBackground() {
      boolean shifted;
      do {
         shifted = false;
         // bgY[0] + scrollY beyond viewHeight means the bottom strip's top edge is below the
         // screen, so it is recycled; the loop repeats in case one frame scrolled past more than
         // one strip.
         if (this.bgY[0] + this.scrollY > this.viewHeight) {
            this.shiftBackground();
            shifted = true;
         }
      } while(shifted);

   }

   void shiftRows() {
      // Drops the bottom row by copying each row one slot down; landedRow is not changed here, and
      // checkLanding finds the angel's row again from angelY on the next frame.
      for(int i = 0; i < this.rowCount - 1; ++i) {
         this.patternIndex[i] = this.patternIndex[i + 1];
         this.cloudX[i] = this.cloudX[i + 1];
         this.rowY[i] = this.rowY[i + 1];
         this.cloudMode[i] = this.cloudMode[i + 1];
         this.cloudStep[i] = this.cloudStep[i + 1];
         this.cloudMin[i] = this.cloudMin[i + 1];
         this.cloudMax[i] = this.cloudMax[i + 1];
      }

      // The new top row takes the next pattern, modulo 50, with that pattern's position and motion,
      // and sits one row spacing above the row below it.
      this.patternIndex[this.rowCount - 1] = (this.patternIndex[this.rowCount - 2] + 1) % 50;
      // Every pass writes the same top slot, so the pass with j = rowCount - 1 writes last and
      // settles the values from the newly assigned pattern.
      for(int j = 0; j < this.rowCount; ++j) {
         this.cloudX[this.rowCount - 1] = this.cloudData[this.patternIndex[j]][0];
         this.cloudMode[this.rowCount - 1] = this.cloudData[this.patternIndex[j]][1];
         this.cloudStep[this.rowCount - 1] = this.cloudData[this.patternIndex[j]][2];
         this.cloudMin[this.rowCount - 1] = this.cloudData[this.patternIndex[j]][3];
         this.cloudMax[this.rowCount - 1] = this.cloudData[this.patternIndex[j]][4];
      }

      // Keeps the same 32-pixel spacing that initRows used on short screens.
      if (this.viewHeight < 120) {
         this.rowY[this.rowCount - 1] = this.rowY[this.rowCount - 2] - 32;
      } else {
         this.rowY[this.rowCount - 1] = this.rowY[this.rowCount - 2] - 34;
      }

   }

   void fillRows() {
      boolean shifted;
      do {
         shifted = false;
         // Once the bottom row's screen y passes viewHeight it is dropped and a new row is added
         // on top; with bottomY 71 and 32-pixel spacing that happens when the row reaches 81, ten
         // pixels after the lower row arrives at the bottom.
         if (this.rowY[0] + this.scrollY > this.viewHeight) {
            this.shiftRows();
            shifted = true;
         }
      } while(shifted);

   }

   void checkItemHit() {
      // Item coordinates are screen values, so the angel's world y gets scrollY added, and +17
      // measures from her feet; she collects the item only during a jump and only when it lies
      // within 9 pixels of that point both ways.
      this.hitDist = this.abs(this.itemX - this.landX);
      this.hitDy = this.angelY + this.scrollY + 17 - this.itemY;
      if (this.jumpState == 1 && this.hitDist < 10 && this.hitDy < 10 && this.hitDy > -10) {
         // Types 0 and 6 have no case here, but itemTaken is still set below, which hides them.
         switch(this.itemType) {
         case 1:
            this.pendingItem = 1;
            break;
         case 2:
            this.pendingItem = 2;
            // swapMode 1 marks the stop item as taken on this jump; applyItem freezes clouds on
            // the next landing.
            this.swapMode = 1;
            break;
         case 3:
            this.pendingItem = 3;
            break;
         case 4:
            this.pendingItem = 4;
            break;
         case 5:
            this.pendingItem = 5;
         }

         this.itemTaken = 1;
      }

   }

   void updateDrawStart() {
      // Once a landing has settled at the bottom, rows below the landed one are no longer drawn;
      // while the view scrolls all rows draw again and the vanishing-cloud animation is cut short.
      if (this.landKind == 2 && this.climbPhase == 2) {
         this.drawStart = this.landedRow;
      } else if (this.climbPhase == 1) {
         this.drawStart = 0;
         this.landedTimer = 0;
      }

   }

   void updateClimb() {
      for(int i = 0; i < this.rowCount; ++i) {
         // Phase 1 starts when the landed row's screen line is upperY and phase 2 when it reaches
         // bottomY; in between the phase stays as it was.
         if (this.rowY[this.landedRow] + this.scrollY == this.upperY) {
            this.climbPhase = 1;
         } else if (this.rowY[this.landedRow] + this.scrollY == this.bottomY) {
            this.climbPhase = 2;
         }

         // Scrolls only while she stands on the landed row: 5 pixels a step until the row is
         // within 15 pixels of the bottom, then 1 pixel until it sits on bottomY, so from 7 the
         // row goes 12, 17 ... 62, 67, then 68, 69, 70, 71. The check repeats once per row, so one
         // frame can take up to rowCount steps.
         if (this.climbPhase == 1 && this.angelY == this.rowY[this.landedRow] - 17) {
            if (this.rowY[this.landedRow] + this.scrollY < this.viewHeight - 15) {
               this.scrollY += 5;
            } else if (this.viewHeight - 15 <= this.rowY[this.landedRow] + this.scrollY && this.rowY[this.landedRow] + this.scrollY < this.bottomY) {
               ++this.scrollY;
            }

            // This is 1 while the view is still scrolling, and keyPressed blocks jumps in that
            // state.
            this.scrolling = 1;
         } else {
            this.scrolling = 0;
         }
      }

   }

   void updateClouds() {
      for(int i = 0; i < this.rowCount; ++i) {
         // screenY is taken before this frame's move and is what the vertical-drift test uses.
         int screenY = this.rowY[i] + this.scrollY;
         // cloudMode doubles as the direction. 1 and 3 move right, 2 and 4 move left, and each
         // flips to its partner when it is clamped at cloudMax or cloudMin.
         switch(this.cloudMode[i]) {
         case 0:
            // Mode 0 has no bounds; mode-0 patterns and frozen clouds have step 0, so they stay
            // still.
            this.cloudX[i] += this.cloudStep[i];
            break;
         case 1:
            this.cloudX[i] += this.cloudStep[i];
            if (this.cloudX[i] >= this.cloudMax[i]) {
               this.cloudX[i] = this.cloudMax[i];
               this.cloudMode[i] = 2;
            }
            break;
         case 2:
            this.cloudX[i] -= this.cloudStep[i];
            if (this.cloudX[i] <= this.cloudMin[i]) {
               this.cloudX[i] = this.cloudMin[i];
               this.cloudMode[i] = 1;
            }
            break;
         case 3:
            this.cloudX[i] += this.cloudStep[i];
            // While settled, modes 3 and 4 also drift the row 1 pixel a frame, 3 downward and 4
            // upward, except when its screen line is exactly one of the three anchor lines, where
            // the drift stops.
            if (this.climbPhase == 2 && screenY != this.middleY && screenY != this.bottomY && screenY != this.upperY) {
               ++this.rowY[i];
            }

            if (this.cloudX[i] >= this.cloudMax[i]) {
               this.cloudX[i] = this.cloudMax[i];
               this.cloudMode[i] = 4;
            }
            break;
         case 4:
            this.cloudX[i] -= this.cloudStep[i];
            if (this.climbPhase == 2 && screenY != this.middleY && screenY != this.bottomY && screenY != this.upperY) {
               --this.rowY[i];
            }

            if (this.cloudX[i] <= this.cloudMin[i]) {
               this.cloudX[i] = this.cloudMin[i];
               this.cloudMode[i] = 3;
            }
         }
      }

   }

   void checkFall() {
      // y = base - t * (v - t) with t rising by 2 a frame; with v = 13 the heights above base are
      // 22, 36, 42, 40, 30, 12 and then negative, so the apex is 42 pixels up at t = 6, while a
      // devil hit's v = 5 rises at most 6 pixels.
      this.jumpTime += 2;
      this.angelY = this.jumpBaseY - this.jumpTime * (this.jumpVelocity - this.jumpTime);
      // More than 100 pixels below the landed row counts as a miss; with v = 13 that is t(t - 13)
      // > 117, first true at t = 20, ten frames after the jump.
      if (this.angelY > this.rowY[this.landedRow] + 100) {
         this.evilTimer = 0;
         this.jumpState = 0;
         // A miss puts her back standing on the cloud she jumped from and clears the arc.
         this.landX = this.cloudX[this.landedRow];
         this.angelY = this.rowY[this.landedRow] - 17;
         this.jumpBaseY = this.angelY;
         this.resetJump();
         this.jumpVelocity = 0;
         // A pending stop item is used up: if it was taken on this jump the motion of the row
         // above the next one is saved, otherwise the saved motion is given back to the next row.
         if (this.pendingItem == 2) {
            if (this.swapMode == 1) {
               this.savedStep = this.cloudStep[this.nextRow + 1];
               this.savedMode = this.cloudMode[this.nextRow + 1];
               this.pendingItem = 0;
            } else if (this.swapMode == 0) {
               this.cloudStep[this.nextRow] = this.savedStep;
               this.cloudMode[this.nextRow] = this.savedMode;
               this.pendingItem = 0;
            }
         } else {
            this.pendingItem = 0;
         }

         this.flashTimer = 3;
         this.landKind = 1;
         this.playSound(3);
         if (this.vibrateOn) {
            // Vibrates with an argument of 300 on a miss when vibration is on.
            Vibrator.triggerVibrator(300);
         }

         // Lives never go below 0 here, and cheatActive leaves them unchanged; update ends the
         // game when they reach 0.
         if (this.lives > 0 && !this.cheatActive) {
            --this.lives;
         }
      }

   }

   void applyItem() {
      // Runs at the moment of landing, before checkLanding updates landedRow, so nextRow (equal to
      // landedRow + 1) is the cloud just reached and nextRow + 1 the one above it.
      switch(this.pendingItem) {
      case 1:
         // Skip places her 17 pixels above the upperY screen line in world terms and adds rowCount
         // - 2 to the score, which is 1 with three rows.
         this.angelY = this.upperY - 17 - this.scrollY;
         this.score += this.rowCount - 2;
         this.pendingItem = 0;
         this.itemCooldown = 5;
         break;
      case 2:
         // Stop taken on this jump: remembers the motion and x of the row above, stops both the
         // cloud just reached and that row, and moves the row above to the same x; pendingItem
         // stays 2 so the motion can be given back after the next jump.
         if (this.swapMode == 1) {
            this.savedStep = this.cloudStep[this.nextRow + 1];
            this.savedMode = this.cloudMode[this.nextRow + 1];
            this.savedX = this.cloudX[this.nextRow + 1];
            this.cloudStep[this.landedRow + 1] = 0;
            this.cloudStep[this.nextRow + 1] = 0;
            this.cloudMode[this.landedRow + 1] = 0;
            this.cloudMode[this.nextRow + 1] = 0;
            this.cloudX[this.nextRow + 1] = this.cloudX[this.landedRow + 1];
            this.itemCooldown = 5;
         } else if (this.swapMode == 0) {
            // After another jump, which sets swapMode 0, the saved motion goes to nextRow, and x
            // is restored too when the saved mode is 0.
            this.cloudStep[this.nextRow] = this.savedStep;
            this.cloudMode[this.nextRow] = this.savedMode;
            if (this.cloudMode[this.nextRow] == 0) {
               this.cloudX[this.nextRow] = this.savedX;
            }

            this.pendingItem = 0;
         }
         break;
      case 3:
         if (this.cloudMode[this.nextRow + 1] != 0) {
            // Speeds up the cloud above: steps over 10 gain 3 and smaller ones double, so 7
            // becomes 14 and 14 becomes 17; a mode-0 cloud is left alone.
            if (this.cloudStep[this.nextRow + 1] > 10) {
               this.cloudStep[this.nextRow + 1] = this.cloudStep[this.nextRow + 1] + 3;
            } else {
               this.cloudStep[this.nextRow + 1] <<= 1;
            }
         }

         this.pendingItem = 0;
         this.itemCooldown = 5;
         break;
      case 4:
         if (this.cloudMode[this.nextRow + 1] != 0) {
            // Halves the step, rounding down: 7 becomes 3 and 1 becomes 0.
            this.cloudStep[this.nextRow + 1] >>= 1;
         }

         this.pendingItem = 0;
         this.itemCooldown = 5;
         break;
      case 5:
         // Extra life, capped at the starting 7.
         if (this.lives < 7) {
            ++this.lives;
         }

         this.pendingItem = 0;
         this.itemCooldown = 5;
      }

   }

   void moveDevil() {
      // While she stands, the devil descends 5 pixels a frame until it is within 20 pixels above
      // her on screen.
      if (this.jumpState == 0 && this.evilY < this.angelY + this.scrollY - 20) {
         this.evilY += 5;
      }

      // Patrols sideways 5 pixels a frame; at each edge it is pushed back inside and reversed, and
      // evilFlip records the facing that drawGame uses to pick the image.
      if (this.evilDir == 0) {
         this.evilX += 5;
         this.evilFlip = 0;
         if (this.evilX >= this.viewWidth - 15) {
            this.evilX = this.viewWidth - 20;
            this.evilDir = 1;
         }
      } else if (this.evilDir == 1) {
         this.evilX -= 5;
         this.evilFlip = 1;
         if (this.evilX <= 15) {
            this.evilX = 10;
            this.evilDir = 0;
         }
      }

   }

   int abs(int value) {
      return value < 0 ? -value : value;
   }

   void checkHit() {
      // Compares the devil's top-left with the angel's screen top-left; both distances under 15
      // pixels count as a hit.
      this.absDx = this.abs(this.evilX - this.landX);
      this.absDy = this.abs(this.evilY - (this.angelY + this.scrollY));
      if (this.absDx < 15 && this.absDy < 15) {
         // jumpTime is not reset, so a v of 5 bends the current arc downward, since y = base - t *
         // (5 - t) lies below base once t passes 5; it never rises high enough to land on the next
         // row, and checkFall goes on to record a miss. The devil then restarts at the top with
         // its timer cleared.
         this.jumpVelocity = 5;
         this.fxTimer = 3;
         this.fxX = this.evilX;
         this.fxY = this.evilY;
         this.resetDevil();
         this.evilTimer = 0;
      }

   }

   // lands the angel on the next cloud when she is close enough to it
   void checkLanding() {
      // Each pass first re-finds the row she stands on from angelY, which keeps landedRow right
      // after shiftRows has moved the rows down a slot.
      for(int i = 0; i < this.rowCount; ++i) {
         if (this.angelY == this.rowY[i] - 17 && this.jumpState == 0) {
            this.landedRow = i;
         }

         this.nextRow = this.landedRow + 1;
         // vertGap must be 12 to 19; with 32-pixel rows and base rowY[landedRow] - 17 that is 34
         // to 41 pixels above base, which the v = 13 arc meets at t = 4 on the way up (36) and t =
         // 8 on the way down (40). horizGap must be under 7 pixels between landX and the next
         // cloud.
         this.vertGap = this.rowY[this.nextRow] - this.angelY - 7;
         this.horizGap = this.abs(this.landX - this.cloudX[this.nextRow]);
         if (this.horizGap >= 0 && this.horizGap < 7 && this.vertGap < 20 && this.vertGap > 11) {
            this.playSound(2);
            this.angelY = this.rowY[this.nextRow] - 17;
            this.applyItem();
            this.jumpBaseY = this.angelY;
            this.resetJump();
            this.jumpVelocity = 0;
            // The score counts only landings reached by a jump while the view is settled in phase
            // 2.
            if (this.climbPhase == 2 && this.jumpState != 0) {
               ++this.score;
            }

            // A landing also restarts the devil timer and sends the devil back to the top.
            this.evilTimer = 0;
            this.resetDevil();
            this.landKind = 2;
            this.jumpState = 0;
            // update counts this down later in the same frame, so the vanishing cloud is drawn in
            // this frame and the next.
            this.landedTimer = 3;
         }
      }

   }

   public void keyPressed(int keyCode) {
      // Game actions UP, LEFT, RIGHT, DOWN and FIRE are kept. Any other key is handled by its raw
      // key code, so digit and star keys can be told apart.
      int action = this.getGameAction(keyCode);
      switch(action) {
      case Canvas.UP:
      case Canvas.LEFT:
      case Canvas.RIGHT:
      case Canvas.DOWN:
      case Canvas.FIRE:
         break;
      case 3:
      case 4:
      case 7:
      default:
         action = keyCode;
      }

      // State 1, the intro: any key skips straight to the title, doing the same work as the intro
      // timing out in update.
      switch(this.gameState) {
      case 1:
         this.gameState = 2;
         this.stateTimer = 0;
         this.introIndex = 0;
         this.drawTitle();
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         this.playSound(0);
         System.gc();
         break;
      case 2:
         // In this and the following states, key code -4 confirms a menu entry or leaves an
         // information screen.
         if (keyCode == -4) {
            this.stateTimer = 0;
            this.gameState = 3;
         }
         break;
      case 3:
         switch(action) {
         // UP and DOWN wrap around the ten entries.
         case Canvas.UP:
            --this.menuCursor;
            if (this.menuCursor < 0) {
               this.menuCursor = mainMenuItems.length - 1;
            }
            break;
         case Canvas.DOWN:
            ++this.menuCursor;
            if (this.menuCursor > mainMenuItems.length - 1) {
               this.menuCursor = 0;
            }
         }

         if (keyCode == -4) {
            switch(this.menuCursor) {
            case 0:
               // Start game goes straight to play with a fresh level, skipping the intro.
               this.gameState = 6;
               this.startLevel();
               this.menuCursor = 0;
               break;
            case 1:
               this.gameState = 5;
               this.menuCursor = 0;
               break;
            case 2:
               this.gameState = 13;
               this.menuCursor = 0;
               break;
            case 3:
               this.gameState = 12;
               this.menuCursor = 0;
               break;
            case 4:
               this.gameState = 14;
               this.menuCursor = 0;
               // fromPause false sends the key-controls screen back to the title when it closes.
               this.fromPause = false;
               break;
            case 5:
               this.soundOn = !this.soundOn;
               if (this.soundOn) {
                  // The chained assignment keeps the label the same in both menus, since both
                  // toggle the same flag.
                  mainMenuItems[5] = pauseMenuItems[3] = "Sound on";
               } else {
                  mainMenuItems[5] = pauseMenuItems[3] = "Sound off";
               }
               break;
            case 6:
               this.vibrateOn = !this.vibrateOn;
               if (this.vibrateOn) {
                  mainMenuItems[6] = pauseMenuItems[4] = "Vibrator on";
               } else {
                  mainMenuItems[6] = pauseMenuItems[4] = "Vibrator off";
               }
               break;
            case 7:
               this.gameState = 9;
               this.menuCursor = 0;
               break;
            case 8:
               this.gameState = 10;
               this.menuCursor = 0;
               break;
            case 9:
               this.midlet.destroyApp(true);
            }
         }
         break;
      case 4:
      default:
         break;
      case 5:
         if (keyCode == -4) {
            this.gameState = 2;
            this.menuCursor = 0;
         }
         break;
      case 6:
         // Jump on number key 5 or UP, only when standing and not mid-scroll; landX is fixed to
         // the cloud's x now, so the jump goes straight up while the clouds keep moving, and
         // swapMode 0 tells applyItem that a held stop item is from an earlier jump.
         if (keyCode == Canvas.KEY_NUM5 || action == Canvas.UP) {
            if (this.jumpState == 0 && this.scrolling == 0) {
               this.jumpVelocity = 13;
               this.jumpState = 1;
               this.resetJump();
               this.landX = this.cloudX[this.landedRow];
               this.swapMode = 0;
            }
            break;
         }

         if (keyCode == -4) {
            this.gameState = 15;
            this.menuCursor = 0;
         } else if (keyCode == Canvas.KEY_STAR) {
            this.gameState = 17;
            this.cheatIndex = 0;
            this.cheatEntered = false;
            this.cheatResult = false;

            for(int i = 0; i < this.cheatCode.length; ++i) {
               this.cheatCode[i] = 10;
            }
         }
         break;
      case 7:
         if (keyCode == -4) {
            // From the game-over score box, key code -4 opens the game-over menu.
            this.gameState = 16;
         }
         break;
      case 8:
         if (keyCode == -4) {
            // From the paused board, key code -4 goes back to the pause menu.
            this.gameState = 15;
         }
         break;
      case 9:
         switch(action) {
         case Canvas.UP:
            if (this.menuCursor > 0) {
               --this.menuCursor;
            }
            break;
         case Canvas.DOWN:
            // itemNames has 5 entries, so the limit is 0 and the cursor never moves; the item
            // screen shows every entry on one page.
            if (this.menuCursor < itemNames.length - 5) {
               ++this.menuCursor;
            }
         }

         if (keyCode == -4) {
            this.gameState = 2;
            this.menuCursor = 0;
         }
         break;
      case 10:
         switch(action) {
         case Canvas.UP:
            if (this.menuCursor > 0) {
               --this.menuCursor;
            }
            break;
         case Canvas.DOWN:
            // The limit length-5 keeps a full page of five lines on screen in drawTextScreen.
            if (this.menuCursor < creditsText.length - 5) {
               ++this.menuCursor;
            }
         }

         if (keyCode == -4) {
            this.gameState = 2;
            this.menuCursor = 0;
         }
         break;
      case 11:
         // The ending ignores keys while stateTimer is 5 or less; after that any key returns to
         // the title and restores the normal frame delay.
         if (this.stateTimer > 5) {
            this.gameState = 2;
            this.stateTimer = 0;
            this.frameDelay = 170;
         }
         break;
      case 12:
         switch(action) {
         case Canvas.UP:
            if (this.menuCursor > 0) {
               --this.menuCursor;
            }
            break;
         case Canvas.DOWN:
            // With 30 instruction lines the first visible line can go up to 25.
            if (this.menuCursor < instructionText.length - 5) {
               ++this.menuCursor;
            }
         }

         if (keyCode == -4) {
            this.gameState = 2;
            this.menuCursor = 0;
         }
         break;
      case 13:
         switch(action) {
         case Canvas.UP:
            if (this.menuCursor > 0) {
               --this.menuCursor;
            }
            break;
         case Canvas.DOWN:
            if (this.menuCursor < objectiveText.length - 5) {
               ++this.menuCursor;
            }
         }

         if (keyCode == -4) {
            this.gameState = 2;
            this.menuCursor = 0;
         }
         break;
      case 14:
         if (keyCode == -4) {
            // Returns to play when opened from the pause menu, otherwise to the title.
            if (this.fromPause) {
               this.gameState = 6;
            } else {
               this.gameState = 2;
            }

            this.menuCursor = 0;
         }
         break;
      case 15:
         switch(action) {
         case Canvas.UP:
            --this.menuCursor;
            if (this.menuCursor < 0) {
               this.menuCursor = pauseMenuItems.length - 1;
            }
            break;
         case Canvas.DOWN:
            ++this.menuCursor;
            if (this.menuCursor > pauseMenuItems.length - 1) {
               this.menuCursor = 0;
            }
         }

         if (keyCode == -4) {
            switch(this.menuCursor) {
            case 0:
               this.gameState = 8;
               this.menuCursor = 0;
               // redrawBoard makes drawPause repaint the board once under the PAUSE box.
               this.redrawBoard = true;
               break;
            case 1:
               this.gameState = 6;
               this.menuCursor = 0;
               break;
            case 2:
               this.gameState = 6;
               // Restart calls startLevel, which also resets lives to 7 and score to 0.
               this.startLevel();
               this.menuCursor = 0;
               break;
            case 3:
               this.soundOn = !this.soundOn;
               if (this.soundOn) {
                  mainMenuItems[5] = pauseMenuItems[3] = "Sound on";
               } else {
                  mainMenuItems[5] = pauseMenuItems[3] = "Sound off";
               }
               break;
            case 4:
               this.vibrateOn = !this.vibrateOn;
               if (this.vibrateOn) {
                  mainMenuItems[6] = pauseMenuItems[4] = "Vibrator on";
               } else {
                  mainMenuItems[6] = pauseMenuItems[4] = "Vibrator off";
               }
               break;
            case 5:
               this.gameState = 14;
               this.menuCursor = 0;
               this.fromPause = true;
               break;
            case 6:
               // Goes back to the title screen; saveScore is not called on this path.
               this.gameState = 2;
               this.menuCursor = 0;
               break;
            case 7:
               this.midlet.destroyApp(true);
            }
         }
         break;
      case 16:
         switch(action) {
         case Canvas.UP:
            --this.menuCursor;
            if (this.menuCursor < 0) {
               this.menuCursor = gameOverItems.length - 1;
            }
            break;
         case Canvas.DOWN:
            ++this.menuCursor;
            if (this.menuCursor > gameOverItems.length - 1) {
               this.menuCursor = 0;
            }
         }

         if (keyCode == -4) {
            switch(this.menuCursor) {
            case 0:
               this.gameState = 6;
               this.startLevel();
               this.menuCursor = 0;
               break;
            case 1:
               this.gameState = 2;
               this.menuCursor = 0;
               break;
            case 2:
               this.midlet.destroyApp(true);
            }
         }
         break;
      case 17:
         // Accepts at most five digits; further digits are ignored.
         if (this.cheatIndex < 5 && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            this.cheatCode[this.cheatIndex] = keyCode - Canvas.KEY_NUM0;
            ++this.cheatIndex;
         }

         // After FIRE, update keeps this screen for about ten more frames to show the result, then
         // returns to play.
         if (action == Canvas.FIRE) {
            this.cheatEntered = true;
            // code 26435 toggles the cheat that keeps lives from running out
            if (this.cheatCode[0] == 2 && this.cheatCode[1] == 6 && this.cheatCode[2] == 4 && this.cheatCode[3] == 3 && this.cheatCode[4] == 5) {
               this.cheatActive = !this.cheatActive;
               this.cheatResult = true;
            }
            break;
         }

         if (action == Canvas.LEFT) {
            if (this.cheatIndex > 0) {
               --this.cheatIndex;
            }

            // LEFT deletes the last digit by stepping back and marking that slot empty; with
            // nothing entered it just clears slot 0.
            this.cheatCode[this.cheatIndex] = 10;
         }
         break;
      case 18:
         // On the demo screen keys do nothing until frame 605, then any key closes the app.
         if (this.ticks > 604) {
            this.midlet.destroyApp(true);
         }
      }

   }

   void update() {
      // frameToggle and animCycle advance on every frame, whatever the screen.
      if (this.frameToggle == 0) {
         this.frameToggle = 1;
      } else {
         this.frameToggle = 0;
      }

      if (this.animCycle == 0) {
         this.animCycle = 1;
      } else if (this.animCycle == 1) {
         this.animCycle = 2;
      } else {
         this.animCycle = 0;
      }

      switch(this.gameState) {
      case 1:
         this.drawIntroText();
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         // introIndex stops at 23, past the last letter, so drawIntroText draws nothing more while
         // the timer runs out.
         if (this.introIndex < 23) {
            ++this.introIndex;
         }

         ++this.stateTimer;
         // After 29 frames, about 5 seconds at 170 ms, the title appears and the main melody
         // starts.
         if (this.stateTimer == 29) {
            this.gameState = 2;
            this.stateTimer = 0;
            this.introIndex = 0;
            this.drawTitle();
            this.repaint(0, 0, this.viewWidth, this.viewHeight);
            this.playSound(0);
            System.gc();
         }
         break;
      case 2:
         this.drawTitle();
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         // stateTimer drives the blinking prompt in drawTitle.
         ++this.stateTimer;
         break;
      case 3:
         this.drawPopup("Main menu", mainMenuItems);
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         break;
      case 4:
      case 11:
      default:
         break;
      case 5:
         this.drawHighScore();
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         break;
      case 6:
         // Reaching exactly 200 starts the ending; returning here skips this frame's drawing.
         if (this.score == 200) {
            this.gameState = 11;
            this.stateTimer = 0;
            return;
         }

         // Landing is checked on last frame's positions before the arc advances, clouds move
         // before the view scrolls, and rows and strips are recycled only after the scroll that
         // pushed them off.
         this.checkLanding();
         if (this.jumpVelocity != 0) {
            this.checkFall();
         }

         this.updateClouds();
         this.updateClimb();
         this.fillRows();
         this.fillBackground();
         if (this.landedTimer > 0) {
            --this.landedTimer;
         }

         this.updateDrawStart();
         this.checkItemHit();
         // The item is re-rolled on every frame of phase 1, so the one left when scrolling stops
         // is the one in play; drawItem hides it until phase 2.
         if (this.climbPhase == 1) {
            this.spawnItem();
         }

         if (this.itemTaken == 0) {
            this.moveItem();
         }

         // Type 0 and taken items are parked at -10 so they are neither drawn nor collected.
         if (this.itemType == 0 || this.itemTaken == 1) {
            this.itemX = -10;
            this.itemY = -10;
         }

         if (this.cooldown > 0) {
            --this.cooldown;
         }

         if (this.flashTimer > 0) {
            --this.flashTimer;
         }

         if (this.itemCooldown > 0) {
            --this.itemCooldown;
         }

         // evilTimer caps at 198. From 101 to 179 frames after the last landing or miss the devil
         // patrols and hits only a jumping angel; from 180 on, about 31 seconds at 170 ms, it
         // locks onto landX and drops toward her, hitting even while she stands.
         if (this.evilTimer < 198) {
            ++this.evilTimer;
         }

         if (this.evilTimer > 100 && this.evilTimer < 180) {
            this.moveDevil();
            if (this.jumpState == 1) {
               this.checkHit();
            }
         } else if (this.evilTimer >= 180) {
            this.evilX = this.landX;
            if (this.evilY <= this.angelY + this.scrollY) {
               this.evilY += 5;
            }

            this.checkHit();
         }

         if (this.fxTimer > 0) {
            --this.fxTimer;
         }

         // With no lives left the game-over score box is shown, the game-over melody plays and the
         // high scores are updated and stored, and the board is not redrawn this frame.
         if (this.lives == 0) {
            this.gameState = 7;
            this.playSound(1);
            this.saveScore();
            return;
         }

         this.drawGame();
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         break;
      case 7:
         this.drawScore();
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         break;
      case 8:
         this.drawPause();
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         break;
      case 9:
         this.drawItemMenu();
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         break;
      case 10:
         this.drawTextScreen("Credits", creditsText);
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         break;
      case 12:
         this.drawTextScreen("Instruction", instructionText);
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         break;
      case 13:
         this.drawTextScreen("Objective", objectiveText);
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         break;
      case 14:
         this.drawKeyControls();
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         break;
      case 15:
         this.drawPopup("Fallen angel", pauseMenuItems);
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         break;
      case 16:
         this.drawPopup("Fallen angel", gameOverItems);
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         break;
      case 17:
         // Counts frames only after FIRE; more than 10 returns to play.
         if (this.cheatEntered) {
            ++this.cheatTimer;
            if (this.cheatTimer > 10) {
               this.gameState = 6;
               this.cheatTimer = 0;
            }
         }

         this.drawCheat();
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         break;
      case 18:
         // Demo screen from frame 550; only keyPressed leaves it.
         this.drawDemo();
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
      }

      // ending sequence after the last cloud is reached
      if (this.gameState == 11 && this.stateTimer < 80) {
         this.drawEnding();
         this.repaint(0, 0, this.viewWidth, this.viewHeight);
         // From frame 22 the prayer text shows and frames slow to 300 ms; after frame 79 the title
         // returns at 170 ms.
         if (this.stateTimer == 22) {
            this.frameDelay = 300;
         }

         ++this.stateTimer;
      } else if (this.gameState == 11 && this.stateTimer >= 80) {
         this.gameState = 2;
         this.stateTimer = 0;
         this.frameDelay = 170;
      }

   }

   void drawTitle() {
      this.bufferGraphics.drawImage(this.titleImage, 0, 0, 20);
      // Anchor 8 | 32 is RIGHT | BOTTOM, so both images hang from the bottom-right corner; the
      // prompt sits 6 pixels above the pointer and shows on two frames out of every four.
      this.bufferGraphics.drawImage(this.menuPointerImage, this.viewWidth - 1, this.viewHeight - 1, 8 | 32);
      if ((this.stateTimer & 3) == 0 || (this.stateTimer & 3) == 1) {
         this.bufferGraphics.drawImage(this.menuImage, this.viewWidth - 1, this.viewHeight - 7, 8 | 32);
      }

   }

   void drawPopup(String title, String[] items) {
      Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      this.bufferGraphics.setColor(16777215);
      this.bufferGraphics.fillRect(4, 5, this.viewWidth - 8, this.viewHeight - 20);
      this.bufferGraphics.setFont(font);
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.drawRect(4, 5, this.viewWidth - 9, this.viewHeight - 21);
      this.bufferGraphics.drawRect(3, 4, this.viewWidth - 7, this.viewHeight - 19);
      this.bufferGraphics.drawString(title, 5, 6, 20);
      this.bufferGraphics.drawLine(4, 17, this.viewWidth - 4, 17);
      // A filled black bar at y 35 highlights the middle line, which is drawn over it in white.
      this.bufferGraphics.fillRect(4, 35, this.viewWidth - 8, font.getHeight() + 2);
      this.bufferGraphics.fillRect(this.viewWidth - 40, this.viewHeight - 12, 40, 12);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      // Three entries are shown, each wrapping: the previous one at y 21, the current one at y 36
      // and the next at y 51; with mainMenuItems and cursor 0 they read Exit, Start game, Score.
      if (this.menuCursor < 1) {
         this.bufferGraphics.drawString(items[items.length - 1], 6, 21, 20);
      } else {
         this.bufferGraphics.drawString(items[this.menuCursor - 1], 6, 21, 20);
      }

      this.bufferGraphics.setColor(16777215);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      this.bufferGraphics.drawString(items[this.menuCursor], 6, 36, 20);
      this.bufferGraphics.drawString("Select", this.viewWidth - 20, this.viewHeight - 11, 16 | 1);
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      if (this.menuCursor >= items.length - 1) {
         this.bufferGraphics.drawString(items[0], 6, 51, 20);
      } else {
         this.bufferGraphics.drawString(items[this.menuCursor + 1], 6, 51, 20);
      }

   }

   void drawGame() {
      int row = 0;
      this.drawBackground();
      this.bufferGraphics.drawImage(this.menuPointerImage, this.viewWidth - 1, this.viewHeight - 1, 8 | 32);
      // Streaks are drawn before the clouds and the angel, so they pass behind them.
      if (this.effectMode == 1) {
         this.drawEffect();
      }

      this.drawClouds();
      // Frame 0 while standing, alternating frames 1 and 2 while airborne.
      if (this.jumpState == 0) {
         this.angelFrame = 0;
      } else if (this.jumpState == 1) {
         if (this.frameToggle == 0) {
            this.angelFrame = 1;
         } else {
            this.angelFrame = 2;
         }
      }

      // Standing: row is the last index whose rowY puts her feet on it, or 0 if none. On a
      // vertically drifting cloud (mode 3 or 4) while settled she is drawn from that cloud's
      // current rowY so she moves with it; otherwise she is drawn at cloudX[row], riding the cloud
      // sideways without landX changing.
      if (this.jumpState == 0) {
         for(int i = 0; i < this.rowCount; ++i) {
            if (this.angelY == this.rowY[i] - 17) {
               row = i;
            }
         }

         if (this.cloudMode[this.landedRow] > 2 && this.climbPhase == 2) {
            this.bufferGraphics.drawImage(this.angelImages[this.angelFrame], this.cloudX[this.landedRow], this.rowY[this.landedRow] + this.scrollY - 17, 20);
         } else {
            this.bufferGraphics.drawImage(this.angelImages[this.angelFrame], this.cloudX[row], this.angelY + this.scrollY, 20);
         }
      } else {
         // Airborne she stays at landX, the x fixed when the jump began.
         this.bufferGraphics.drawImage(this.angelImages[this.angelFrame], this.landX, this.angelY + this.scrollY, 20);
      }

      // The devil appears only after 100 frames without a landing or miss, and is hidden while
      // smoke shows.
      if (this.evilTimer > 100 && this.fxTimer == 0) {
         if (this.evilFlip == 0) {
            this.bufferGraphics.drawImage(this.evilImages[this.frameToggle], this.evilX, this.evilY, 20);
         } else {
            this.bufferGraphics.drawImage(this.evilRevImages[this.frameToggle], this.evilX, this.evilY, 20);
         }
      }

      // checkHit sets fxTimer to 3 and update counts it down before drawing, so smoke frame 0
      // shows at 2 and frame 1 at 1, both at the spot of the hit.
      if (this.fxTimer == 2) {
         this.bufferGraphics.drawImage(this.smokeImages[0], this.fxX, this.fxY, 20);
      } else if (this.fxTimer == 1) {
         this.bufferGraphics.drawImage(this.smokeImages[1], this.fxX, this.fxY, 20);
      }

      this.drawItem();
      this.drawHud();
   }

   void drawClouds() {
      // Rows below drawStart are skipped, which hides clouds already passed once the view has
      // settled.
      for(int i = this.drawStart; i < this.rowCount; ++i) {
         this.bufferGraphics.drawImage(this.cloudImage, this.cloudX[i], this.rowY[i] + this.scrollY, 20);
      }

      // Both timer values draw the same vanishing-cloud image over the row below the landed one,
      // which needs landedRow to be at least 1 while landedTimer is nonzero.
      if (this.landedTimer == 2) {
         this.bufferGraphics.drawImage(this.disCloudImage, this.cloudX[this.landedRow - 1], this.rowY[this.landedRow - 1] + this.scrollY, 20);
      } else if (this.landedTimer == 1) {
         this.bufferGraphics.drawImage(this.disCloudImage, this.cloudX[this.landedRow - 1], this.rowY[this.landedRow - 1] + this.scrollY, 20);
      }

   }

   void drawBackground() {
      // The mode is set only at these exact scores and held between them: 1 to 20 day, 21 to 40
      // day with streaks, 41 to 60 night, and 61 starts the cycle again.
      switch(this.score % 60) {
      case 1:
         this.effectMode = 0;
         break;
      case 21:
         this.effectMode = 1;
         break;
      case 41:
         this.effectMode = 2;
      }

      for(int i = 0; i < this.bgCount; ++i) {
         switch(this.effectMode) {
         case 0:
            this.bufferGraphics.drawImage(this.backgroundImages[this.bgIndex[i] % 10], 0, this.bgY[i] + this.scrollY, 20);
            break;
         case 1:
            this.bufferGraphics.drawImage(this.backgroundImages[this.bgIndex[i] % 10], 0, this.bgY[i] + this.scrollY, 20);
            break;
         case 2:
            // The night set is used only in mode 2; modes 0 and 1 share the day set.
            this.bufferGraphics.drawImage(this.nightImages[this.bgIndex[i] % 10], 0, this.bgY[i] + this.scrollY, 20);
         }
      }

   }

   void drawItem() {
      // Drawn only while the view is settled and only for types 1 to 5, with itemImages[itemType -
      // 1] as the icon.
      if (this.climbPhase == 2 && this.itemType < 6 && this.itemType > 0) {
         this.bufferGraphics.drawImage(this.itemImages[this.itemType - 1], this.itemX, this.itemY, 20);
      }

   }

   // draws short falling streaks over the screen
   void drawEffect() {
      // lineX and lineY keep their last values when frameToggle is neither 0 nor 1.
      int lineX = 0;
      int lineY = 0;
      this.bufferGraphics.setColor(0);

      // Six columns 16 pixels apart by five rows 16 pixels apart of short vertical dashes, with
      // offsets that differ between the two values of frameToggle so the pattern flickers.
      for(int i = 1; i < 7; ++i) {
         for(int j = 0; j < 5; ++j) {
            if (this.frameToggle == 0) {
               lineX = (i << 4) - (i << j & 7) - 8;
               lineY = (j << 4) - (j & 7);
            } else if (this.frameToggle == 1) {
               lineX = (i << 4) - 2 - (i >> j & 7);
               lineY = (j << 4) + 4 - (j & 7);
            }

            this.bufferGraphics.drawLine(lineX, lineY + 8, lineX, lineY + 12);
         }
      }

   }

   /**
    * Draws a lives box at the top left and a score box from x 53, each white with a black border,
    * over the game scene.
    */
   void drawHud() {
      this.bufferGraphics.setColor(16777215);
      this.bufferGraphics.fillRect(0, 0, 42, 8);
      this.bufferGraphics.fillRect(53, 0, 48, 7);
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.drawRect(0, 0, 41, 7);
      this.bufferGraphics.drawRect(53, 0, 47, 6);
      this.bufferGraphics.drawImage(this.scoreImage, 55, 1, 20);

      // Shows lives - 1 hearts 6 pixels apart: six at the starting 7 lives, none at 1.
      for(int i = 0; i < this.lives - 1; ++i) {
         this.bufferGraphics.drawImage(this.heartImage, 2 + i * 6, 1, 20);
      }

      // Digits are drawn from images at x 83, 88 and 93: 137 shows 1, 3, 7, while under 100 only
      // tens and units show, so 42 shows 4, 2 and 5 shows 0, 5.
      if (this.score >= 100) {
         this.bufferGraphics.drawImage(this.numberImages[this.score % 1000 / 100], 83, 1, 20);
         this.bufferGraphics.drawImage(this.numberImages[this.score % 100 / 10], 88, 1, 20);
         this.bufferGraphics.drawImage(this.numberImages[this.score % 10], 93, 1, 20);
      } else {
         this.bufferGraphics.drawImage(this.numberImages[this.score / 10], 88, 1, 20);
         this.bufferGraphics.drawImage(this.numberImages[this.score % 10], 93, 1, 20);
      }

   }

   void drawItemMenu() {
      this.bufferGraphics.setColor(16777215);
      this.bufferGraphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      this.bufferGraphics.drawString("Item", 3, 0, 20);
      this.bufferGraphics.drawLine(0, 12, this.viewWidth, 12);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

      // One icon and name per 10-pixel row starting at y 14, in item-type order.
      for(int i = 0; i < this.itemImages.length; ++i) {
         this.bufferGraphics.drawImage(this.itemImages[i], 1, 14 + i * 10, 20);
         this.bufferGraphics.drawString(itemNames[i], 12, 14 + i * 10, 20);
      }

      this.bufferGraphics.fillRect(this.viewWidth - 40, this.viewHeight - 12, 40, 12);
      this.bufferGraphics.setColor(16777215);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      this.bufferGraphics.drawString("OK", this.viewWidth - 20, this.viewHeight - 11, 16 | 1);
   }

   void drawPause() {
      // Repaints the board only on the first frame after Pause is chosen, replacing the popup menu
      // in the buffer; later frames only redraw the box over that board.
      if (this.redrawBoard) {
         this.drawGame();
         this.redrawBoard = false;
      }

      this.bufferGraphics.setColor(1048575);
      // Centered box of half the width and height; at height 80 it spans y 20 to 59.
      this.bufferGraphics.fillRect(this.viewWidth >> 2, this.viewHeight >> 2, this.viewWidth >> 1, this.viewHeight >> 1);
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.drawRect(this.viewWidth >> 2, this.viewHeight >> 2, (this.viewWidth >> 1) - 1, (this.viewHeight >> 1) - 1);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
      this.bufferGraphics.drawString("PAUSE", this.viewWidth >> 1, (this.viewHeight >> 1) - 6, 16 | 1);
   }

   void drawCheat() {
      this.bufferGraphics.setColor(1048575);
      this.bufferGraphics.fillRect(0, 20, this.viewWidth, 40);
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.drawRect(0, 20, this.viewWidth - 1, 39);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      if (!this.cheatEntered) {
         this.bufferGraphics.drawString("Input cheat code", this.viewWidth >> 1, 31, 16 | 1);

         // Slot value 10 means empty and draws '*'; digits go in 16-pixel columns from x 15.
         for(int i = 0; i < this.cheatCode.length; ++i) {
            if (this.cheatCode[i] == 10) {
               this.bufferGraphics.drawString("*", 15 + i * 16, 45, 20);
            } else {
               this.bufferGraphics.drawString("" + this.cheatCode[i], 15 + i * 16, 45, 20);
            }
         }
      } else if (this.cheatResult) {
         // After FIRE a matching code shows the new cheat state, and any other code shows failure.
         if (this.cheatActive) {
            this.bufferGraphics.drawString("Cheat Enable", this.viewWidth >> 1, 37, 16 | 1);
         } else {
            this.bufferGraphics.drawString("Cheat Disable", this.viewWidth >> 1, 37, 16 | 1);
         }
      } else {
         this.bufferGraphics.drawString("Cheat Failed", this.viewWidth >> 1, 37, 16 | 1);
      }

   }

   void drawScore() {
      this.bufferGraphics.setColor(1048575);
      // The box is drawn over the last game frame, which stays in the buffer behind it.
      this.bufferGraphics.fillRect((this.viewWidth >> 2) - 5, this.viewHeight >> 2, (this.viewWidth >> 1) + 10, this.viewHeight >> 1);
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.drawRect((this.viewWidth >> 2) - 5, this.viewHeight >> 2, (this.viewWidth >> 1) + 9, (this.viewHeight >> 1) - 1);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      this.bufferGraphics.drawString("SCORE", this.viewWidth >> 1, (this.viewHeight >> 2) + 2, 16 | 1);
      this.bufferGraphics.drawString("" + this.score + " Steps", this.viewWidth >> 1, (this.viewHeight >> 2) + 26, 16 | 1);
   }

   void drawHighScore() {
      this.bufferGraphics.setColor(16777215);
      this.bufferGraphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      this.bufferGraphics.drawString("High Score", 1, 0, 20);
      this.bufferGraphics.drawLine(0, 12, this.viewWidth - 1, 12);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

      // One line per rank, 16 pixels apart, best score first.
      for(int i = 0; i < this.highScores.length; ++i) {
         this.bufferGraphics.drawString("" + (i + 1) + ".   " + this.highScores[i] + " steps", 2, 24 + i * 16, 20);
      }

      this.bufferGraphics.fillRect(this.viewWidth - 40, this.viewHeight - 12, 40, 12);
      this.bufferGraphics.setColor(16777215);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      this.bufferGraphics.drawString("OK", this.viewWidth - 20, this.viewHeight - 11, 16 | 1);
   }

   /**
    * Static help screen; keyPressed decides whether closing it returns to play or to the title.
    */
   void drawKeyControls() {
      this.bufferGraphics.setColor(16777215);
      this.bufferGraphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      this.bufferGraphics.drawString("Key controls", 3, 1, 20);
      this.bufferGraphics.drawLine(0, 12, this.viewWidth - 1, 12);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      this.bufferGraphics.drawString("Call : Select,Start", 3, 16, 20);
      this.bufferGraphics.drawString("5,Up arrow : Jump", 3, 30, 20);
      this.bufferGraphics.fillRect(this.viewWidth - 40, this.viewHeight - 12, 40, 12);
      this.bufferGraphics.setColor(16777215);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      this.bufferGraphics.drawString("OK", this.viewWidth - 20, this.viewHeight - 11, 16 | 1);
   }

   void drawTextScreen(String title, String[] lines) {
      this.bufferGraphics.setColor(16777215);
      this.bufferGraphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      this.bufferGraphics.drawString(title, 2, 1, 20);
      this.bufferGraphics.drawLine(0, 12, this.viewWidth - 1, 12);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

      // Shows lines menuCursor to menuCursor + 4, 12 pixels apart; the cursor limits in keyPressed
      // keep this window inside the array.
      for(int i = this.menuCursor; i < this.menuCursor + 5; ++i) {
         this.bufferGraphics.drawString(lines[i], 0, 14 + (i - this.menuCursor) * 12, 20);
      }

      // scroll bar thumb
      this.bufferGraphics.drawImage(this.scrollImage, this.viewWidth - 2, 12, 20);
      // There are lines.length - 4 window positions, so the thumb is the track height divided by
      // that count; for the 8 credit lines and a 60-pixel track the thumb is 15 high, drawn at 12,
      // 27 and 42 for cursor 0 to 2.
      int thumbHeight = this.scrollImage.getHeight() / (lines.length - 4);
      // The last position is pinned to the bottom of the track, so integer division leaves no gap
      // there.
      if (this.menuCursor < lines.length - 5) {
         this.bufferGraphics.fillRect(this.viewWidth - 3, 12 + this.menuCursor * thumbHeight, 3, thumbHeight);
      } else {
         this.bufferGraphics.fillRect(this.viewWidth - 3, 12 + this.scrollImage.getHeight() - thumbHeight, 3, thumbHeight);
      }

      this.bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      this.bufferGraphics.fillRect(this.viewWidth - 40, this.viewHeight - 12, 40, 12);
      this.bufferGraphics.setColor(16777215);
      this.bufferGraphics.drawString("OK", this.viewWidth - 20, this.viewHeight - 11, 16 | 1);
   }

   /**
    * Shown from frame 550 on, replacing whatever screen was active.
    */
   void drawDemo() {
      this.bufferGraphics.setColor(16777215);
      this.bufferGraphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      this.bufferGraphics.drawString("This is demo.", this.viewWidth >> 1, 26, 16 | 1);
      this.bufferGraphics.drawString("Press any key", this.viewWidth >> 1, 52, 16 | 1);
   }

   void updateHighScores() {
      // Inserts the score into the descending top three and pushes lower entries down; a score
      // equal to an entry does not displace it, so from 50, 30, 10 a score of 40 gives 50, 40, 30.
      if (this.highScores[0] < this.score) {
         this.highScores[2] = this.highScores[1];
         this.highScores[1] = this.highScores[0];
         this.highScores[0] = this.score;
      } else if (this.highScores[1] < this.score) {
         this.highScores[2] = this.highScores[1];
         this.highScores[1] = this.score;
      } else if (this.highScores[2] < this.score) {
         this.highScores[2] = this.score;
      }

   }

   void drawEnding() {
      int i;
      // Frames 0 to 10 redraw the scene: four background strips, one cloud centered at the bottom
      // and seven clouds 16 pixels apart 50 pixels above the bottom.
      if (this.stateTimer < 11) {
         this.bufferGraphics.drawImage(this.backgroundImages[0], 0, 0, 20);
         this.bufferGraphics.drawImage(this.backgroundImages[1], 0, 20, 20);
         this.bufferGraphics.drawImage(this.backgroundImages[2], 0, 40, 20);
         this.bufferGraphics.drawImage(this.backgroundImages[3], 0, 60, 20);
         this.bufferGraphics.drawImage(this.cloudImage, this.viewWidth - 16 >> 1, this.viewHeight - 20, 20);

         for(i = 0; i < 7; ++i) {
            this.bufferGraphics.drawImage(this.cloudImage, i << 4, this.viewHeight - 50, 20);
         }
      }

      // Anchor 32 | 4 is BOTTOM | LEFT, so the angel stands on the cloud tops: she waits on the
      // lower cloud for frames 0 to 3, rises 5 pixels a frame through frames 4 to 8 alternating
      // her two jump poses, and stands on the upper row from frame 9.
      switch(this.stateTimer) {
      case 0:
      case 1:
      case 2:
      case 3:
         this.bufferGraphics.drawImage(this.angelImages[0], this.viewWidth - 16 >> 1, this.viewHeight - 20, 32 | 4);
         break;
      case 4:
         this.bufferGraphics.drawImage(this.angelImages[1], this.viewWidth - 16 >> 1, this.viewHeight - 25, 32 | 4);
         break;
      case 5:
         this.bufferGraphics.drawImage(this.angelImages[2], this.viewWidth - 16 >> 1, this.viewHeight - 30, 32 | 4);
         break;
      case 6:
         this.bufferGraphics.drawImage(this.angelImages[1], this.viewWidth - 16 >> 1, this.viewHeight - 35, 32 | 4);
         break;
      case 7:
         this.bufferGraphics.drawImage(this.angelImages[2], this.viewWidth - 16 >> 1, this.viewHeight - 40, 32 | 4);
         break;
      case 8:
         this.bufferGraphics.drawImage(this.angelImages[1], this.viewWidth - 16 >> 1, this.viewHeight - 45, 32 | 4);
         break;
      case 9:
      case 10:
      case 11:
         this.bufferGraphics.drawImage(this.angelImages[0], this.viewWidth - 16 >> 1, this.viewHeight - 50, 32 | 4);
      }

      if (this.stateTimer > 11 && this.stateTimer < 22) {
         this.bufferGraphics.setColor(0);
         this.bufferGraphics.fillRect(0, (this.stateTimer - 12) * 10, this.viewWidth, 10);
      } else if (this.stateTimer > 21) {
         this.bufferGraphics.setColor(0);
         this.bufferGraphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
         this.bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         this.bufferGraphics.setColor(16777215);

         for(i = 0; i < prayerText.length; ++i) {
            this.bufferGraphics.drawString(prayerText[i], 0, i * 9, 20);
         }
      }

   }

   void saveScore() {
      byte[] data = new byte[12];
      // Ranks the score first, so the bytes written already include it.
      this.updateHighScores();

      // pack each score as four big-endian bytes
      for(int i = 0; i < this.highScores.length; ++i) {
         data[i * 4] = (byte)(this.highScores[i] >> 24);
         data[i * 4 + 1] = (byte)(this.highScores[i] >> 16);
         data[i * 4 + 2] = (byte)(this.highScores[i] >> 8);
         data[i * 4 + 3] = (byte)this.highScores[i];
      }

      try {
         // Overwrites record 1, the record the constructor reads; if the write throws, the
         // exception is discarded and the new ranking exists only in memory.
         this.store.setRecord(1, data);
      } catch (Exception e) {
      }

   }

   void playSound(int sound) {
      // Sound 0 is the main theme started at the title, 1 game over, 2 landing and 3 miss; nothing
      // plays while soundOn is false.
      if (this.soundOn) {
         switch(sound) {
         case 0:
            this.melodyMain.playMelody();
            break;
         case 1:
            this.melodyGameOver.playMelody();
            break;
         case 2:
            this.melodyLanding.playMelody();
            break;
         case 3:
            this.melodyMiss.playMelody();
         }
      }

   }
}
