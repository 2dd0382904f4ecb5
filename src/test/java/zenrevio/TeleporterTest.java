package zenrevio;

import static org.junit.Assert.*;
import static zenrevio.Emulator.*;
import org.junit.Test;

/** Job: the travel point of map 10 offers two destinations for 100 gold; without the gold it shows 金币不足. */
public class TeleporterTest {
    static final String P = "GameCanvas.instance.battleScreen.";

    /** A new game whose opening is skipped into map 11, then its exit to map 10. */
    static void toMap10() {
        PauseMenuTest.toOpening();
        set(P + "enemyIndex", 1); // skipping stage row 1 lands on map 11
        press(35);
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 2 && num("GameCanvas.phase") == 2 && num("GameEngine.stage") == 11, 30000));
        set(P + "posX", 500); // beside exit 21, to map 10
        set(P + "posY", 50);
        for (int i = 0; i < 10 && num("GameEngine.stage") == 11; i++) press(54);
        assertTrue(waitFor(() -> num("GameEngine.stage") == 10 && num("GameCanvas.sceneState") == 2, 30000));
    }

    @Test
    public void travelCostsHundredGold() {
        toMap10();
        set(P + "posX", 290); // beside the travel point
        set(P + "posY", 200);
        set(P + "gold", 50);
        for (int i = 0; i < 10 && num("GameCanvas.phase") == 2; i++) press(54);
        assertEquals(7, num("GameCanvas.phase"));
        press(-5); // 确定
        assertTrue(waitFor(() -> !(Boolean) get("GameCanvas.canAffordTravel"), 5000)); // 金币不足
        assertEquals(10, num("GameEngine.stage"));
        assertEquals(50, num(P + "gold"));

        set(P + "gold", 150);
        press(-2); // the second destination, map 23
        press(-5);
        assertTrue(waitFor(() -> num("GameEngine.stage") == 23 && num("GameCanvas.sceneState") == 2, 30000));
        assertEquals(2, num("GameCanvas.phase"));
        // at (74, 165); the key that chose the destination also reached the player, who may take one step on arrival
        assertTrue(Math.abs(num(P + "posX") - 74) <= 4 && Math.abs(num(P + "posY") - 165) <= 2);
        assertEquals(50, num(P + "gold"));
    }
}
