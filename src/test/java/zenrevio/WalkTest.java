package zenrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenrevio.Emulator.*;

import java.awt.image.BufferedImage;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Walking in the town with the 1/3/7/9 keys: steps, the wrong-key warning, the map's edge, a wall and an NPC's body stop the player. */
public class WalkTest {
    static final String P = "GameCanvas.instance.battleScreen.";

    /** Strongly red pixels in the warning's band (y 95..114) of the emulator's screen. */
    static int warningPixels() {
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage)
                ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
        int n = 0;
        for (int y = 95; y < 115; y++)
            for (int x = 0; x < screen.getWidth(); x++) {
                int c = screen.getRGB(x, y);
                if ((c >> 16 & 255) > 160 && (c >> 16 & 255) - (c >> 8 & 255) > 80) n++;
            }
        return n;
    }

    @Test
    public void walkWarnWallAndBody() throws Exception {
        start("zenrevio.ARPGmidlet");
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 1, 30000));
        press(-5);
        press(-2);
        new Thread(() -> press(-5)).start(); // 1、3、7、9 键
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 2 && num("GameCanvas.phase") == 0, 30000));
        press(35);
        assertTrue(waitFor(() -> num("GameCanvas.sceneState") == 2 && num("GameCanvas.phase") == 2 && num("GameEngine.stage") == 6, 30000));

        // '3' walks up-right (x grows, y shrinks)
        hold(51, 500);
        int x = num(P + "posX"), y = num(P + "posY");
        assertTrue(x > 421 && y < 305);

        // '6' belongs to the other set: the warning shows and the player stays
        Thread held = new Thread(() -> hold(54, 1500));
        held.start();
        assertTrue(waitFor(() -> warningPixels() > 20, 3000));
        held.join();
        assertEquals(x, num(P + "posX"));
        assertEquals(y, num(P + "posY"));

        // the map's edge: from beside each border, the key toward it walks the player up to it and no further
        int[][] edges = {{60, 176, 55}, {480, 176, 51}, {272, 40, 49}, {272, 300, 57}}; // left, right, top, bottom
        for (int[] e : edges) {
            set(P + "posX", e[0]);
            set(P + "posY", e[1]);
            int edgeX, edgeY, steps = 0;
            do {
                edgeX = num(P + "posX");
                edgeY = num(P + "posY");
                hold(e[2], 500);
            } while ((edgeX != num(P + "posX") || edgeY != num(P + "posY")) && ++steps < 20);
            assertTrue(steps < 20);
            assertTrue(edgeX >= 0 && edgeX + num(P + "width") <= num("GameEngine.mapWidth"));
            assertTrue(edgeY >= 0 && edgeY + num(P + "height") <= num("GameEngine.mapHeight"));
        }
        set(P + "posX", x);
        set(P + "posY", y);

        // a wall: walk-grid rows 40..43 (y 320 and below) blocked; '7' walks down-left into it
        for (int row = 40; row < 44; row++) {
            byte[] wall = new byte[((byte[]) get("MapObject.blockGrid[" + row + "]")).length];
            java.util.Arrays.fill(wall, (byte) 1);
            set("MapObject.blockGrid[" + row + "]", wall);
        }
        hold(55, 2500);
        int wallY = num(P + "posY");
        hold(55, 500);
        assertEquals(wallY, num(P + "posY"));
        assertTrue(wallY > 290 && wallY < 320);

        // the NPC at (487,228): walking into it stops the player and opens its dialog
        set(P + "posX", 440);
        set(P + "posY", 250);
        hold(51, 2000);
        assertEquals(1, num("GameCanvas.phase"));
        assertTrue(num(P + "posX") < 487);
    }
}
