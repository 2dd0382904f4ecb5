package zenrevio;

import static org.junit.Assert.*;
import static zenrevio.Emulator.*;
import org.junit.Test;

/** Job: push the block of map 3 onto its plate; the gates of its group open and stay open after leaving and coming back. */
public class PlateTest {
    static final String P = "GameCanvas.instance.battleScreen.";

    /** Takes the map's monsters out of the way (they roam at random spots). */
    static void clearMonsters() {
        for (int i = 0; i < ((Object[]) get("GameCanvas.monsters")).length; i++) set("GameCanvas.monsters[" + i + "].type", 0);
    }

    /** Places the player at (x, y) and presses a direction key until the map changes to stage. */
    static void walkTo(int x, int y, int key, int stage) {
        clearMonsters();
        set(P + "posX", x);
        set(P + "posY", y);
        for (int i = 0; i < 20 && num("GameEngine.stage") != stage; i++) press(key);
        assertTrue(waitFor(() -> num("GameEngine.stage") == stage && num("GameCanvas.sceneState") == 2, 30000));
    }

    static int itemOfRow(int row) {
        for (int i = 0; i < ((Object[]) get("GameCanvas.items")).length; i++)
            if (num("GameCanvas.items[" + i + "].type") != -1 && num("GameCanvas.items[" + i + "].index") == row) return i;
        return -1;
    }

    @Test
    public void blockOnPlateOpensTheGatesForGood() {
        PauseMenuTest.toFreePlay();
        set(P + "flags[0]", 1); // task 0 opens the town gate
        walkTo(130, 110, 50, 4);
        walkTo(440, 210, 54, 3);
        int block = itemOfRow(41);
        for (int row = 3; row <= 5; row++) assertNotEquals(-1, itemOfRow(row)); // the gates of group 2
        set("GameCanvas.items[" + block + "].effectX", 224); // the block one push short of its plate
        set("GameCanvas.items[" + block + "].effectY", 474);
        clearMonsters();
        set(P + "posX", 200); // down-left of the block
        set(P + "posY", 500);
        for (int i = 0; i < 20 && num("MapObject.collected[1]") == 0; i++) press(54);
        assertEquals(1, num("MapObject.collected[1]"));
        assertEquals(-1, num("GameCanvas.items[" + block + "].type")); // the block sank into the plate
        walkTo(50, 420, 52, 4);
        walkTo(420, 203, 54, 3);
        for (int row = 3; row <= 5; row++) assertEquals(-1, itemOfRow(row));
    }
}
