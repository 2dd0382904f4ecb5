package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenrevio.Emulator.*;

import org.junit.Test;

/**
 * Shop (phase 5, an NPC whose Actor.spawnTable column 10 is a shop number): buy with enough gold and level; 金币不足;
 * 物品已满！; too low a level; sell from the bag for half the price; right soft back to the field.
 */
public class ShopTest {
    static final String C = "GameCanvas.";
    static final String S = "GameCanvas.instance.";
    static final String B = "GameCanvas.instance.battleScreen.";
    static int item(int cell) { return ((int[]) get(B + "bag[" + cell + "]"))[0]; }

    @Test
    public void buySellLeave() {
        PauseMenuTest.toFreePlay();
        // The town's NPC sells as shop 0 (the town has no seller of its own); the player walks into it.
        set("GameCanvas.npcs[0].shopIndex", 0);
        set(B + "posX", num("GameCanvas.npcs[0].posX") - 20);
        set(B + "posY", num("GameCanvas.npcs[0].posY") + 10);
        hold(54, 300);
        assertTrue(waitFor(() -> num(C + "phase") == 5 && num(S + "engine.hasNextState") == 2, 10000));
        assertEquals(0, num(S + "shopState"));

        press(-5); // 购买
        assertEquals(6, num(S + "shopState"));
        press(-5); // item 1, 30 gold
        press(-6);
        assertEquals(6, num(S + "shopState"));
        assertEquals(70, num(B + "gold"));
        assertEquals(1, item(2));

        press(-4);
        press(-4); // item 19, 500 gold
        press(-5);
        press(-6);
        assertEquals(4, num(S + "shopState")); // 金币不足
        assertEquals(70, num(B + "gold"));
        press(-5);
        assertEquals(6, num(S + "shopState"));

        set(B + "gold", 1000);
        set(B + "level", 0);
        sleep(200);
        assertFalse((Boolean) get(S + "levelMet")); // 您的级别不够 in the item line
        press(-5);
        press(-6);
        assertEquals(8, num(S + "shopState"));
        assertEquals(1000, num(B + "gold"));
        press(-7);

        set(B + "level", 1);
        for (int i = 3; i < 28; i++) set(B + "bag[" + i + "]", new int[] {0, 1, 1, 0, -1, -1});
        press(-5);
        press(-6);
        assertEquals(3, num(S + "shopState")); // 物品已满！
        assertEquals(1000, num(B + "gold"));
        press(-5);
        press(-7);

        press(-2);
        press(-5); // 出售
        assertEquals(7, num(S + "shopState"));
        press(-5); // the HP potion in cell 0, price 20
        press(-6);
        assertEquals(1010, num(B + "gold"));
        assertEquals(-1, item(0));
        assertEquals(7, num(S + "shopState"));

        press(-7);
        press(-7);
        assertTrue(waitFor(() -> num(C + "sceneState") == 2 && num(C + "phase") == 2 && num(S + "engine.hasNextState") == 2, 20000));
        assertEquals(6, num("GameEngine.stage"));
        PauseMenuTest.assertNoErrors();
    }
}
