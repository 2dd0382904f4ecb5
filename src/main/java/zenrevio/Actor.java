/*
 * Runs map characters built from spawnTable rows: load copies a row into id, box size, facing,
 * dialog line and shop index, builds the animation through setup, and for a non-negative shop
 * index starts an icon in effects. update animates the actor and, only while ticking in scene mode
 * 3, steps it where canStandAt finds room. applyState pauses update and turns the actor. Every row
 * shown has -1 in column 7, so those actors never tick.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;

public class Actor extends GameScreen {
	/**
	 * Each row is passed to load: [0] id, [1] sprite page, [2] pose set, [3] frame selector, [4]
	 * and [5] x and y, [6] facing, [7] -1 turns ticking off, [9] dialogLine, [10] shop index (with a head icon),
	 * [11] and [12] box size.
	 */
	static final short[][] spawnTable = {{1, 1, 2, 1, 241, 215, 1, -1, -1, 10, -1, 16, 10},
			{2, 1, 3, 2, 348, 274, 2, -1, -1, 34, 1, 20, 10}, {3, 1, 4, 3, 363, 336, 2, -1, -1, 7, -1, 20, 10},
			{4, 1, 5, 4, 156, 188, 1, -1, -1, 30, -1, 20, 10}, {5, 1, 4, 4, 188, 104, 2, -1, -1, 24, -1, 20, 10},
			{6, 1, 6, 5, 487, 228, 2, -1, -1, 4, -1, 20, 10}, {7, 1, 4, 3, 102, 229, 3, -1, -1, 27, -1, 20, 10},
			{8, 1, 3, 2, 182, 237, 0, -1, -1, 34, 1, 20, 10}, {9, 1, 3, 2, 573, 147, 1, -1, -1, 35, 0, 20, 10},
			{10, 1, 3, 2, 22, 249, 2, -1, -1, 36, -1, 20, 10}, {11, 1, 3, 2, 459, 95, 2, -1, -1, 34, -1, 20, 10}};
	public int actorId;
	private boolean ticking;
	public boolean initialized;
	private boolean paused;
	int shopIndex;
	public int dialogLine;
	GameCanvas gameCanvas;

	public Actor(GameCanvas canvas) {
		super(1,canvas);
		gameCanvas=canvas;

	}

	/**
	 * Selectors 0 to 4 share npcFrames; a value outside 0 to 6 gives null, and load then skips
	 * setup.
	 */
	private byte[][][] pickFrames(int i) {
		switch (i) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			return GameEngine.npcFrames;
		case 5:
			return GameEngine.idleFrames;
		case 6:
			return GameEngine.flameFrames;
		default:
			return null;
		}
	}

	/**
	 * Row 2 traces as selector 2 to npcFrames, position (348,274), facing 2, box 20×10, and shop
	 * index 1 putting the 16×16 icon at (350,234).
	 */
	public void load(short[] arg) {
		initialized = true;
		actorId = arg[0];
		shopIndex = arg[10];
		width = arg[11];
		height = arg[12];
		int sprite_id = arg[3];
		direction = (byte) arg[6];
		if(pickFrames(sprite_id)!=null){
		setup(arg[4],// x
				arg[5],// y
				arg[6],
				GameEngine.spriteClips[arg[1]],
				GameEngine.frameParts[arg[2]],
				pickFrames(sprite_id),
				GameEngine.pmmge[arg[1]]);
		}
		if(GameCanvas.phase==0)
			dropItem=(byte) arg[13];
		// ticking gates both the action check in update and the frame advance in think.
		if (arg[7] == -1)
			ticking = false;
		else{
			ticking=true;
		}
		dialogLine = arg[9];
		if (shopIndex >= 0) {
			// icon shown above the actor
			effects.init(arg[4]+2, arg[5]-40, 16, 16, GameCanvas.poseData, GameCanvas.taskFrameSets,
					GameCanvas.taskSequences[2], GameEngine.kuangmmge[0],0);
		}
	}
	public void applyState(boolean paused, int dir) {
		this.paused = paused;
		// Phase 3 turns direction, the field load fills from column 6; other phases turn facing,
		// which canStandAt passes to canMove.
		if(GameCanvas.phase==3)
			direction=(byte) dir;
		else
		facing = (byte) dir;
	}

	public void update() {
		if (paused)
			return;
		super.animate();
		if (ticking) {
			switch (sceneMode) {
			case 3:
				// A blocked step calls changeState(1) instead of moving.
				if (canStandAt())
					move();
				else
					changeState((byte) 1);
				break;
			default:
				break;
			}
		}
	}
	public void think(){
		if (ticking) {
			advanceFrame();
		}

	}
	void reset(){
		frame=0;
		sceneMode = 1;
	}
	void paint(Graphics g) {
		drawBody(g);
	}

	/**
	 * canMove gets the unshifted position plus offsetX and offsetY, while the other five checks
	 * get the already shifted box; each find method must return -1 for the step to be allowed.
	 */
	public boolean canStandAt() {
		int x2 = this.posX + offsetX;
		int y2 = this.posY + offsetY;
		if (gameCanvas.canMove(this.posX, this.posY, width, height, facing, offsetX, offsetY)
		&& gameCanvas.isClearOfPlayer(x2, y2, width, height)
				&& gameCanvas.findItemAt(x2, y2, width, height) == -1
				&& gameCanvas.findTriggerAt(x2, y2, width, height) == -1
				&& gameCanvas.findMonsterAt(x2, y2, width, height) == -1
				&& gameCanvas.findSkillAt(x2, y2, width, height) == -1)
			return true;
		return false;
	}


}
