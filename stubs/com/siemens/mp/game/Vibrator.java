/*
 * Stand-in for the Siemens phone's com.siemens.mp.game.Vibrator, the vibration motor (a device),
 * which no package registry serves: it prints one line giving the duration.
 */
package com.siemens.mp.game;

public class Vibrator {
   public static void triggerVibrator(int duration) {
      System.out.println("Vibrator: " + duration + " ms");
   }
}
