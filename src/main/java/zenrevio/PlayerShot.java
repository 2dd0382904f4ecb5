/*
 * A projectile that the canvas launches with a kind, heading and side, then advances once per
 * update until it is marked free. init takes its power from the canvas's shotPowers and a fixed
 * per-update step from GameEngine.rotateOffset. update checks the next position against the screen
 * and then moves by that step. Side 0 missiles damage monsters through hitMonsters. Any other side
 * hurts the player when isClearOfPlayer reports its spot as blocked.
 */
package zenrevio;

public class PlayerShot
  extends AnimatedSprite {
  public int offsetX;
  public int offsetY;
  boolean free;
  int power;
  int kind;
  int side;
  int hitKind;
  int hitSource;
  GameCanvas game;
  final static byte[] hitBox = { 0, 0, 8, 8 };
  final static byte[] rectTable = { 0, 0, 37, 22, 37, 0, 35, 21, 72, 0, 33, 20, 105, 0, 21, 20, 126, 0, 22, 20, -107, 0, 18, 19, -86, 0, 25, 23, -61, 0, 20, 19, 0, 22, 35, 21, 37, 21, 37, 22, 74, 20, 33, 20, 107, 20, 31, 18, -117, 20, 31, 18, -86, 23, 24, 27, -61, 19, 21, 17, 0, 43, 33, 34, 33, 43, 34, 32, 67, 43, 21, 29, 88, 40, 21, 17, 109, 40, 18, 17, 127, 38, 23, 19, -105, 38, 19, 18, -62, 36, 5, 11, -57, 37, 4, 15, -53, 36, 1, 18, -52, 36, 6, 8, 88, 57, 22, 18, 110, 57, 18, 20, -127, 57, 24, 20, -103, 56, 23, 21, -80, 58, 23, 19, -39, 0, 20, 47 };
  final byte[][] spawnOffsets = { { 8, 8, 0 }, { 8, 8, 1 } };
  final static byte[][] pathTable = { { 1, 0, 0, 0 } };
  final static byte[][] spriteTable = { { -11, 2, 7 }, { -12, 2, 8 }, { -9, 2, 8 }, { -10, 2, 8 }, { 1, 2, 5 }, { 3, 6, 7 }, { 2, 4, 6 }, { 13, 8, 9 }, { -1, 0, 5 }, { -3, 2, 6 }, { -2, 2, 4 }, { -13, 2, 7 }, { 11, 0, 7 }, { 12, 3, 7 }, { 9, -1, 7 }, { 10, -3, 7 }, { 17, 2, -5 }, { 18, 5, -6 }, { 14, 4, -4 }, { 6, 7, 0 }, { -30, 9, 6 }, { -29, 9, 6 }, { -27, 9, 7 }, { -31, 9, 8 }, { -8, 12, 8 }, { -21, 9, 8 }, { 31, 9, 8 }, { 8, 9, 8 }, { 21, 9, 8 }, { 30, 7, 6 }, { 29, 6, 6 }, { 27, 9, 6 }, { 16, 4, -7 }, { 28, 13, 4 }, { 7, 8, -2 }, { 19, 9, 10 }, { 15, 9, 10 }, { 20, 11, 10 }, { 22, 11, 9 }, { 4, 9, 7 }, { 5, 9, 7 }, { 26, 16, 19 }, { 23, 17, 18 }, { 24, 18, 16 }, { 25, 19, 14 } };
  final static byte[][] flagTable = { { 1, 1 } };
  final static byte[][] gridTable = { { 1, 2, 3, 4 }, { 5, 6, 7, 8 }, { 9, 10, 11, 12 }, { 13, 14, 15, 16 } };
  final static byte[][] offsetTable = { { 21, 22, 23 }, { 24, 25, 26 }, { 27, 28, 29 }, { 30, 31, 32 } };
  final static byte[][] paletteTable = { { 36, 37, 38, 39, 40, 41 } };
  final byte[][] sequenceTable = { { 17, 18, 19, 20 }, { 33, 34, 35 } };

  public PlayerShot(GameCanvas parent) {
    game = parent;
  }

  /**
   * hitKind and hitSource are not used by the missile itself; update passes them on unchanged to
   * hitMonsters. free must be cleared here because a finished missile keeps free set until it is
   * launched again.
   */
  public void init(int missileKind, int heading, int originX, int originY, int side, int hitKind, int hitSource) {
    free = false;
    power = game.shotPowers[missileKind];
    kind = missileKind;
    loadOffset(heading);
    this.side = side;
    this.hitKind = hitKind;
    this.hitSource = hitSource;
    // Every kind starts at the origin with the kind 0 sprite: the third and fourth arguments are
    // the first two entries of spawnOffsets row 0, and flagTable has a single row.
    init(originX, originY, spawnOffsets[0][0], spawnOffsets[0][1], hitBox, pathTable, flagTable[0], GameEngine.effectmmge[0], 0);
  }

  public void update() {
    // The test uses the position after the next step, converted to screen coordinates, so the
    // missile is marked done before it is moved off screen.
    if (!GameEngine.isOnScreen(getX() - GameEngine.cameraPX + offsetX, getY() - GameEngine.cameraPY + offsetY, 10, 9))
      free = true;
    else {
      move(offsetX, offsetY);
      if (side == 0) {
        // Only a return value of 1 from hitMonsters ends a side 0 missile; any other result lets
        // it keep flying.
        if (game.hitMonsters(getX(), getY(), 16, 16, power, hitKind, hitSource) == 1)
          free = true;
      }
      else if (!game.isClearOfPlayer(getX(), getY(), goldReward, expReward)) {
        // Damage is a percentage of the player's maxHp minus defense, with integer division. For
        // example, power 20, maxHp 200 and defense 50 give 20*150/100 = 30.
        game.battleScreen.takeDamage(power * (game.battleScreen.maxHp - game.battleScreen.defense) / 100);
        free = true;
      }
    }
  }

  /**
   * The first two bytes returned by rotateOffset become the step that update adds on every frame.
   */
  void loadOffset(int dir) {
    byte[] off = GameEngine.rotateOffset(dir, 4, 2, true);
    offsetX = off[0];
    offsetY = off[1];
  }
}
