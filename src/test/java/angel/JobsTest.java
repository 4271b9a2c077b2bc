package angel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One test for each job in shared/JOBS.md, played through the real MIDlet. */
public class JobsTest extends MidletHarness {
   /**
    * Only the start of a Melody line is given, so contains() matches these two by their note count
    * whatever tempo and notes follow.
    */
   static final String TITLE_MELODY = "Melody: 38 notes", GAME_OVER_MELODY = "Melody: 37 notes";
   static final String LANDING_MELODY = "Melody: 3 notes at 120 bpm: 48/4 52/4 55/4";
   static final String MISS_MELODY = "Melody: 3 notes at 120 bpm: 36/4 48/4 36/4";
   static final String VIBRATION = "Vibrator: 300 ms";
   // colours of the placeholder art and of the boxes the game fills
   static final int TITLE = 0xFAD2E1, NIGHT = 0x141E50, DEVIL = 0xC80000, SMOKE = 0x6E6E6E, BOX = 0x0FFFFF;

   @Test
   public void splashTurnsIntoTheTitleAfter29FramesWithItsMelody() {
      // stateTimer holds the splash frames counted before the harness stopped the frame thread, so
      // this brings the count to 28 and the single frame below is the 29th.
      this.frames(28 - this.c.stateTimer);
      assertEquals(1, this.c.gameState);
      this.frames(1);
      assertEquals(2, this.c.gameState);
      assertTrue(this.printed().contains(TITLE_MELODY));
      assertEquals(TITLE, this.pixel(0, 0));
   }

   @Test
   public void anyKeyEndsTheSplashAtOnce() {
      this.keys(DOWN);
      assertEquals(2, this.c.gameState);
      assertTrue(this.printed().contains(TITLE_MELODY));
   }

   @Test
   public void selectOnTheTitleOpensTheMainMenuWhichWrapsBothWays() {
      // The first SELECT only ends the splash, and DOWN does nothing on the title, so a second
      // SELECT is needed to reach the main menu.
      this.keys(SELECT, DOWN);
      assertEquals(2, this.c.gameState);
      this.keys(SELECT);
      assertEquals(3, this.c.gameState);
      // From cursor 0, UP wraps to the last item, and DOWN from there wraps back to 0.
      this.keys(UP);
      assertEquals(CloudGameCanvas.mainMenuItems.length - 1, this.c.menuCursor);
      this.keys(DOWN);
      assertEquals(0, this.c.menuCursor);
   }

   @Test
   public void startGameClimbsCloudByCloudAndTheViewFollows() {
      this.play();
      assertEquals(6, this.c.gameState);
      assertEquals(7, this.c.lives);
      assertEquals(0, this.c.score);
      // With the next cloud held directly above and still, the jump can only land.
      this.holdNextCloud(0);
      this.jump();
      assertEquals(1, this.c.landedRow);
      assertEquals(1, this.c.score);
      assertTrue(this.printed().contains(LANDING_MELODY));
      this.holdNextCloud(0);
      this.jump();
      this.frames(10);
      // the cloud landed on is now the lowest, at the bottom line, and new rows came in above
      assertEquals(2, this.c.score);
      assertEquals(0, this.c.landedRow);
      assertEquals(this.c.bottomY, this.c.rowY[0] + this.c.scrollY);
      assertArrayEquals(new int[]{2, 3, 4}, new int[]{this.c.patternIndex[0], this.c.patternIndex[1], this.c.patternIndex[2]});
   }

   @Test
   public void theSkyChangesWithTheScore() {
      this.play();
      // Each score is set just past 20, 40 and 60, and one frame is enough for the sky to follow.
      this.c.score = 21;
      this.frames(1);
      assertEquals(1, this.c.effectMode);
      this.c.score = 41;
      this.frames(1);
      assertEquals(2, this.c.effectMode);
      assertEquals(NIGHT, this.pixel(5, 40));
      this.c.score = 61;
      this.frames(1);
      assertEquals(0, this.c.effectMode);
   }

   @Test
   public void aMissPutsTheAngelBackAndCostsALifeWithMelodyAndVibration() {
      this.play();
      this.miss();
      assertEquals(6, this.c.lives);
      assertEquals(0, this.c.landedRow);
      assertEquals(this.c.rowY[0] - 17, this.c.angelY);
      String printed = this.printed();
      assertTrue(printed.contains(MISS_MELODY));
      assertTrue(printed.contains(VIBRATION));
   }

   /** Restarts the level from the pause menu, with the cloud after the next one moving at step 7. */
   private void restartLevel() {
      // In the pause menu, DOWN twice from cursor 0 reaches the restart item.
      this.keys(SELECT, DOWN, DOWN, SELECT);
      this.frames(1);
      // Cloud 2 is set moving at step 7 so that items 2, 3 and 4 have a known step to change.
      this.c.cloudMode[2] = 1;
      this.c.cloudStep[2] = 7;
   }

   /** Puts an item where the angel's feet are after the first frame of her jump, then jumps. */
   private void landWithItem(int type) {
      this.holdNextCloud(0);
      this.c.itemType = type;
      this.c.itemX = this.c.cloudX[this.c.landedRow];
      // Adding 17 turns angelY into the feet line, as a standing angel has angelY equal to rowY
      // minus 17. Subtracting 22 moves that line to where the first jump frame puts her.
      this.c.itemY = this.c.angelY + this.c.scrollY + 17 - 22;
      this.keys(FIVE);
      this.frames(1);
      // The item is caught on this frame but only kept in pendingItem; its effect shows after the
      // landing that jump() runs to.
      assertEquals(type, this.c.pendingItem);
      this.jump();
   }

   @Test
   public void eachItemTakenMidJumpActsOnTheNextLanding() {
      this.play();
      this.restartLevel();
      this.landWithItem(1);
      this.frames(10);
      // the angel stands on the cloud after the next, now the lowest, and scored both
      assertEquals(2, this.c.patternIndex[this.c.landedRow]);
      assertEquals(2, this.c.score);
      this.restartLevel();
      this.landWithItem(3);
      // Item 3 doubles the step, 7 to 14, and item 4 halves it with integer division, 7 to 3.
      assertEquals(14, this.c.cloudStep[2]);
      this.restartLevel();
      this.landWithItem(4);
      assertEquals(3, this.c.cloudStep[2]);
      this.restartLevel();
      this.c.lives = 6;
      this.landWithItem(5);
      assertEquals(7, this.c.lives);
      // No restartLevel here, so the angel already has 7 lives and the second item 5 leaves them
      // at 7.
      this.landWithItem(5);
      assertEquals(7, this.c.lives);
      this.restartLevel();
      this.landWithItem(2);
      // Item 2 stops cloud 2 and lines it up over cloud 1. Once the angel stands on it, its step
      // is 7 again.
      assertEquals(0, this.c.cloudStep[2]);
      assertEquals(this.c.cloudX[1], this.c.cloudX[2]);
      this.jump();
      this.frames(10);
      assertEquals(2, this.c.patternIndex[this.c.landedRow]);
      assertEquals(7, this.c.cloudStep[this.c.landedRow]);
   }

   @Test
   public void theDevilComesAfter100FramesHitsMidJumpAndFrom180DropsOntoTheAngel() {
      this.play();
      // play() already ran one frame, so 99 more bring evilTimer to 100, and the next frame draws
      // the devil, whose centre is 7 pixels in.
      this.frames(99);
      assertEquals(100, this.c.evilTimer);
      this.frames(1);
      assertEquals(DEVIL, this.pixel(this.c.evilX + 7, this.c.evilY + 7));
      this.holdNextCloud(40);
      this.c.evilX = this.c.cloudX[this.c.landedRow];
      // Like the item in landWithItem, the devil is put where the angel's top is after the first
      // jump frame.
      this.c.evilY = this.c.angelY + this.c.scrollY - 22;
      this.keys(FIVE);
      this.frames(1);
      // The hit turns the jump around to a velocity of 5, resets evilTimer and leaves smoke. The
      // next cloud is 40 pixels off, so the jump ends in a miss.
      assertEquals(5, this.c.jumpVelocity);
      assertEquals(0, this.c.evilTimer);
      assertEquals(SMOKE, this.pixel(this.c.fxX + 7, this.c.fxY + 7));
      this.jump();
      assertEquals(6, this.c.lives);
      this.frames(178);
      assertEquals(179, this.c.evilTimer);
      // This is the 180th frame since the miss reset the timer. Here the devil drops onto the
      // standing angel, and 40 frames later she has lost a life.
      this.frames(1);
      assertEquals(5, this.c.jumpVelocity);
      this.frames(40);
      assertEquals(5, this.c.lives);
   }

   @Test
   public void thePauseMenuPausesResumesRestartsShowsKeysAndGoesBack() {
      this.play();
      this.keys(SELECT);
      assertEquals(15, this.c.gameState);
      this.keys(SELECT);
      this.frames(1);
      assertEquals(8, this.c.gameState);
      assertEquals(BOX, this.pixel(this.c.viewWidth / 2, 25));
      // SELECT while paused reopens the pause menu, and DOWN reaches the resume item.
      this.keys(SELECT, DOWN, SELECT);
      assertEquals(6, this.c.gameState);
      this.c.score = 5;
      this.c.lives = 3;
      this.keys(SELECT, DOWN, DOWN, SELECT);
      assertEquals(6, this.c.gameState);
      assertEquals(0, this.c.score);
      assertEquals(7, this.c.lives);
      // UP wraps from cursor 0 to the last item, so three UPs reach the keys screen and two reach
      // the item that goes back to the title.
      this.keys(SELECT, UP, UP, UP, SELECT);
      assertEquals(14, this.c.gameState);
      this.keys(SELECT);
      assertEquals(6, this.c.gameState);
      this.keys(SELECT, UP, UP, SELECT);
      assertEquals(2, this.c.gameState);
   }

   @Test
   public void atNoLivesTheScoreShowsAndItsMenuRestartsOrGoesBack() {
      this.play();
      this.c.lives = 1;
      this.miss();
      assertEquals(7, this.c.gameState);
      assertTrue(this.printed().contains(GAME_OVER_MELODY));
      this.keys(SELECT);
      assertEquals(16, this.c.gameState);
      // UP from 0 landing on 2 shows that the game-over menu has three items: restart, back and
      // exit.
      this.keys(UP);
      assertEquals(2, this.c.menuCursor);
      this.keys(DOWN, SELECT);
      assertEquals(6, this.c.gameState);
      assertEquals(7, this.c.lives);
      this.c.lives = 1;
      this.miss();
      this.keys(SELECT, DOWN, SELECT);
      assertEquals(2, this.c.gameState);
   }

   @Test
   public void highScoresAreKeptInRecordOneAndReadAfterARestart() throws Exception {
      this.play();
      this.c.score = 42;
      this.c.lives = 1;
      this.miss();
      // The record holds the three high scores as 4-byte big-endian ints, 42 first and the empty
      // places as 0.
      assertArrayEquals(new byte[]{0, 0, 0, 42, 0, 0, 0, 0, 0, 0, 0, 0}, this.c.store.readRecord(1));
      this.midlet.destroyApp(true);
      this.restart();
      assertEquals(42, this.c.highScores[0]);
      // In the main menu, DOWN from start game reaches item 1, the high score screen.
      this.keys(SELECT, SELECT, DOWN, SELECT);
      assertEquals(5, this.c.gameState);
      this.keys(SELECT);
      assertEquals(2, this.c.gameState);
   }

   @Test
   public void textScreensScrollToTheirLastFiveLinesAndSelectReturnsToTheTitle() {
      this.keys(SELECT, SELECT);
      // {menu entry, screen state, last first line}
      int[][] screens = {{2, 13, CloudGameCanvas.objectiveText.length - 5}, {3, 12, CloudGameCanvas.instructionText.length - 5},
            {8, 10, CloudGameCanvas.creditsText.length - 5}, {7, 9, 0}, {4, 14, 0}};
      // The last SELECT of each pass reopens the main menu with its cursor at 0, so the DOWN count
      // for the next entry starts from there.
      for (int[] screen : screens) {
         for (int i = 0; i < screen[0]; ++i) {
            this.keys(DOWN);
         }
         this.keys(SELECT);
         assertEquals(screen[1], this.c.gameState);
         // Forty DOWNs are more than any text needs. The first line stops at its length minus 5,
         // so the last five lines stay on screen, and 0 means the text does not scroll.
         for (int i = 0; i < 40; ++i) {
            this.keys(DOWN);
            this.frames(1);
         }
         assertEquals(screen[2], this.c.menuCursor);
         for (int i = 0; i < 40; ++i) {
            this.keys(UP);
         }
         assertEquals(0, this.c.menuCursor);
         this.keys(SELECT);
         assertEquals(2, this.c.gameState);
         this.keys(SELECT);
      }
   }

   @Test
   public void soundAndVibratorSwitchInBothMenusAndSilence() {
      // DOWN five times reaches Sound (item 5), then one more DOWN reaches Vibrator (item 6). The
      // label arrays change in both menus at once.
      this.keys(SELECT, SELECT, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT, DOWN, SELECT);
      // Clears the output so that the empty check below covers only the landing and the miss.
      this.printed();
      assertEquals("Sound off", CloudGameCanvas.mainMenuItems[5]);
      assertEquals("Sound off", CloudGameCanvas.pauseMenuItems[3]);
      assertEquals("Vibrator off", CloudGameCanvas.mainMenuItems[6]);
      assertEquals("Vibrator off", CloudGameCanvas.pauseMenuItems[4]);
      this.keys(UP, UP, UP, UP, UP, UP, SELECT);
      this.frames(1);
      this.holdNextCloud(0);
      this.jump();
      this.miss();
      assertEquals("", this.printed());
      // In the pause menu, Sound is item 3 and Vibrator item 4. Three UPs from 4 reach resume at
      // 1.
      this.keys(SELECT, DOWN, DOWN, DOWN, SELECT, DOWN, SELECT, UP, UP, UP, SELECT);
      assertEquals("Sound on", CloudGameCanvas.mainMenuItems[5]);
      assertEquals("Vibrator on", CloudGameCanvas.pauseMenuItems[4]);
      this.miss();
      String printed = this.printed();
      assertTrue(printed.contains(MISS_MELODY));
      assertTrue(printed.contains(VIBRATION));
   }

   @Test
   public void cheatCode26435TogglesLivesKeepingAndOtherCodesFail() {
      this.play();
      this.keys(STAR, '2', '6', '4', '3', '5', FIRE);
      assertTrue(this.c.cheatResult);
      assertTrue(this.c.cheatActive);
      // The cheat message state lasts 11 frames. It is still 17 after 10 frames and back to play
      // on the 11th.
      this.frames(10);
      assertEquals(17, this.c.gameState);
      this.frames(1);
      assertEquals(6, this.c.gameState);
      this.miss();
      assertEquals(7, this.c.lives);
      this.keys(STAR, '2', '6', LEFT);
      // LEFT erases the last digit, and 10 marks an empty slot. The digits that follow fill
      // 2,4,3,5,1, which is not the code, so cheatActive stays as it was.
      assertArrayEquals(new int[]{2, 10, 10, 10, 10}, this.c.cheatCode);
      this.keys('4', '3', '5', '1', FIRE);
      assertFalse(this.c.cheatResult);
      assertTrue(this.c.cheatActive);
      this.frames(11);
      // Entering the right code a second time turns keeping lives off again.
      this.keys(STAR, '2', '6', '4', '3', '5', FIRE);
      assertFalse(this.c.cheatActive);
      this.frames(11);
      this.miss();
      assertEquals(6, this.c.lives);
   }

   @Test
   public void reaching200StepsPlaysTheEndingThenTheTitleReturns() {
      this.play();
      this.c.score = 200;
      this.frames(1);
      assertEquals(11, this.c.gameState);
      // The ending lasts 81 frames after the one that entered it: still 11 after 80, and the title
      // on the 81st, when frameDelay goes back to 170.
      this.frames(23);
      assertEquals(300, this.c.frameDelay);
      assertEquals(0, this.pixel(this.c.viewWidth - 1, 79));
      this.frames(57);
      assertEquals(11, this.c.gameState);
      this.frames(1);
      assertEquals(2, this.c.gameState);
      assertEquals(170, this.c.frameDelay);
   }

   @Test(timeout = 60000)
   public void after550FramesTheDemoScreenShowsAndAKeyAfterFrame604EndsTheMidlet() throws Exception {
      // The frame thread runs again as on a resume, on a faster clock: the frames it counts are the same.
      this.c.frameDelay = 2;
      this.c.running = true;
      // startApp starts a new frame thread, which becomes midlet.thread and is joined at the end.
      this.midlet.startApp();
      // Frames now come from the thread, so the test polls ticks instead of calling frames().
      while (this.c.ticks < 550) {
         Thread.sleep(1);
      }
      assertEquals(18, this.c.gameState);
      this.keys(FIVE);
      // A key up to tick 604 leaves the MIDlet running. Only a key after the thread passes 604
      // ends it.
      assertTrue(this.c.ticks <= 604);
      assertFalse(this.ended());
      while (this.c.ticks <= 604) {
         Thread.sleep(1);
      }
      this.keys(FIVE);
      assertTrue(this.ended());
      this.c.running = false;
      this.midlet.thread.join();
   }

   @Test
   public void exitInTheMainPauseAndGameOverMenusClosesTheStoreAndEndsTheMidlet() throws Exception {
      // UP wraps from start game to exit, the last main menu item.
      this.keys(SELECT, SELECT, UP, SELECT);
      assertTrue(this.ended());
      // Once the MIDlet exits, the store is closed and any call on it throws.
      assertThrows(Exception.class, () -> this.c.store.isEmpty());
      this.restart();
      this.play();
      this.keys(SELECT, UP, SELECT);
      assertTrue(this.ended());
      this.restart();
      this.play();
      this.c.lives = 1;
      this.miss();
      // SELECT leaves the score screen for its menu, where UP wraps to exit at 2.
      this.keys(SELECT, UP, SELECT);
      assertTrue(this.ended());
   }
}
