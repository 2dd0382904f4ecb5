package zenrevio;

import static org.junit.Assert.*;
import static zenrevio.Emulator.*;
import org.junit.Test;

/** Job: defeating the final boss (id 103) on map 22 shows the epilogue 后语; a key then returns to the main menu. */
public class BossTest {
    static final String P = "GameCanvas.instance.battleScreen.";

    @Test
    public void finalBossEndsTheGame() {
        PauseMenuTest.toOpening();
        set(P + "enemyIndex", 2); // skipping stage row 2 lands on map 22, the boss's hall
        press(35);
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 2 && num("GameCanvas.phase") == 2 && num("GameEngine.stage") == 22, 30000));
        int boss = -1;
        for (int i = 0; i < ((Object[]) get("GameCanvas.monsters")).length; i++)
            if (num("GameCanvas.monsters[" + i + "].type") == 103) boss = i;
        assertNotEquals(-1, boss);
        String b = "GameCanvas.monsters[" + boss + "].";
        set(P + "hp", 5000);
        set(P + "maxHp", 5000);
        set(b + "hp", 1); // worn down to its last point, standing up-right of the player
        set(b + "aiMode", 2);
        int x = num(P + "posX"), y = num(P + "posY");
        set(b + "posX", x + 20);
        set(b + "posY", y - 15);
        press(-4); // the right arrow turns the player to it
        assertTrue(waitFor(() -> num(P + "facing") == 3, 5000));
        press(53);
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 5, 5000));
        assertEquals(4, num("GameCanvas.instance.exitReason")); // the epilogue, not 游戏失败
        sleep(500);
        assertEquals("后语 stays up until a key is pressed", 5, num("GameCanvas.sceneState"));
        press(-5);
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 1, 10000));
        assertEquals(0, num(P + "flags[12]")); // progress wiped: the opening's task is gone
    }
}
