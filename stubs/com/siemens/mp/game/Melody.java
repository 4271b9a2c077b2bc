/*
 * Stand-in for the Siemens phone's com.siemens.mp.game.Melody, the phone's speaker (a device),
 * which no package registry serves. play() prints one line with the melody's number of notes,
 * its tempo and its notes; nothing keeps sounding afterwards.
 */
package com.siemens.mp.game;

public class Melody {
   private final int[][] notes;
   private final int bpm;

   Melody(int[][] notes, int bpm) {
      this.notes = notes;
      this.bpm = bpm;
   }

   public void play() {
      StringBuffer line = new StringBuffer("Melody: " + this.notes.length + " notes at " + this.bpm + " bpm:");
      for(int i = 0; i < this.notes.length; ++i) {
         line.append(" " + this.notes[i][0] + "/" + this.notes[i][1]);
      }
      System.out.println(line);
   }

   // Ends what plays. play() leaves nothing sounding in this stand-in, so there is nothing to end.
   public static void stop() {
   }
}
