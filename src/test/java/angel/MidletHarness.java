package angel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real Angel MIDlet in MicroEmulator, headless with a record store in memory, and
 * stops its frame thread so that each test advances the frames itself with the canvas's own
 * update() and gives keys to its own keyPressed. What the Siemens stand-ins print is captured.
 */
public abstract class MidletHarness {
   /**
    * The negative codes are the phone's navigation and soft keys, and 42 and 53 are the character
    * codes of '*' and '5'.
    */
   static final int SELECT = -4, UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, STAR = 42, FIVE = 53;
   Angel midlet;
   CloudGameCanvas c;
   private final ByteArrayOutputStream out = new ByteArrayOutputStream();
   private final PrintStream console = System.out;

   @Before
   public void startMidlet() throws Exception {
      // Autoflush puts each printed line into the buffer at once.
      System.setOut(new PrintStream(this.out, true));
      // The system class loader lets the test reach the MIDlet that MicroEmulator creates.
      Headless.main(new String[]{"--appclassloader", "system", "angel.Angel"});
      this.takeCurrentMidlet();
   }

   @After
   public void restoreConsole() {
      System.setOut(this.console);
   }

   /** Starts the MIDlet again in the same emulator, on the same record store. */
   void restart() throws Exception {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      this.takeCurrentMidlet();
   }

   private void takeCurrentMidlet() throws InterruptedException {
      this.midlet = (Angel) MIDletBridge.getCurrentMIDlet();
      this.c = this.midlet.myCanvas;
      // The frame thread sleeps before each frame: stopped while it sleeps, it runs one frame.
      while (this.midlet.thread.getState() != Thread.State.TIMED_WAITING) {
         Thread.sleep(1);
      }
      this.c.running = false;
      this.midlet.thread.join();
      // This drops what startup printed, so a test reads only its own output.
      this.printed();
   }

   boolean ended() {
      // Once this MIDlet ends, the emulator no longer reports it as current.
      return MIDletBridge.getCurrentMIDlet() != this.midlet;
   }

   String printed() {
      String text = this.out.toString();
      // The reset makes each call return only what was printed after the previous call.
      this.out.reset();
      return text;
   }

   void frames(int count) {
      for (int i = 0; i < count; ++i) {
         this.c.update();
      }
   }

   void keys(int... codes) {
      for (int code : codes) {
         this.c.keyPressed(code);
      }
   }

   /** From the splash through the title and "Start game" to the first frame of a climb. */
   void play() {
      this.keys(SELECT, SELECT, SELECT);
      this.frames(1);
   }

   /** Holds the next cloud still, dx pixels right of the one the angel stands on. */
   void holdNextCloud(int dx) {
      int next = this.c.landedRow + 1;
      this.c.cloudMode[next] = 0;
      this.c.cloudStep[next] = 0;
      this.c.cloudX[next] = this.c.cloudX[this.c.landedRow] + dx;
   }

   /** Jumps and runs frames until the angel stands again, landed or put back after a miss. */
   void jump() {
      this.keys(FIVE);
      // At most 40 frames run, so a jump that never ends fails the test instead of hanging it.
      for (int i = 0; i < 40 && this.c.jumpState == 1; ++i) {
         this.c.update();
      }
   }

   void miss() {
      this.holdNextCloud(40);
      this.jump();
   }

   int pixel(int x, int y) {
      int[] rgb = new int[1];
      this.c.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
      // The mask drops alpha so the result compares with the 24-bit colour constants.
      return rgb[0] & 0xFFFFFF;
   }
}
