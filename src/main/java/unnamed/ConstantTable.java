/*
 * Start-up table for the game: holds the constants that GameCanvas (guard0..guard7) and
 * GameEngine (integrityCheck8..integrityCheck13) compare their own fields with, and starts the
 * MIDlet it is given.
 */
package unnamed;

import zenrevio.ARPGmidlet;

public class ConstantTable {
  public static final int[] guards = { 11240, 32153, 20914, 22513, 4438, 32444, 8179, 24918, 8500, 18060, 40617,
      52774, 40349, 10195 };
  ARPGmidlet midlet;

  public ConstantTable(ARPGmidlet midlet) {
    this.midlet = midlet;
  }

  public void start() {
    midlet.setInstance();
    midlet.initGame();
  }
}
