/*
 * A projectile sprite that init sets up with a type, direction, position and combat values, and
 * that update then advances once per frame until done becomes true. init takes a per-type tile
 * value from world.tileTypes and a per-frame step from the direction. For type 0 it also passes
 * that type's frame data to the sprite base. update ends the bullet when its next position is off
 * screen. Otherwise it moves, then in mode 0 asks world.applyHit, or in other modes damages
 * world.town when world.canStand fails.
 */
package zenrevio;

public class Bullet extends AnimatedSprite {
	boolean done;
	public int offsetX, offsetY;
	int tileType;
	int mode, power, hitRange;
	int state2;
	GameCanvas world;
	private static final byte[] sizes = { 0, 0, 8, 8 };
	static final byte[] tableData = { 0, 0, 37, 22, 37, 0, 35, 21, 72, 0, 33,
			20, 105, 0, 21, 20, 126, 0, 22, 20, -107, 0, 18, 19, -86, 0, 25,
			23, -61, 0, 20, 19, 0, 22, 35, 21, 37, 21, 37, 22, 74, 20, 33, 20,
			107, 20, 31, 18, -117, 20, 31, 18, -86, 23, 24, 27, -61, 19, 21,
			17, 0, 43, 33, 34, 33, 43, 34, 32, 67, 43, 21, 29, 88, 40, 21, 17,
			109, 40, 18, 17, 127, 38, 23, 19, -105, 38, 19, 18, -62, 36, 5, 11,
			-57, 37, 4, 15, -53, 36, 1, 18, -52, 36, 6, 8, 88, 57, 22, 18, 110,
			57, 18, 20, -127, 57, 24, 20, -103, 56, 23, 21, -80, 58, 23, 19,
			-39, 0, 20, 47 };
	static final byte[][] flags = { { 1, 0, 0, 0 } };
	static final byte[][] lookupTable = { { -11, 2, 7 }, { -12, 2, 8 },
			{ -9, 2, 8 }, { -10, 2, 8 }, { 1, 2, 5 }, { 3, 6, 7 }, { 2, 4, 6 },
			{ 13, 8, 9 }, { -1, 0, 5 }, { -3, 2, 6 }, { -2, 2, 4 },
			{ -13, 2, 7 }, { 11, 0, 7 }, { 12, 3, 7 }, { 9, -1, 7 },
			{ 10, -3, 7 }, { 17, 2, -5 }, { 18, 5, -6 }, { 14, 4, -4 },
			{ 6, 7, 0 }, { -30, 9, 6 }, { -29, 9, 6 }, { -27, 9, 7 },
			{ -31, 9, 8 }, { -8, 12, 8 }, { -21, 9, 8 }, { 31, 9, 8 },
			{ 8, 9, 8 }, { 21, 9, 8 }, { 30, 7, 6 }, { 29, 6, 6 }, { 27, 9, 6 },
			{ 16, 4, -7 }, { 28, 13, 4 }, { 7, 8, -2 }, { 19, 9, 10 },
			{ 15, 9, 10 }, { 20, 11, 10 }, { 22, 11, 9 }, { 4, 9, 7 },
			{ 5, 9, 7 }, { 26, 16, 19 }, { 23, 17, 18 }, { 24, 18, 16 },
			{ 25, 19, 14 } };
	static final byte[][] pairs = { { 1, 1 } };
	static final byte[][] grid = { { 1, 2, 3, 4 }, { 5, 6, 7, 8 },
			{ 9, 10, 11, 12 }, { 13, 14, 15, 16 } };
	static final byte[][] grid2 = { { 21, 22, 23 }, { 24, 25, 26 },
			{ 27, 28, 29 }, { 30, 31, 32 } };
	static final byte[][] rowData = { { 36, 37, 38, 39, 40, 41 } };
	static final byte[][] offsets = { { 8, 8, 0 }, { 8, 8, 1 } };
	static final byte[][] extra = { { 17, 18, 19, 20 }, { 33, 34, 35 } };

	public Bullet(GameCanvas world) {
		this.world = world;
	}

	public void init(final int type, int dir, int x, int y, int mod, int dam, int ra) {
		
		done = false;
		tileType = world.tileTypes[type];
		state2 = type;
		loadOffset(dir);
		mode = mod;
		power = dam;
		hitRange = ra;
		// Only state 0 passes sprite geometry and image to the base init; other types skip that
		// step.
		switch (state2) {
		case 0:
			init(x, y, offsets[type][0], offsets[type][1], sizes, flags,
					pairs[type], GameView.bulletImages[0], 0);
			break;
		default:
			break;
		}

	}

	/**
	 * The screen test uses the position after this frame's step, so the bullet stops before it
	 * moves off. With x 100, cameraX 90 and offsetX 4, the x checked is 14.
	 */
	public void update() {

		// leaving the screen ends the bullet
		if (!GameView.isOnScreen(getX() - GameView.cameraX
				+ offsetX, getY() - GameView.cameraY + offsetY
				, 10,9)) {
			done = true;
			return;
		}
		move(offsetX, offsetY);

		if (mode == 0) {
			int ret = world.applyHit(getX(), getY(), 16, 16, tileType, power, hitRange);

			// A result of 1 from applyHit ends the bullet; any other value lets it keep flying.
			if (ret == 1) {
				done = true;
			}
		} else {

			if (!world.canStand(getX(), getY(),
					goldReward, expReward)) {
				// Damage is tileType percent of maxHp minus defense, with integer division:
				// tileType 10, maxHp 200 and defense 50 give 10*150/100 = 15.
				world.town.takeDamage(tileType
						* (world.town.maxHp - world.town.defense) / 100);
				
				done = true;
			}
		}
	}

	void loadOffset(int dir) {
		byte[] b = GameView.getDirectionOffset(dir, 4, 2, true);

		// The first two bytes are the x and y step that update applies each frame.
		offsetX = b[0];
		offsetY = b[1];
	}
}
