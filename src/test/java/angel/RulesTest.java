package angel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the jobs rest on, at their edges. */
public class RulesTest extends MidletHarness {

   /**
    * Restarts the level from the pause menu, holds the angel in the air dx pixels beside the
    * next cloud and gap pixels below its landing line, and runs one frame.
    */
   private boolean landsAt(int dx, int gap) {
      // Restarting gives each probe the same level to start from.
      this.keys(SELECT, DOWN, DOWN, SELECT);
      this.frames(1);
      this.holdNextCloud(dx);
      this.c.landX = this.c.cloudX[0];
      this.c.jumpState = 1;
      // The landing line is rowY[1] - 7, so for example a gap of 15 puts angelY at rowY[1] - 22.
      this.c.angelY = this.c.rowY[1] - 7 - gap;
      this.frames(1);
      return this.c.landedRow == 1;
   }

   @Test
   public void landingTakesSixPixelsEitherSideAndAGapOf12To19() {
      this.play();
      // Both limits are inclusive: 6 pixels lands and 7 does not; gaps of 12 and 19 land, while 11
      // and 20 do not.
      assertTrue(this.landsAt(6, 15));
      assertTrue(this.landsAt(-6, 15));
      assertFalse(this.landsAt(7, 15));
      assertFalse(this.landsAt(-7, 15));
      assertTrue(this.landsAt(0, 12));
      assertTrue(this.landsAt(0, 19));
      assertFalse(this.landsAt(0, 11));
      assertFalse(this.landsAt(0, 20));
   }

   /** Ends a game with the given score and restarts from the game-over menu. */
   private void gameOverWith(int score) {
      this.c.score = score;
      this.c.lives = 1;
      this.miss();
      // SELECT opens the game-over menu, and SELECT on its first item restarts.
      this.keys(SELECT, SELECT);
      this.frames(1);
   }

   @Test
   public void scoresKeepTheTopThreeHighestFirstAsBigEndianBytes() throws Exception {
      this.play();
      this.gameOverWith(20);
      this.gameOverWith(10);
      this.gameOverWith(30);
      // An equal score is kept beside the other, so two 20s share the top three.
      this.gameOverWith(20);
      assertArrayEquals(new int[]{30, 20, 20}, this.c.highScores);
      this.gameOverWith(300);
      this.gameOverWith(5);
      // 300 is 0x012C, stored as bytes 1 and 44, and 5 does not enter the top three.
      assertArrayEquals(new byte[]{0, 0, 1, 44, 0, 0, 0, 30, 0, 0, 0, 20}, this.c.store.readRecord(1));
      this.midlet.destroyApp(true);
      this.restart();
      assertArrayEquals(new int[]{300, 30, 20}, this.c.highScores);
   }
}
