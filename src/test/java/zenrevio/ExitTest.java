package zenrevio;

import static org.junit.Assert.*;
import static zenrevio.Emulator.*;
import org.junit.Test;

/** Job: the town's gate (exit 11 of map 6) is locked until task 0 is active, then leads through the loading screen to map 4. */
public class ExitTest {
    static final String P = "GameCanvas.instance.battleScreen.";

    @Test
    public void lockedGateShowsItsMessageThenOpensWithTheTask() {
        PauseMenuTest.toFreePlay();

        set(P + "posX", 130);
        set(P + "posY", 110);
        for (int i = 0; i < 10 && num("GameCanvas.phase") == 2; i++) press(50); // walk up-left into the gate
        assertEquals(1, num("GameCanvas.phase"));
        assertEquals(num("GameCanvas.instance.labelIds[0]"), num("GameCanvas.instance.pendingSelect")); // its message
        press(53);
        sleep(300);
        assertEquals("the message closes and the player stands", 2, num("GameCanvas.phase"));
        assertEquals(6, num("GameEngine.stage"));

        set(P + "flags[0]", 1); // task 0 taken
        int[] arrival = {-1, -1};
        Thread watch = new Thread(() -> {
            // the loading screen, which lists the active task, then the new map
            if (waitFor(() -> num("GameCanvas.sceneState") == 3, 20000) && waitFor(() -> num("GameCanvas.sceneState") == 2, 20000)) {
                arrival[0] = num(P + "posX");
                arrival[1] = num(P + "posY");
            }
        });
        watch.start();
        for (int i = 0; i < 10 && num("GameEngine.stage") == 6; i++) press(50);
        assertTrue(waitFor(() -> !watch.isAlive(), 30000));
        assertEquals(4, num("GameEngine.stage"));
        assertArrayEquals(new int[] {184, 670}, arrival);
        assertEquals(2, num("GameCanvas.phase"));
    }
}
