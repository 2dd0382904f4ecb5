/*
 * Reaches free play in the town by a new game, the key choice and the '#' skip. A Form is then
 * made current to hide the canvas the way a call would, and the test checks that gameActive drops
 * and the music leaves STARTED. After the canvas is shown again, a walk key neither moves the
 * player nor clears the pause. Only '5' resumes play, with the music STARTED again and walking
 * moving the player right.
 */
package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenrevio.Emulator.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.Test;

/** An incoming call hides the canvas (another screen made current): the pause notice shows, '5' resumes the field. */
public class HideShowTest {
    @Test
    public void hiddenGamePausesAndFiveResumes() {
        start("zenrevio.ARPGmidlet");
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 1 && num("GameCanvas.instance.submenuState") == 2, 15000));
        press(-5);
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 6, 10000));
        press(-5);
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 2 && num("GameCanvas.phase") == 0, 20000));
        press(35);
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 2 && num("GameCanvas.phase") == 2, 20000));
        // Fetched once so the same player's state can be compared before the hide, during it and
        // after the resume.
        Player music = (Player) get("GameEngine.musicPlayer");

        // Kept so the same canvas can be made current again when the call ends.
        Displayable canvas = current();
        Display display = Display.getDisplay(midlet());
        display.setCurrent(new Form("call"));
        assertTrue(waitFor(() -> !(Boolean) get("GameCanvas.gameActive"), 10000)); // hideNotify
        assertTrue(music.getState() != Player.STARTED);
        display.setCurrent(canvas);
        flush();
        assertTrue(current() == canvas);
        press(-4);
        assertFalse((Boolean) get("GameCanvas.gameActive")); // the pause notice stays until '5'
        // 421 is the town's starting posX, so the right arrow pressed under the pause notice did
        // not move the player.
        assertEquals(421, num("GameCanvas.instance.battleScreen.posX"));

        press(53);
        assertTrue(waitFor(() -> (Boolean) get("GameCanvas.gameActive"), 10000));
        assertEquals(2, num("GameCanvas.sceneState"));
        assertEquals(2, num("GameCanvas.phase"));
        assertEquals(6, num("GameEngine.stage"));
        assertEquals(Player.STARTED, music.getState());
        hold(-4, 1000);
        assertTrue(num("GameCanvas.instance.battleScreen.posX") > 421);
    }
}
