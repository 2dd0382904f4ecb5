package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenrevio.Emulator.*;

import org.junit.Test;

/**
 * Load game (读取进度): an empty slot shows "没有存储记录！" and goes back; a slot saved from the pause menu (系统 → 存储游戏)
 * loads back from the title at the saved map and position with the saved stats, bag, tasks and opened chests.
 */
public class LoadGameTest {
    static final String P = "GameCanvas.instance.battleScreen.";
    static final String[] SAVED = {"posX", "posY", "hp", "maxHp", "mp", "attack", "defense", "level", "gold", "xpGained"};

    @Test
    public void emptySlotThenSavedSlot() {
        start("zenrevio.ARPGmidlet");
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 1 && num("GameCanvas.instance.submenuState") == 2, 15000));
        step(-2, "GameCanvas.instance.menuCursor", 1);
        step(-5, "GameCanvas.instance.submenuState", 9);
        step(-2, "GameCanvas.instance.listCursor", 1);
        step(-5, "GameCanvas.instance.submenuState", 8); // 存储记录B was never saved
        assertEquals("没有存储记录！", ((String[]) get("GameEngine.menuTexts"))[25]);
        step(-7, "GameCanvas.instance.submenuState", 2);
        assertEquals(1, num("GameCanvas.instance.menuCursor"));

        step(-1, "GameCanvas.instance.menuCursor", 0);
        step(-5, "GameCanvas.sceneState", 6);
        press(-5);
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 2 && num("GameCanvas.phase") == 0, 20000));
        press(35);
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 2 && num("GameCanvas.phase") == 2, 20000));
        set(P + "posX", 300);
        set(P + "posY", 280);
        set(P + "hp", 321);
        set(P + "gold", 777);
        set(P + "level", 3);
        set(P + "xpGained", 55);
        set(P + "flags[1]", 1); // a task under way
        set("Monster.opened[0]", 1); // an opened chest
        ((int[]) get(P + "bag[2]"))[0] = 33; // an item in the bag
        int[] saved = new int[SAVED.length];
        for (int i = 0; i < SAVED.length; i++) saved[i] = num(P + SAVED[i]);

        step(-6, "GameCanvas.menuState", 1);
        for (int row = 1; row <= 5; row++) step(-2, "GameCanvas.instance.mainCursor", row);
        step(-5, "GameCanvas.menuState", 3); // 系统
        step(-5, "GameCanvas.menuState", 12); // 存储游戏
        step(-5, "GameCanvas.menuState", 10); // 存储记录A: 存储成功
        step(-5, "GameCanvas.menuState", 3);
        step(-2, "GameCanvas.instance.extraCursor", 1);
        step(-2, "GameCanvas.instance.extraCursor", 2);
        press(-5); // 返回菜单
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 1 && num("GameCanvas.instance.submenuState") == 2, 10000));
        set("GameEngine.stage", 4);
        for (String f : SAVED) set(P + f, 1);

        step(-2, "GameCanvas.instance.menuCursor", 1);
        step(-5, "GameCanvas.instance.submenuState", 9);
        press(-5); // 存储记录A
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 2 && num("GameCanvas.phase") == 2, 20000));
        assertEquals(6, num("GameEngine.stage"));
        for (int i = 0; i < SAVED.length; i++) assertEquals(SAVED[i], saved[i], num(P + SAVED[i]));
        assertEquals(1, num(P + "flags[1]"));
        assertEquals(1, num("Monster.opened[0]"));
        assertEquals(33, ((int[]) get(P + "bag[2]"))[0]);
    }
}
