/*
 * Map props built from static tables: loadSpawn turns a spawnTable row into a typed object with a
 * hit box and a looping animation, and setupType builds one from a mapData row. hitTest gives each
 * type its own box offset, and push slides an object by a 4×2 diagonal step when canMove allows
 * and no monster stands at the target. A push that starts near a plate, found through findPlateAt,
 * switches the plate's art, sets the group's non-plate items to play once, marks the group in the
 * shared collected array and retires the pushed object by setting type to -1.
 */
package zenrevio;

public class MapObject extends AnimatedSprite{
	int type;
	int hidden;
	/**
	 * Set by loadSpawn to column 6 for types 0 and 1 or column 5 for type 5, minus one, so a -1
	 * column gives -2; type 4 keeps whatever group it had.
	 */
	int group;
	// the group to belong.
	int index;

	boolean activated;

	static byte[][] tileGrid;

	static byte[][] blockGrid;
	// marks the groups whose items have been collected
	 static byte collected[] = new byte[6];
	// frame rectangles (x, y, w, h) per object type
	static final byte[][] framePartTable = {
		{ 0, 0, 16, 66, 16, 0, 16, 64, 32, 0, 14, 56, 46, 0, 16, 51, 46, 51,
				11, 10 },
		{ 0, 26, 11, 5, 11, 16, 11, 15, 22, 7, 14, 24, 36, 0, 16, 31, 52, 0,
				16, 31 },
		{ 0, 1, 30, 47, 30, 1, 32, 48, 62, 1, 32, 48, 94, 3, 30, 46 },
		{ 0, 0, 39, 36, 39, 0, 39, 36, 78, 0, 39, 36 },
		{ 0, 0, 24, 24 },
		{ 0, 0, 28, 44, 28, 0, 28, 44, 0, 0, 32, 32 },
	};
	// frame parts as (rect index, dx, dy) triples per object type
	static final byte[][][] frameTable = { {
			{ 5, 0, 0, -1 },
			{ 4, -2, -41, -1 },
			{ 2, -2, -54, -1 },
			{ 1, -2, -56, -1 },
			{ 3, -2, -66, 5, 0, 0 } },
			{ { 1, 0, 0, 0 }, { 2, 0, -10, 0 },
					{ 3, 0, -19, 0 }, { 4, 0, -26, 0 },
					{ 5, 0, -26, 0 } },
			{ { 1, 0, 0 }, { 2, 0, 0 },
					{ 3, 0, 0 }, { 4, 0, 0 } },
			{ { 1, 0, 0, 0 }, { 2, 0, 0, 0 },
					{ 3, 0, 0, 0 } },
			{ { 1, 0, 0, 0 } },
			{ { 1, 0, 0, 0 },
					{ 2, 0, 0, 0 }, { 3, 0, 17, 0 } } };
	// frame sequences per object type
	static final byte[][][] sequenceTable = {
			{ { 2, 2, 2, 3, 3, 3, 4, 4, 4 }, { 5, 4, 3, 2 }, },
			{
					{ 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 5, 4,
							4, 4, 4, 3, 3, 3, 2, 2, 2, 1, 1, 1 },
					{ 5, 4, 3, 2 }, },
			{ { 1, 2, 3, 4 }, },
			{ { 1, 2, 3 }, },
			{ { 1, 1 }, },
			{ { 1, 1, 2, 2 }, { 3, 3 }, },
	};
	/**
	 * Columns: [0] type, [1] and [2] position, [3] and [4] box width and height, [5] group for
	 * type 5, [6] group for types 0 and 1. Rows 40 to 45 are type 4 and rows 46 to 51 type 5.
	 */
	public static short[][] spawnTable = {
		{0, 173-7, 280+7,15,20, 280+7,1},{0, 189-7, 289+7,15,20, 289+7,1},
			{0, 204-7, 300+7,15,20, 300+7,1},
		{0, 358, 306+7,15,20, 306+7,2},
		{0, 375,315+7,15,20, 315+7,2}, {0, 391,327+7,15,20, 327+7,2},
		{1, 248,447+7,12,6, 447+7,-1},
		{1, 232,457+7,12,6, 457+7,-1},
		{1, 215,469+7,12,6, 469+7,-1},
		{1, 200,480+7,12,6, 480+7,-1},
		{1, 184,492+7,12,6, 492+7,-1},
		{1, 167,502+7,12,6, 502+7,-1},
		 {0, 62, 224+7,15,20,0,-1},
		 {0, 342, 347+7,15,20,0,4},
		 {0, 534, 257+7,15,20,0,4},
		 {0, 358, 317+7,15,20,0,5},
		 {0, 267, 479+7,15,20,0,5},
		 {0, 141, 295+7,15,20,0,-1}, {0, 111, 310+7,15,20,0,-1},
		 {0, 85, 329+7,15,20,0,-1},
		 {0, 69, 376+7,15,20,0,-1},
		 {0, 103, 395+7,15,20,0,-1}, {0, 141, 395+7,15,20,0,-1},
		 {0, 577, 326+7,15,20,0,3},
		 {0, 603, 340+7,15,20,0,3},
		 {0, 633, 359+7,15,20,0,3},
		 {1, 200,228+7,12,6, 228+7,-1},
		 {1, 278,268+7,12,6, 268+7,-1},
		 {1, 354,310+7,12,6, 310+7,-1},
		 {1, 340,353+7,12,6, 388+7,-1},

		 {0,72,290+7,15,20,0,6},
		 {0,105,290+7,15,20,0,6},
		 {0,138,290+7,15,20,0,6},
		 {0,171,290+7,15,20,0,6},
		 {0,573,297+7,15,20,0,-1},
		 {0,544,314+7,15,20,0,-1},
		 {0,518,330+7,15,20,0,-1},
		 {0,456,355+7,15,20,0,-1},
		 {0,425,371+7,15,20,0,-1},
		 {0,396,388+7,15,20,0,-1},
		 {4, 128,304,12,12,-1,1},
		 {4, 113,575,12,12,-1,2},
		 {4, 473,124,12,12,-1,3},
		 {4, 403,69,12,12,-1,4},
		 {4, 196,490,12,12,-1,5},
		 {4, 324,342,12,12,-1,6},
		 {5, 338,288,10,10,1,1},
		 {5, 255,457,10,10,2,2},
		 {5, 689,276,10,10,3,3},
		 {5, 526,51,10,10,4,4},
		 {5, 23,486,10,10,5,5},
		 {5, 13,493,10,10,6,6},
	};
	/**
	 * setupType reads [0] as mapY, [1] as mapX and [2] as hidden. No other column is read here.
	 */
	public static short mapData[][] = {
			{ 0, 290, 0, 0, -1, 2, 640, 160 },
			{ 690, 380, 0, 0, 2, 7, 215, 35 },
			{ 160, 10, 0, 0, 1, 12, 640, 440 },
			{ 685, 140, 0, 0, -1, 1, 27, 306 },
			{ 0, 240, 0, 0, -1, 3, 404, 76 },
			{ 440, 45, 0, 0, -1, 2, 22, 280 },
			{ 0, 400, 0, 0, -1, 4, 420, 203 },
			{ 0, 16, 0, 0, -1, 5, 404, 140 },
			{ 445, 160, 0, 0, -1, 3, 42, 430 },
			{ 220, 660, 0, 0, -1, 6, 174, 116 },
			{ 440, 96, 0, 0, -1, 3, 30, 55 },
			{ 115, 58, 0, 0, 0, 4, 184, 670 },
			{ 135, 45, 0, 0, 0, 4, 184, 670 },
			{ 185, 0, 0, 0, -1, 1, 667, 406 },
			{ 116, 425, 0, 0, -1, 8, 30, 110 },
			{ 0, 60, 0, 0, -1, 7, 94, 433 },
			{ 130, 660, 0, 0, -1, 9, 654, 230 },
			{ 690, 176, 0, 0, -1, 8, 194, 670 },
			{ 0, 155, 0, 0, -1, 10, 626, 445 },
			{ 650, 420, 0, 0, -1, 9, 31, 200 },
			{ 0, 160, 0, 0, 3, -2, 495, 35 },

			{ 510, 0, 0, 0, -1, 10, 29, 185 },
			{ 660, 420, 0, 0, -1, 1, 195, 50 },
			{ 695, 470, 0, 0, -1, 1, 210, 40 },

			{ 0, 320, 0, 0, -1, 13, 331, 620 },
			{ 345, 600, 0, 0, -1, 12, 28, 353 },
			{ 440, 32, 0, 0, -1, 14, 260, 440 },

			{ 230, 420, 0, 0, -1, 13, 395, 80 },
			{ 640, 170, 0, 0, 4, 15, 27, 48 },
			{ 656, 20, 0, 0, 5, 16, 290, 425 },

			{ 0, 10, 0, 0, -1, 14, 614, 185 },
			{ 235, 425, 0, 0, -1, 14, 622, 71 },

			{ 0, 208, 0, 0, -1, 17, 420, 580 },
			{ 450, 580, 0, 0, -1, 16, 23, 249 },
			{ 0, 250, 0, 0, -1, 18, 580, 440 },

			{ 620, 430, 0, 0, -1, 17, 27, 283 },
			{ 685, 80, 0, 0, -1, 19, 400, 434 },

			{ 338, 425, 0, 0, -1, 18, 654, 150 },

			{ 180, 0, 0, 0, 6, 20, 170, 555 },
			{ 0, 230, 0, 0, -1, 23, 188, 170 },
			{ 200, 555, 0, 0, -1, 19, 243, 56 },
			{ 440, 160, 0, 0, -1, 21, 24, 310 },
			{ 0, 256, 0, 0, -1, 20, 390, 160 },

			{ 682, 108, 0, 0, -1, -3, 38, 425 },
			{ 0, 400, 0, 0, -1, 21, 604, 120 },
			{ 220, 146, 0, 0, -1, 19, 50, 256 },
			{ 407, 69, 0, 1, -1, 10, 302, 188,23,74,165 },
			{ 132, 123, 0, 1, -1, 10, 302, 188,1,391,104 },

			{ 322, 188, 0, 1, -1, 1, 391, 104,23,74,165 }};

	public MapObject(int type) {
		this.type = type;
	}

	/**
	 * Row 0 ({0,166,287,15,20,287,1}) gives group 0, mapY 166, a 15×20 box and mapX 267, since
	 * type 0 is lifted by 20 for hit tests, while init still places the drawing at (166,287).
	 */
	void loadSpawn(int index){
		type=spawnTable[index][0];
		this.index=index;
		if(type!=4){
			if(type==5)
				group=spawnTable[index][5]-1;
			else
				group=spawnTable[index][6]-1;
		}
		// Runs before init, which reads GameEngine.trapImages[type].
		GameEngine.loadTrapImage(type);
		mapY=spawnTable[index][1];
		if(type==0)
			mapX=spawnTable[index][2]-20;
		else
			mapX=spawnTable[index][2];
		goldReward=spawnTable[index][3];
		expReward=spawnTable[index][4];
		// Every object starts on its type's first sequence with LOOP_RESTART.
		init(mapY,spawnTable[index][2],goldReward,expReward,framePartTable[type],frameTable[type], sequenceTable[type][0],
				GameEngine.trapImages[type], 0);

	}

	// test  whether it hit the rect (rx,ry,rw,rh) or not.
	final boolean hitTest(int rx, int ry, int rw, int rh) {
		// Every case tests rx/rw against the mapY side and ry/rh against the mapX side; types
		// without a case fall through to true.
		switch (type) {
		case 0:
		case 1:
			if (mapX + getExpReward() < ry
					|| mapX > ry + rh
					|| mapY + getGoldReward() < rx
					|| mapY > rx + rw)
				return false;
			break;
		case 4:
			// Type 4 measures from getX() and getY(), the drawing position, shifted by 9 and 10.
			if (getY() + 10 + getExpReward() < ry
					|| getY() + 10 > ry + rh
					|| getX() + 9 + getGoldReward() < rx
					|| getX() + 9 > rx + rw)
				return false;
			break;

		case 5:
			// Row 46 ({5,338,288,10,10,1,1}) spans 347 to 357 against rx and 318 to 328 against
			// ry.
			if (mapX + getExpReward() + 30 < ry
					|| mapX + 30 > ry + rh
					|| mapY + getGoldReward() + 9 < rx
					|| mapY + 9 > rx + rw)
				return false;
			break;
		}
		return true;
	}
	/**
	 * type keeps the key itself, so hitTest switches on the mapData row number; key -1 only sets
	 * type. Keys below 46 use type 2 art with a 9×8 box, and 46 to 48, the three rows with 1 in
	 * column 3, use type 3 art with a 39×36 box.
	 */
	public void setupType(int key){
		type=key;
		if (type != -1) {
			hidden = mapData[key][2];
			activated=true;
			mapY = mapData[key][0];
			mapX = mapData[key][1];
			goldReward=9;
			expReward=8;
			if (key < 46) {
				init(mapY,mapX,goldReward,expReward,framePartTable[2], frameTable[2],
						sequenceTable[2][0],
						GameEngine.trapImages[2], 0);
			} else {
				goldReward=39;
				expReward=36;
				init(mapY,mapX,goldReward,expReward,framePartTable[3], frameTable[3],
						sequenceTable[3][0],
						GameEngine.trapImages[3], 0);
			}

		}
	}

	public void push(int side) {
		// Side 1 moves an object at (128,304) to (132,306); canMove and findMonsterAt test that
		// stepped position.
		byte[] offset = computeOffset((byte)side, 4, 2);
		int tx = getX() + offset[0];
		int ty = getY()+ offset[1];
		boolean result = GameCanvas.getInstance().canMove(tx, ty,getGoldReward(),getExpReward(), side, 4, 2);

		int p = GameCanvas.getInstance().findMonsterAt(tx, ty, getGoldReward(), getExpReward());
		// The plate search uses the position before the step, with the box grown by 20 in each
		// direction.
		int k = GameCanvas.getInstance().findPlateAt(getX(), getY(), getGoldReward()+20,getExpReward()+20);

		if (k != -1) {
			GameCanvas.getInstance().items[k].setFramesWithImage(sequenceTable[5][1], 0,
					GameEngine.trapImages[4]);
			for (int i = 0; i < GameCanvas.getInstance().items.length; i++) {
				if (GameCanvas.getInstance().items[i].type != -1
						&& GameCanvas.getInstance().items[i].group == GameCanvas.getInstance().items[k].group) {
					// Index below 46 skips the type 5 rows 46 to 51 of spawnTable; matching items
					// switch to their type's first sequence under LOOP_STOP and mark their group
					// in collected.
					if (GameCanvas.getInstance().items[i].index < 46) {
						GameCanvas.getInstance().items[i].setFrames(sequenceTable[GameCanvas.getInstance().items[i].type][0], LOOP_STOP);
						collected[(byte) GameCanvas.getInstance().items[i].group] = 1;
					}
				}
			}
			setPlaying(false);// clear up this object
			type = -1;
		}
		if (result&&p==-1)
			move(offset[0], offset[1]);
	}

	// step offset for one of the four diagonal directions
	byte[] computeOffset(byte side, int offsetX, int offsetY) {
		// Side 0 gives (-offsetX, -offsetY), 1 (+, +), 2 (-, +) and 3 (+, -); any other side
		// leaves (0, 0).
		byte[] offset;
		offset = new byte[2];
		switch (side) {
		case 0:
			offset[0] = (byte) -offsetX;
			offset[1] = (byte) -offsetY;
			break;
		case 1:
			offset[0] = (byte) offsetX;
			offset[1] = (byte) offsetY;
			break;
		case 2:
			offset[0] = (byte) -offsetX;
			offset[1] = (byte) offsetY;
			break;
		case 3:
			offset[0] = (byte) offsetX;
			offset[1] = (byte) -offsetY;
			break;
		}
		return offset;
	}
}
