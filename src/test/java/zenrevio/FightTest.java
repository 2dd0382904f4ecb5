package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenrevio.Emulator.*;

import org.junit.Test;

/** Fighting on map 4: '5' hits, knocks back and kills a monster for experience, a level and a gold drop; '*' then '5' casts magic for MP. */
public class FightTest {
    static final String P = "GameCanvas.instance.battleScreen.", M = "GameCanvas.monsters[0].", M1 = "GameCanvas.monsters[1].";

    @Test
    public void attackKillLevelDropAndMagic() {
        toMap4();
        assertEquals(61, num(M + "type"));

        // a sturdy monster up-right of the player, standing still; the right arrow turns the player to it
        int x = num(P + "posX"), y = num(P + "posY");
        set(M + "aiMode", 2);
        set(M + "hp", 500);
        set(M + "posX", x + 20);
        set(M + "posY", y - 15);
        press(-4);
        assertTrue(waitFor(() -> num(P + "facing") == 3, 5000));
        press(53);
        assertTrue(waitFor(() -> num(M + "hp") < 500, 5000));
        int mx = x + 20, my = y - 15;
        assertTrue(waitFor(() -> num(M + "posX") > mx && num(M + "posY") < my, 5000)); // knocked back up-right

        // the killing blow: 350 + 100 experience reaches level 2, and the drop is gold (every drop column made 3)
        set("Enemy.spawnTable[0]", new short[] {61, 0, 4, 2, -1, -1, -1, 50, 100, 20, 0, 0, 20, 20, 3, 3, 3, 3});
        set(P + "xpGained", 350);
        set(M + "hp", 1);
        set(M + "posX", x + 20);
        set(M + "posY", y - 15);
        press(53);
        assertTrue(waitFor(() -> num(M + "type") == 0, 5000));
        assertEquals(2, num(P + "level"));
        assertEquals(800, num(P + "xpToNextLevel"));
        assertEquals(true, get(P + "showLevelUp"));
        assertTrue((Boolean) get("GameCanvas.skillSlots[0].active"));
        assertEquals(3, num("GameCanvas.skillSlots[0].form"));
        int gold = num(P + "gold");
        hold(-4, 1000); // onto the drop
        assertEquals(gold + 50, num(P + "gold"));

        // magic: with item 29 in the magic slot, '*' arms it and '5' spends 20% of max MP on a blast
        set(P + "equipped[3]", 29);
        x = num(P + "posX");
        y = num(P + "posY");
        set(M1 + "aiMode", 2);
        set(M1 + "posX", x + 40);
        set(M1 + "posY", y + 40);
        int mp = num(P + "mp"), hp = num(M1 + "hp");
        press(42);
        assertEquals(12, num(P + "attackMode"));
        press(53);
        assertTrue(waitFor(() -> num(M1 + "hp") < hp, 5000));
        assertEquals(mp - num(P + "maxMp") * 20 / 100, num(P + "mp"));
    }

    /** A new game, then through the town's exit (open once task 0 is under way) to map 4. */
    static void toMap4() {
        PauseMenuTest.toFreePlay();
        set("GameCanvas.flagArray[0]", 1);
        set(P + "posX", 124);
        set(P + "posY", 100);
        for (int i = 0; i < 10 && num("GameEngine.stage") == 6; i++) press(-1);
        arrive(4);
    }

    /** Waits until map n is loaded and shown (the exit sets the stage a moment before the loading screen). */
    static void arrive(int n) {
        assertTrue(waitFor(() -> num("GameEngine.stage") == n, 30000));
        sleep(FRAME_MS);
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 2, 30000));
    }
}
