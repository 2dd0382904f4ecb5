package zenrevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenrevio.Emulator.*;

import org.junit.Test;

/**
 * Bag (物品) in the pause menu: 使用 heals with a potion and equips a weapon and armour (the old weapon goes back into the bag,
 * attack and defence change); 备用 keeps the item when the quick slots are full or the item cannot go there, and moves a
 * potion into a free slot; 丢弃 asks, then removes the item.
 */
public class BagTest {
    static final String C = "GameCanvas.";
    static final String B = "GameCanvas.instance.battleScreen.";
    static int item(int cell) { return ((int[]) get(B + "bag[" + cell + "]"))[0]; }

    /** From the grid: confirm the item under the cursor, move along the action bar, confirm. */
    static void act(int action) {
        press(-5);
        assertEquals(4, num(C + "bagState"));
        for (int i = 0; i < action; i++) press(-4);
        press(-5);
    }

    @Test
    public void useEquipQuickSlotDiscard() {
        PauseMenuTest.toFreePlay();
        set(B + "hp", 100);
        set(B + "bag[2]", new int[] {25, 1, 11, 25, -1, -1}); // weapon 41
        set(B + "bag[3]", new int[] {9, 1, 17, 9, -1, -1});   // armour 16
        press(-6);
        assertTrue(waitFor(() -> num(C + "phase") == 4 && num("GameCanvas.instance.engine.hasNextState") == 2, 10000));
        press(-2);
        press(-2);
        press(-5); // 物品
        assertEquals(14, num(C + "menuState"));
        assertEquals(5, num(C + "bagState"));

        act(0); // 使用 the HP potion in cell 0: 25% of 500
        assertEquals(225, num(B + "hp"));
        assertEquals(-1, item(0));
        press(-4);
        press(-4);
        act(0); // 使用 the weapon in cell 2
        assertEquals(41, num(B + "equipped[0]"));
        assertEquals(25, num(B + "attack"));
        assertEquals(24, item(0)); // weapon 40 back in the bag
        assertEquals(-1, item(2));
        press(-4);
        act(0); // 使用 the armour in cell 3
        assertEquals(16, num(B + "equipped[1]"));
        assertEquals(15, num(B + "defense"));
        assertEquals(-1, item(3));

        press(-3);
        press(-3);
        act(2); // 备用 the MP potion in cell 1: the quick slots are full (备用物品已满！)
        assertEquals(9, num(C + "bagState"));
        press(-6);
        assertEquals(5, num(C + "bagState"));
        assertEquals(1, item(1));
        set("BattleScreen.quickSlots[2]", new byte[] {-1, -1});
        press(-3);
        act(2); // 备用 the weapon in cell 0: 不可以将该物品放置备用栏
        assertEquals(9, num(C + "bagState"));
        assertFalse((Boolean) get("GameCanvas.instance.canQuickSlot"));
        press(-6);
        assertEquals(24, item(0));
        press(-4);
        act(2); // 备用 the MP potion in cell 1, now into the free slot
        press(-6);
        assertEquals(-1, item(1));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) get("BattleScreen.quickSlots[2]"));

        press(-3);
        act(1); // 丢弃 the weapon in cell 0: asks
        assertEquals(6, num(C + "bagState"));
        press(-7);
        assertEquals(24, item(0));
        act(1);
        press(-6);
        assertEquals(-1, item(0));
        assertEquals(5, num(C + "bagState"));
        PauseMenuTest.assertNoErrors();
    }
}
