package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenrevio.Emulator.*;

import org.junit.Test;

/**
 * System (系统) in the pause menu: 存储游戏 shows 存储成功 and returns to the list; 音乐开/关 and 初设按键/切换按键 switch the
 * music and the walking keys with their labels; 返回菜单 goes to the title with progress wiped; 结束游戏 quits.
 */
public class SystemMenuTest {
    static final String C = "GameCanvas.";
    static final String B = "GameCanvas.instance.battleScreen.";

    static void openSystem() {
        press(-6);
        assertTrue(waitFor(() -> num(C + "phase") == 4 && num("GameCanvas.instance.engine.hasNextState") == 2, 10000));
        for (int i = 0; i < 5; i++) press(-2);
        press(-5); // 系统
        assertEquals(3, num(C + "menuState"));
    }

    static int label(int row) { return ((byte[]) get("GameCanvas.instance.pauseMenuIds"))[row]; }

    @Test
    public void systemRows() {
        PauseMenuTest.toFreePlay();
        openSystem();
        press(-5); // 存储游戏
        press(-5); // 存储记录A
        assertTrue(waitFor(() -> num(C + "menuState") == 10, 10000)); // 存储成功
        press(-5);
        assertEquals(3, num(C + "menuState"));

        // a save that cannot be written (no name to write) goes back to the list, and the bag still answers its keys
        Object name = get(B + "name");
        set(B + "name", null);
        press(-5); // 存储游戏
        press(-5); // 存储记录A
        assertTrue(waitFor(() -> num(C + "menuState") == 3, 10000));
        set(B + "name", name);
        press(-7);
        for (int i = 0; i < 3; i++) press(-1);
        press(-5); // 物品
        assertEquals(14, num(C + "menuState"));
        press(-7);
        assertEquals(1, num(C + "menuState"));
        for (int i = 0; i < 3; i++) press(-2);
        press(-5); // 系统

        press(-2);
        press(-5); // music off
        assertFalse((Boolean) get("GameEngine.musicPlaying"));
        assertEquals("音乐关", ((String[]) get("GameEngine.menuTexts"))[label(1)]);
        press(-5);
        assertTrue((Boolean) get("GameEngine.musicPlaying"));
        press(-2);
        press(-2);
        press(-5); // 初设按键 → 1、3、7、9
        assertFalse((Boolean) get(C + "directionKeysFlag"));
        assertEquals("初设按键", ((String[]) get("GameEngine.menuTexts"))[label(3)]);
        press(-7);
        press(-2);
        press(-5); // 继续游戏: down from row 5 wraps to row 0
        assertEquals(2, num(C + "phase"));
        int x = num(B + "posX");
        hold(51, 500); // '3' now walks
        assertTrue(num(B + "posX") > x);

        set(B + "bag[5]", new int[] {25, 1, 11, 25, -1, -1});
        openSystem();
        press(-2);
        press(-2);
        press(-5); // 返回菜单
        assertTrue(waitFor(() -> num(C + "sceneState") == 1, 10000));
        assertEquals(0, num(B + "flags[12]"));
        assertEquals(-1, ((int[]) get(B + "bag[5]"))[0]);
        PauseMenuTest.assertNoErrors();

        PauseMenuTest.toFreePlay();
        openSystem();
        press(-1);
        press(-5); // 结束游戏
        assertTrue(waitFor(() -> !running(), 10000));
    }
}
