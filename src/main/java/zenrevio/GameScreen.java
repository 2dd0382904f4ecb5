package zenrevio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class of the roles on a map: the player (BattleScreen, kind 0), the NPCs (Actor, kind 1)
 * and the monsters (Enemy, kind 2). It holds the collision box, the requested and the current
 * direction and action, steps the animation once per tick, and draws the body from packed sprite
 * tables in AnimatedSprite's format, followed by the overlay sprite.
 */
public abstract class GameScreen {
	/** Hit-effect sequences (1-based): entries 0, 1 and 2 go with GameEngine.attachParts rows 0, 1 and 2, entry 4 with row 3. */
	static byte[][] hitSequences = { { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 }, { 1, 2, 3, 4, 5 }, { 1, 2, 3 }, { 0 },
			{ 1, 2, 3, 4 } };
	/** Cut-scene (phase 0) NPC rows for Actor.load and monster rows for Enemy.loadSpawn. */
	static short[][] spawnTable = {};
	static short[][] enemySpawnTable = {};

	// Collision box in map pixels; the body is drawn around its feet.
	int posX, posY, width, height;
	// direction and action are requested; facing and sceneMode are the current ones.
	// Directions 0..3 are up-left, down-right, down-left and up-right.
	byte direction, facing, action, sceneMode;
	int frame;
	// One step ahead in the facing direction; move() applies it.
	int offsetX, offsetY;
	int subState;
	boolean magicReady;
	AnimatedSprite effects = new AnimatedSprite();
	int hitKind, hitSource;
	int actorType;
	byte dropItem;

	private byte[] clips;
	private byte[][] parts;
	private byte[][][] frames;
	private Image image;

	GameScreen(int kind, GameCanvas c) {
		actorType = kind;
		action = sceneMode = 1;
	}

	abstract void think();

	void setup(int x, int y, int dir, byte[] clips, byte[][] parts, byte[][][] frames, Image img) {
		posX = x;
		posY = y;
		direction = facing = (byte) dir;
		this.clips = clips;
		this.parts = parts;
		this.frames = frames;
		image = img;
		action = 1;
		changeState((byte) 1);
	}

	void setImage(Image img) {
		image = img;
	}

	void setTarget(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * Once per tick. One-shot actions (stop, attack, hurt, shoot, skills) play to their end and
	 * then switch to the requested action; other actions follow the requested direction and
	 * action at once. A one-shot request is taken only once.
	 */
	void animate() {
		think();
		if (sceneMode == 7) {
			return;
		}
		if (isOneShot(sceneMode)) {
			advanceFrame();
			if (frame == 0) {
				startAction();
			}
			return;
		}
		if (direction != facing) {
			facing = direction;
			setStep();
		}
		if (action != sceneMode) {
			startAction();
		} else {
			advanceFrame();
		}
	}

	private void startAction() {
		changeState(action);
		if (isOneShot(action)) {
			action = 1;
		}
	}

	private static boolean isOneShot(byte a) {
		return a == 2 || a == 5 || a == 6 || a == 9 || a >= 10;
	}

	void changeState(byte b) {
		sceneMode = b;
		frame = 0;
		if (b == 3) {
			setStep();
		}
	}

	private void setStep() {
		byte[] step = GameEngine.rotateOffset(facing, 4, 2, true);
		offsetX = step[0];
		offsetY = step[1];
	}

	void advanceFrame() {
		if (++frame >= sequence().length) {
			frame = 0;
		}
	}

	void move() {
		posX += offsetX;
		posY += offsetY;
		// The player's step carries the camera, which stays centred on it inside the map.
		if (actorType == 0) {
			GameEngine.cameraPX = Math.max(0, Math.min(GameEngine.mapWidth - GameEngine.viewWidth, posX - GameEngine.viewWidth / 2));
			GameEngine.cameraPY = Math.max(0, Math.min(GameEngine.mapHeight - GameEngine.viewHeight, posY - GameEngine.viewHeight / 2));
		}
	}

	/**
	 * Frame rows: 0 stand, 1 walk, 2 attack, 3 stop or hurt, 4 skill attack, 5 cast or shoot.
	 */
	int getSpriteIndex(byte a) {
		switch (a) {
		case 3:
			return 1;
		case 5:
			return 2;
		case 2:
		case 6:
		case 7:
			return 3;
		case 10:
		case 11:
			return 4;
		case 9:
		case 12:
			return 5;
		default:
			return 0;
		}
	}

	// The current 1-based sequence; rows missing from the table fall back to row 0.
	private byte[] sequence() {
		int row = getSpriteIndex(sceneMode);
		if (row >= frames.length) {
			row = 0;
		}
		return frames[row][facing];
	}

	int pickSubState() {
		return 1;
	}

	void wander() {
		if (GameEngine.randomWithin(0, 15) == 0) {
			direction = (byte) GameEngine.randomWithin(0, 3);
			action = (byte) (GameEngine.randomWithin(0, 2) == 0 ? 1 : 3);
		}
	}

	/**
	 * A w x h box beside (x, y) on side dir, or on the opposite side when back is set.
	 */
	int[] computeRect(int dir, int x, int y, int w, int h, boolean back) {
		byte[] side = GameEngine.rotateOffset(dir, 1, 1, !back);
		return new int[] { side[0] < 0 ? x - w : x, side[1] < 0 ? y - h : y, w, h };
	}

	boolean intersects(int x, int y, int w, int h) {
		return !(posX + width < x || posX > x + w || posY + height < y || posY > y + h);
	}

	int getX() {
		return posX;
	}

	int getY() {
		return posY + height - 50;
	}

	int getCenterX() {
		return posX + width / 2;
	}

	int getCenterY() {
		return posY + height / 2;
	}

	/**
	 * Draws the parts of the current frame like AnimatedSprite.draw: (rect, dx, dy) triples, rects
	 * of 4 bytes with a negative byte meaning value + 255, and a negative rect drawn mirrored.
	 * The overlay sprite follows while it plays.
	 */
	void drawBody(Graphics g) {
		byte[] seq = sequence();
		int part = seq[frame % seq.length] - 1;
		if (part >= 0) {
			byte[] p = parts[part];
			for (int i = 0; i + 2 < p.length; i += 3) {
				int offset = (Math.abs(p[i]) - 1) << 2;
				int srcX = clips[offset] < 0 ? clips[offset] + 255 : clips[offset];
				int srcY = clips[offset + 1] < 0 ? clips[offset + 1] + 255 : clips[offset + 1];
				GameEngine.drawClip(g, srcX, srcY, clips[offset + 2], clips[offset + 3],
						GameEngine.worldToScreenX(getX() + p[i + 1]), GameEngine.worldToScreenY(getY() + p[i + 2]), p[i],
						image);
			}
		}
		if (effects.isPlaying()) {
			effects.draw(g);
		}
	}
}
