package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenrevio.Emulator.*;

import org.junit.Test;

/**
 * Talking to the town's NPC (actor 6): task 0 starts, then shows progress, task 2 is handed in; the "!" marker goes; the keys
 * page and close. Handing in a task takes the items it asks for.
 */
public class TalkTest {
    static final String P = "GameCanvas.instance.battleScreen.", C = "GameCanvas.instance.";

    /** Walks from (x, y), just below-left of an NPC, into it with the right arrow, then waits for the dialog. */
    static void talk(int x, int y) {
        set(P + "posX", x);
        set(P + "posY", y);
        hold(-4, 1500);
        assertTrue(waitFor(() -> num("GameCanvas.phase") == 1, 10000));
    }

    @Test
    public void startProgressHandInAndKeys() {
        PauseMenuTest.toFreePlay();
        assertEquals(6, num("GameCanvas.npcs[0].actorId"));
        assertTrue((Boolean) get("GameCanvas.npcs[0].effects.playing")); // "!": task 0 on offer

        // task 0 starts with its start text (given four lines: two pages); '5' pages on, left soft closes
        set("GameEngine.dialogLines[2]", "一&二&三&四");
        talk(440, 250);
        assertEquals(1, num(P + "flags[0]"));
        assertEquals(2, num(C + "pendingSelect"));
        assertEquals(16250574, num(C + "highlightColor")); // the task colour
        press(53);
        assertTrue(waitFor(() -> num("GameEngine.page") == 2, 5000));
        assertEquals(1, num("GameCanvas.phase"));
        press(-6);
        assertTrue(waitFor(() -> num("GameCanvas.phase") == 2, 5000));
        assertFalse((Boolean) get("GameCanvas.npcs[0].effects.playing")); // no "!" while the task is under way

        // again: the progress text; up closes
        talk(440, 250);
        assertEquals(3, num(C + "pendingSelect"));
        press(-1);
        assertTrue(waitFor(() -> num("GameCanvas.phase") == 2, 5000));

        // with task 0 done and task 2 (from actor 1, handed in here) under way: its finish text, task 2 done and
        // task 3 begun; down closes
        set(P + "flags[0]", 2);
        set(P + "flags[2]", 1);
        talk(440, 250);
        assertEquals(11, num(C + "pendingSelect"));
        assertEquals(2, num(P + "flags[2]"));
        assertEquals(1, num(P + "flags[3]"));
        press(-2);
        assertTrue(waitFor(() -> num("GameCanvas.phase") == 2, 5000));

        // a new game, on map 10: task 4 is handed in to actor 1 with the eight items it asks for (item row 34), and
        // all eight are taken
        SystemMenuTest.openSystem();
        press(-2);
        press(-2);
        press(-5); // 返回菜单
        TeleporterTest.toMap10();
        assertEquals(1, num("GameCanvas.npcs[0].actorId"));
        for (int i = 0; i < 4; i++) set(P + "flags[" + i + "]", 2);
        set(P + "flags[4]", 1);
        for (int i = 0; i < 9; i++) set(P + "bag[" + i + "]", new int[] {34, 4, 36, 34, -1, -1});
        talk(194, 237);
        assertEquals(2, num(P + "flags[4]"));
        int left = 0;
        for (int[] row : (int[][]) get(P + "bag")) if (row[0] == 34) left++;
        assertEquals(1, left);
    }
}
