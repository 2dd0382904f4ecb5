package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenrevio.Emulator.*;

import org.junit.Test;

/** Getting hurt on map 3: a monster's blow and shot and an active flame trap lower HP; at 0 HP "游戏失败", then any key to the menu. */
public class HurtTest {
    static final String P = "GameCanvas.instance.battleScreen.", M = "GameCanvas.monsters[0].";

    @Test
    public void blowShotTrapAndDeath() {
        FightTest.toMap4(); // then map 4's exit to map 3
        for (int i = 0; i < 8; i++) set("GameCanvas.monsters[" + i + "].type", 0); // none in the way on map 4
        set(P + "posX", 454);
        set(P + "posY", 202);
        for (int i = 0; i < 10 && num("GameEngine.stage") == 4; i++) press(-1);
        FightTest.arrive(3);
        assertEquals(61, num(M + "type"));

        // a monster's blow: damage 20 less defense 10
        int x = num(P + "posX"), y = num(P + "posY");
        set(M + "posX", x + 20);
        set(M + "posY", y);
        assertTrue(waitFor(() -> num(P + "hp") < 500, 10000));
        assertEquals(490, num(P + "hp"));

        // its shots: 5% of (max HP less defense), less defense, is 14 a hit
        set(M + "attackMode", 1);
        int hp = num(P + "hp");
        assertTrue(waitFor(() -> num(P + "hp") < hp, 10000));
        assertEquals(0, (hp - num(P + "hp")) % 14);

        // the flame trap of map 3 (items[0]) hurts while it burns: 80% of (100 less defense) less defense, 62
        set(M + "attackMode", 0);
        set(M + "posX", x);
        set(M + "posY", y);
        set(P + "hp", 500);
        set(P + "posX", 370);
        set(P + "posY", 306);
        for (int i = 0; i < 10 && num(P + "posX") == 370 && num(P + "posY") == 306; i++) press(-1); // a step or two up-left into the flames (the camera follows the step)
        assertTrue(waitFor(() -> num(P + "hp") < 500, 10000));
        assertEquals(0, (500 - num(P + "hp")) % 62);

        // the burn that empties HP ends the game at 0 HP: 游戏失败, and any key leads back to the main menu with progress wiped
        set(P + "hp", 1);
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 5, 10000));
        assertEquals(6, num("GameCanvas.instance.exitReason"));
        assertEquals(0, num(P + "hp"));
        press(53);
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 1, 10000));
        assertEquals(0, num("GameCanvas.flagArray[0]"));
        assertEquals(0, num(P + "flags[12]"));
    }
}
