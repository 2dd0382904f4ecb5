package zenrevio;

import static org.junit.Assert.*;
import static zenrevio.Emulator.*;
import org.junit.Test;

/** Job: hit a chest on map 11; it opens, drops a heal orb, and walking onto the orb heals with a floating number. */
public class ChestTest {
    static final String P = "GameCanvas.instance.battleScreen.";

    @Test
    public void hittingAChestDropsAHealOrbThatIsPickedUp() {
        PauseMenuTest.toOpening();
        set(P + "enemyIndex", 1); // skipping stage row 1 lands on map 11, which has three chests and no monsters
        press(35);
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 2 && num("GameCanvas.phase") == 2 && num("GameEngine.stage") == 11, 30000));
        assertEquals(279, num("GameCanvas.monsterPool[1].index") + 241);
        set("GameCanvas.monsterPool[1].kind", 0); // the 30% heal orb, as chests 241 and 243 hold
        set(P + "posX", 620);
        set(P + "posY", 190);
        set(P + "hp", 100);
        hold(52, 1000); // walk down-left until the chest stops the player
        press(53); // hit it
        assertTrue(waitFor(() -> num("Monster.opened[38]") == 1, 5000));
        assertTrue(waitFor(() -> !(Boolean) get("GameCanvas.monsterPool[1].playing"), 5000)); // opened, no longer in the way
        assertEquals(true, get("GameCanvas.skillSlots[7].healOrb")); // the heal orb lies there
        for (int i = 0; i < 10 && num(P + "hp") == 100; i++) press(52);
        assertEquals(250, num(P + "hp")); // 30% of 500
        assertEquals(false, get("GameCanvas.skillSlots[7].healOrb"));
        boolean shown = false;
        for (int i = 0; i < ((Object[]) get("GameCanvas.effects")).length; i++)
            shown |= num("GameCanvas.effects[" + i + "].effectKind") == 1 && num("GameCanvas.effects[" + i + "].bloodReward") == 150;
        assertTrue("血+150 floats up", shown);
    }
}
