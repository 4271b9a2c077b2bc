/*
 * Stand-in for the Siemens phone's com.siemens.mp.game.MelodyComposer, which no package
 * registry serves. A small working replacement: it keeps the notes, their lengths and the
 * tempo, and hands them on as a Melody.
 */
package com.siemens.mp.game;

import java.util.Vector;

public class MelodyComposer {
   private final Vector notes = new Vector();
   private int bpm;

   public void appendNote(int note, int length) {
      this.notes.addElement(new int[]{note, length});
   }

   public void setBPM(int bpm) {
      this.bpm = bpm;
   }

   public void resetMelody() {
      this.notes.removeAllElements();
   }

   public Melody getMelody() {
      int[][] kept = new int[this.notes.size()][];
      this.notes.copyInto(kept);
      return new Melody(kept, this.bpm);
   }
}
