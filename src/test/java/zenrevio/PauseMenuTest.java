package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenrevio.Emulator.*;

import java.io.OutputStream;
import java.io.PrintStream;
import org.junit.Test;

/**
 * Pause menu (left soft in free play): 装备, 状态 and 任务 (with an active task and with none) open and draw, right soft goes
 * back to the list, and 继续游戏 returns to play.
 */
public class PauseMenuTest {
    static final String C = "GameCanvas.";
    static final String B = "GameCanvas.instance.battleScreen.";
    static final StringBuffer out = new StringBuffer();

    static {
        PrintStream o = System.out; // the game prints "paint err" when a screen fails to draw
        System.setOut(new PrintStream(new OutputStream() { public void write(int b) { o.write(b); out.append((char) b); } }, true));
    }

    /** A new game with the 2、4、6、8 keys, in its opening stage. */
    static void toOpening() {
        start("zenrevio.ARPGmidlet");
        assertTrue(waitFor(() -> num(C + "sceneState") == 1, 20000));
        press(-5); // 新的游戏
        assertTrue(waitFor(() -> num(C + "sceneState") == 6, 10000));
        press(-5); // 2、4、6、8 键
        assertTrue(waitFor(() -> num(C + "sceneState") == 2 && num(C + "phase") == 0, 30000));
    }

    /** A new game, its opening skipped with '#': free play in the town (map 6). */
    static void toFreePlay() {
        toOpening();
        press(35);
        assertTrue(waitFor(() -> num("GameEngine.stage") == 6 && num(C + "sceneState") == 2 && num(C + "phase") == 2, 30000));
    }

    /** Nothing failed to draw or update since the game started. */
    static void assertNoErrors() {
        assertFalse("a screen failed to draw or update (see the log)", out.indexOf("paint err") >= 0 || out.indexOf("update canvas err") >= 0);
    }

    static void openRow(int row) {
        for (int i = 0; i < row; i++) press(-2);
        press(-5);
        sleep(300); // a few frames drawn
    }

    @Test
    public void rowsOpenAndContinueReturnsToPlay() {
        toFreePlay();
        set(B + "equipped[1]", 16); // armour
        set(B + "equipped[2]", 23); // accessory
        set(B + "equipped[3]", 27); // magic
        press(-6);
        assertTrue(waitFor(() -> num(C + "phase") == 4 && num("GameCanvas.instance.engine.hasNextState") == 2, 10000));
        assertEquals(1, num(C + "menuState"));

        openRow(1); // 装备
        assertEquals(13, num(C + "menuState"));
        press(-7);
        assertEquals(1, num(C + "menuState"));
        openRow(2); // 状态
        assertEquals(7, num(C + "menuState"));
        press(-7);
        openRow(1); // 任务, with the opening's task under way
        assertEquals(2, num(C + "menuState"));
        assertEquals(1, num(B + "flags[12]"));
        set(B + "flags[12]", 0); // no task: the hint
        sleep(300);
        press(-7);
        assertEquals(1, num(C + "menuState"));
        assertNoErrors();

        for (int i = 0; i < 4; i++) press(-1);
        press(-5); // 继续游戏
        assertEquals(2, num(C + "phase"));
        int x = num(B + "posX");
        hold(54, 500);
        assertTrue(num(B + "posX") > x);
    }
}
