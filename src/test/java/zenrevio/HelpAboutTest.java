/*
 * Drives the title menu to rows 2 and 3 and opens each page with the select key. Each page's
 * countCursor starts at 0 and moves with down and up. Right soft returns to submenuState 2 with
 * menuCursor still on the row that was left. Each step call pairs a key code with the field and
 * value expected after it.
 */
package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenrevio.Emulator.*;

import org.junit.Test;

/** Help (游戏帮助) and About (游戏关于): text pages that scroll with up and down; right soft returns to the menu. */
public class HelpAboutTest {
    @Test
    public void pagesScrollAndReturn() {
        start("zenrevio.ARPGmidlet");
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 1 && num("GameCanvas.instance.submenuState") == 2, 15000));
        step(-2, "GameCanvas.instance.menuCursor", 1);
        step(-2, "GameCanvas.instance.menuCursor", 2);
        step(-5, "GameCanvas.instance.submenuState", 5);
        assertEquals(0, num("GameCanvas.instance.countCursor"));
        step(-2, "GameCanvas.instance.countCursor", 1);
        step(-2, "GameCanvas.instance.countCursor", 2);
        // Up after two downs brings countCursor from 2 back to 1, so the page scrolls both ways.
        step(-1, "GameCanvas.instance.countCursor", 1);
        step(-7, "GameCanvas.instance.submenuState", 2);
        assertEquals(2, num("GameCanvas.instance.menuCursor"));

        step(-2, "GameCanvas.instance.menuCursor", 3);
        step(-5, "GameCanvas.instance.submenuState", 4);
        assertEquals(0, num("GameCanvas.instance.countCursor"));
        step(-7, "GameCanvas.instance.submenuState", 2);
        assertEquals(3, num("GameCanvas.instance.menuCursor"));
    }
}
