package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenrevio.Emulator.*;

import org.junit.Test;

/** Every one of the 23 maps loads with its tiles, objects, NPCs and monsters, and draws without an error. */
public class MapsTest {
    static final String C = "GameCanvas.";

    @Test
    public void everyMapLoadsAndDraws() {
        PauseMenuTest.toFreePlay();
        for (int map = 1; map <= 23; map++) {
            press(-6); // the pause menu; a resume from it reloads GameEngine.stage
            assertTrue(waitFor(() -> num(C + "phase") == 4 && num("GameCanvas.instance.engine.hasNextState") == 2, 10000));
            set("GameEngine.stage", map);
            set("GameCanvas.instance.battleScreen.posX", 100);
            set("GameCanvas.instance.battleScreen.posY", 100);
            set(C + "gameActive", false);
            press(53);
            assertTrue("map " + map, waitFor(() -> num(C + "sceneState") == 2 && num(C + "phase") == 2, 20000));
            assertEquals(map, num("GameEngine.stage"));
            assertTrue(num("GameEngine.mapWidth") >= 240 && num("GameEngine.mapHeight") >= 320);
            sleep(200); // a few frames drawn
        }
        assertFalse("a load or draw failed (see the log)", PauseMenuTest.out.toString().matches("(?s).*(?i:err).*"));
    }
}
