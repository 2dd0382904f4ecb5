package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenrevio.Emulator.*;

import org.junit.Test;

/** New game: the walking-key choice, the loading screen, the opening stage on map 4 with its letterbox, '#' to the town. */
public class NewGameTest {
    @Test
    public void keyChoiceThenOpeningThenSkipToTown() {
        start("zenrevio.ARPGmidlet");
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 1 && num("GameCanvas.instance.submenuState") == 2, 15000));
        step(-5, "GameCanvas.sceneState", 6);
        step(-7, "GameCanvas.sceneState", 1); // right soft: back to the menu
        assertEquals(2, num("GameCanvas.instance.submenuState"));

        step(-5, "GameCanvas.sceneState", 6);
        assertEquals(0, num("GameCanvas.instance.keySetupRow"));
        step(-2, "GameCanvas.instance.keySetupRow", 1); // 1、3、7、9 键
        new Thread(() -> press(-5)).start();
        // the loading screen of the opening (动画 加载中......)
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 3 && num("GameCanvas.phase") == 0, 10000));
        assertFalse((Boolean) get("GameCanvas.directionKeysFlag"));

        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 2, 20000));
        assertEquals(0, num("GameCanvas.phase"));
        assertEquals(4, num("GameEngine.stage"));
        assertTrue(waitFor(() -> num("GameCanvas.instance.fadeHeight") == 33, 10000)); // the letterbox

        press(35);
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 2 && num("GameCanvas.phase") == 2, 20000));
        assertEquals(6, num("GameEngine.stage"));
        assertEquals(421, num("GameCanvas.instance.battleScreen.posX"));
        assertEquals(305, num("GameCanvas.instance.battleScreen.posY"));
        assertTrue(waitFor(() -> num("GameCanvas.instance.fadeHeight") == 0, 10000));
    }
}
