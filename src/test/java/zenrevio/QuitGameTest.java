/*
 * Starts the MIDlet and waits for the title menu, then checks that the music is playing. It moves
 * to the last menu row and selects it. The test passes once the MIDlet stops running and the music
 * has stopped.
 */
package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenrevio.Emulator.*;

import javax.microedition.media.Player;
import org.junit.Test;

/** Exit from the title (结束游戏): the music stops and the MIDlet is destroyed. */
public class QuitGameTest {
    @Test
    public void exitStopsMusicAndEndsMidlet() {
        start("zenrevio.ARPGmidlet");
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 1 && num("GameCanvas.instance.submenuState") == 2, 15000));
        Player music = (Player) get("GameEngine.musicPlayer");
        assertEquals(Player.STARTED, music.getState());
        // Up from row 0 wraps round to row 4, the exit row.
        press(-1);
        assertTrue(waitFor(() -> num("GameCanvas.instance.menuCursor") == 4, 10000));
        press(-5);
        assertTrue(waitFor(() -> !running(), 10000));
        assertFalse((Boolean) get("GameEngine.musicPlaying"));
        assertTrue(music.getState() != Player.STARTED);
    }
}
