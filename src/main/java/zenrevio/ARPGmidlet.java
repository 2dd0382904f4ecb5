/*
 * Entry point for the MIDlet. The first startApp hands control to a ConstantTable started with
 * this MIDlet, and later calls only build the GameCanvas. quit relies on instance, which is set
 * through setInstance or attachSelf.
 */
package zenrevio;

import javax.microedition.midlet.MIDlet;

import unnamed.ConstantTable;

public class ARPGmidlet extends MIDlet {
  static ARPGmidlet instance;
  GameCanvas game;
  public static int startCount = 0;

  public void startApp() {
    // startCount is static and only ever increases, so every later startApp, such as a resume
    // after pauseApp, goes to initGame instead.
    if (startCount == 0) {
      new ConstantTable(this).start();
      startCount++;
    }
    else {
      initGame();
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }

  public static void quit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  public void setInstance() {
    instance = this;
  }

  public void initGame() {
    if (game == null) {
        game = new GameCanvas();
    }
  }

  public void attachSelf() {
    setInstance();
  }

  public void restoreGame() {
    initGame();
  }
}
