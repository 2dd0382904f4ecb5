package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenrevio.Emulator.*;

import org.junit.Test;

/** Start: the logo with the title music, then the main menu with five rows; up and down move the cursor (wrapping). */
public class TitleMenuTest {
    @Test
    public void logoThenMenuWithMovingCursor() {
        start("zenrevio.ARPGmidlet");
        assertEquals(0, num("GameCanvas.sceneState"));
        assertTrue(get("GameEngine.mmge[0]") != null);
        assertTrue((Boolean) get("GameEngine.musicPlaying"));
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 1 && num("GameCanvas.instance.submenuState") == 2, 15000));
        assertEquals(0, num("GameCanvas.instance.menuCursor"));
        for (int row : new int[] {1, 2, 3, 4, 0}) step(-2, "GameCanvas.instance.menuCursor", row);
        step(-1, "GameCanvas.instance.menuCursor", 4);
        step(-1, "GameCanvas.instance.menuCursor", 3);
    }
}
