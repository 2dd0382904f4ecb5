/*
 * Keeps the player character's state and turns input, collisions and map probes into game actions:
 * stats, coins, experience, inventory rows and equipped items. update runs once per frame: it
 * checks hazard obstacles, applies movement unless the phase is 7, then branches on phase.
 * handleKey sets actionMode, animDir and subState for update to act on. Attacks go through
 * handleMenuAction, and interact looks at the tile in front. The static arrays (equipSlots,
 * switchFlags, visitedFlags, placements, messageId) are shared by every instance. The constructor
 * must run before enterStage; resetStats sets new-game values.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;

public class TownScene
  extends Actor 
{
  /**
   * Canvas used for hit tests, menus, events, floating numbers and scene changes.
   */
  GameCanvas canvas;
  
  int pendingSelect;
  /**
   * Goes up by one per update while phase is 1, stopping at stepLimit; phase 3 sets it back to 0.
   */
  int stepCount;
  int stepLimit = 70;
  
  int coins;
  /**
   * Added to by gainExp and set to 0 at each level-up.
   */
  int expPoints;
  
  String name;
  int level;     //레벨
  /**
   * resetStats sets 400; gainExp sets 400 × level after each level-up.
   */
  int expNeeded;      //레벨업에 필요한 exp
  int defense;    //방어력
  
  int hp;
  int maxHp;
  int baseHp;
  int mp;
  int maxMp;
  int baseMp;
  int attack; 
  /**
   * 5 is the normal attack and 12 the skill attack, switched by gameKey 42; on gameKey 53, values
   * 10 and 11 become actionModes of the same number.
   */
  int subState;    //서브 스테이트
  /**
   * The subState seen at the last gameKey 53; going from 12 back to 5 loads the "w0" effect image
   * again.
   */
  static int lastSubState = -1;    //마지막 스테이트
  /**
   * Row of GameCanvas.eventTable and index into visitedFlags; interact takes it from a spawn[5]
   * that is not positive, as abs − 1.
   */
  int eventIndex;
  boolean levelUpFlash;
  /**
   * Counts paint calls while levelUpFlash is set; it is cleared at 30.
   */
  int flashTimer;

  
  /**
   * Slot 0 holds the weapon item id, which adds to attack and gives the attack type; slot 3 holds
   * the skill item; -1 means empty.
   */
  static byte[] equipSlots = { 40, -1, -1, -1, -1 };  // 장비 슬롯 시작 인덱스

  
  /**
   * 28 inventory rows of 6 ints; a row whose column 0 is -1 is free. addEntry fills columns 0–3
   * and clearSlot empties them.
   */
  int[][] activeTable = new int[28][6];
  byte[] questFlags = new byte[13];     //퀘스트 받았는지
				
  /**
   * Only index 1 is read here: event type 3 runs its event only once switchFlags[1] is 1.
   */
  static byte[] switchFlags = new byte[3];  // 3개의 스위치 플래그
	
  final byte[] oppositeDir = { 1, 0, 3, 2 };  // 반대 방향 (0=위, 1=아래, 2=왼쪽, 3=오른쪽)
  
  /**
   * Rows of (id, value); addPlacement fills the first row whose id is -1, and resetStats
   * overwrites all three rows.
   */
  public static byte[][] placements = {{ 0, 19 }, { 1, 20 }, { 2, 19}};
  
  /**
   * Set to 1 once an event's book has been shown, so the next visit takes the other branch.
   */
  static byte[] visitedFlags = { 0, 0, 0, 0, 0, 0, 0 };  // 이벤트 방문 여부
	
  /**
   * Copied into the first four columns of activeTable rows 0 and 1 by resetTable.
   */
  static byte[][] defaultTable = {{ 0, 1, 1, 0, }, { 1, 2, 2, 4, }}; 	//기본값 
										
  
  /**
   * Column 13 of the skill item's row; it names the "m" effect image and is passed to checkAction
   * for phase 12.
   */
  static int messageId;   //메시지 아이디
  static int[][] palette = {{ 15765504, 8388608, 14700544, 15790080, 11534336, 10891827},
         					{ 10256212, 5451053, 9528910, 10263636, 7486781, 8215130 }
	};
  public TownScene(GameCanvas paramGameCanvas)
  {
    super(0, paramGameCanvas);
    this.canvas = paramGameCanvas;
    // Rows 0 and 1 are skipped because resetTable fills them; their columns 4 and 5 keep Java's
    // default 0.
    for (int i = 2; i < this.activeTable.length; i++) // 2부터 시작
      for (int j = 0; j < this.activeTable[i].length; j++)
        this.activeTable[i][j] = -1;
    resetTable();
  }

  void resetTable()
  {
    for (int i = 0; i < defaultTable.length; i++)
      for (int j = 0; j < defaultTable[i].length; j++)
        activeTable[i][j] = defaultTable[i][j];
  }

  public void enterStage(String name, int x, int y, int dir, int level,int hp, int defense, int attack,int baseHp, int maxHp, int maxMp,int mp, int gold)
  {
    // The index from findSlot picks the matching sprite sheet and animation data in GameView.
    int i = findSlot((byte)1);
    initActor(x, y, dir, GameView.spriteSheetData[i],
      GameView.animationData[i], GameView.frameIndices, GameView.playerImages[0]);

    this.name = name;
    this.level = level;
    this.hp = hp;
    this.maxHp = this.maxHp;
    this.baseHp = this.baseHp;
    this.defense = defense;
    this.mp = mp;
    this.maxMp = this.maxMp;
    this.baseMp = this.baseMp;
    coins = gold;	//골드
    // The weapon's column 6 adds to the base attack: attack 30 with a column value of 12 gives 42.
    this.attack = (attack + GameView.itemTable[GameView.findItemIndex(equipSlots[0])][6]);
    Display2.setBusy(false);
    pace = 0;
    animDir = (byte)dir;

    // hitW and hitH are the probe size interact passes to checkAction.
    hitW = 20;
    hitH = 20;
  }

  /**
   * New-game values. hp, mp, level and attack are not changed here.
   */
  void resetStats()
  {
    placements[0][0] = 0;
    placements[0][1] = 1;

    placements[1][0] = 1;
    placements[1][1] = 2;

    placements[2][0] = 0;
    placements[2][1] = 1;

    this.expPoints = 0;
    this.expNeeded = 400;
    this.maxHp = 500;
    
    this.baseHp = 500;
    this.maxMp = 50;
    this.baseMp = 50;
    equipSlots[0] = 40;
    this.subState = 5;
    this.actionMode = 1;
  }

  /**
   * Called from update in phases 5, 10, 11 and 12 once inputPhase is 1. In gameMode 0, fixed item
   * ids 65 or 30 give the message, effect and attack values; otherwise the equipped weapon and
   * skill item give them. It then builds an attack box for the phase and checks it on the canvas.
   */
  void handleMenuAction()
  {
    int slotType = 0;
    short effVal = 0;
    short atkVal = 0;

    if (GameCanvas.gameMode == 0) {
    	int index = GameView.findItemIndex(65);
    	// Column 1 minus one is the attack type; type 1 skips the hit test.
    	slotType = GameView.itemTable[index][1] - 1;
	    if (this.eventIndex == 0) { 		//첫번째 이벤트
		    if (this.phase == 12) {
		    	messageId = GameView.itemTable[GameView.findItemIndex(65)][13];
		        GameView.loadAttEffectImage(new StringBuffer().append("m").append(messageId).toString());
		        effVal = GameView.itemTable[GameView.findItemIndex(65)][14];
		        atkVal = 5;
	      } else { 
	        GameView.loadAttEffectImage("w0");
        	}
      	} else if (this.phase == 12) {
        	messageId = GameView.itemTable[GameView.findItemIndex(30)][13];
        	GameView.loadAttEffectImage(new StringBuffer().append("m").append(messageId).toString());
        	effVal = GameView.itemTable[GameView.findItemIndex(30)][14];
        	atkVal = 50;
      	} else { 
      		GameView.loadAttEffectImage("w0");
      	}
    	} else {
      		slotType = GameView.itemTable[GameView.findItemIndex(this.equipSlots[0])][1] - 1;
      		if (this.equipSlots[3] != -1) {
		        messageId = GameView.itemTable[GameView.findItemIndex(this.equipSlots[3])][13];
		        effVal = GameView.itemTable[GameView.findItemIndex(this.equipSlots[3])][14];
		        atkVal = GameView.itemTable[GameView.findItemIndex(this.equipSlots[3])][10];
	      }
    	}
	    if (slotType == 1) {
	      // Type 1 only switches subState to 9; no box is built or checked.
	      this.subState = 9;
	    } else {
		      int areaX = 0;      //공격 영역 
		      int areaY = 0;
		      int areaW = 35;
		      int areaH = 21;
		
		      byte attackDir = this.dir;
		      switch (this.phase)
		      {
		      case 5:
		        // A box in front of the player that depends on direction, from its centre; the
		        // array holds x, y, width and height.
		        int[] bounds = computeBounds(this.dir, centerX(), centerY(), 40, 30, false);
		        areaX = bounds[0];
		        areaY = bounds[1];
		        areaW = bounds[2];
		        areaH = bounds[3];
		        break;
		      case 10:
		      case 11:
		      case 12:
		        // Skill phases 10, 11 and 12 use a fixed 176x208 box around the player instead of a
		        // direction-based one.
		        areaX = this.posX - 64;
		        // Example: posX 100 and posY 200 give a box whose top-left is at 36, 122.
		        areaY = this.posY - 48 - 30;
		        areaW = 176;
		        areaH = 208;
		        break;
		      }
		      
		      int hitIndex = this.canvas.findItemAt(areaX, areaY, areaW, areaH);
		
		      	if (hitIndex != -1) 
		      	{
			        // An item found inside the box has the effect with the same index reset.
			        GameCanvas.effects[hitIndex].reset();
		    	}
		
	      		switch (phase) {
	      			case 5:    	
	      				// Movement stops. A hit (result 1) earns 1 mp, up to maxMp.
	      				this.moving = false;
	      				int atkValue = getAttack();
      					if (this.canvas.checkAction(areaX, areaY, areaW, areaH, atkValue, 0, 0) == 1)
      					{ 
      						if (this.mp < this.maxMp)
      							this.mp += 1;
      						break;
      					}
      					// 빗나가면 앞쪽과 옆쪽을 확인해 방향을 바꾼다
      					byte currentDir = this.dir;
      					// On a miss, a probe with zero values in front leaves the facing as it is.
      					int[] front = computeBounds(attackDir, this.posX, this.posY, 56, 60, false);
      					if (this.canvas.checkAction(front[0], front[1], areaW, areaH, 0, 0, 0) == 1)
      						break;
      					int[] side = computeBounds(currentDir, this.posX, this.posY, 40, 60, true);
      					if (this.canvas.checkAction(side[0], side[1], areaW, areaH, 0, 0, 0) == 1)
      						this.animDir = this.oppositeDir[attackDir];
      					break;
      				case 10:
      				case 11:
      					// getAttackBonus(20) is attack + level + 20; for example attack 42 at
      					// level 3 gives 65.
      					int bonusValue = getAttackBonus(20);
      					this.canvas.checkAction(areaX, areaY, areaW, areaH, bonusValue, 0, 0);
      					break;
      				case 12:
      					// Uses the message, effect and attack values gathered at the start of the
      					// method.
      					this.canvas.checkAction(areaX, areaY, areaW, areaH, atkVal, messageId, effVal);
      					break;
      			}
    	}
  }

  void returnToTitle()
  {
    this.canvas.showFailScreen((byte)6);
  }

  public void hitPlayer(int enemyType)
  {
    int damage = (new byte[] { 80, 50 })[enemyType];
    // Defense works as a percentage first, then takeDamage subtracts it again. Example: type 0
    // with defense 10 gives 80 × 90 / 100 = 72, then 72 − 10 = 62 hp lost. An enemyType other than
    // 0 or 1 throws.
    int reducedDamage = damage * (100 - this.canvas.townScene.defense) / 100;
    takeDamage(reducedDamage);
  }

  public void checkTriggers()
  {
    // A 16×16 probe at the offset position is tested against each obstacle whose type is not -1.
    // Type 1 hurts in state 2, and type 0 in states 5, 6 and 7, on every update that overlaps.
    for (int i = 0; i < GameCanvas.obstacles.length; i++) {
      if ((GameCanvas.obstacles[i].type == -1) || 
        (!GameCanvas.obstacles[i].hits(this.posX + this.offsetX, this.posY + this.offsetY, 16, 16)))
        continue;
      switch (GameCanvas.obstacles[i].type)
      {
      case 1:
        if (GameCanvas.obstacles[i].getState() != 2)
          continue;
        hitPlayer(1);
        break;
      case 0:
        if ((GameCanvas.obstacles[i].getState() != 5) && 
          (GameCanvas.obstacles[i].getState() != 6) && 
          (GameCanvas.obstacles[i].getState() != 7))
          continue;
        hitPlayer(0);
      }
    }
  }

  public void update()
  {
    checkTriggers();		
    if (this.phase != 7)
    {
      // Phase 7 is death, so movement is skipped while returnToTitle runs.
      super.applyMovement();
    }
    switch (this.phase)
    {
    case 0:
    case 1:
      if ((this.phase == 1) && (this.stepCount < this.stepLimit))
        this.stepCount += 1;
      break;
    case 3: 
      if (GameCanvas.gameMode != 0) 
    	  loadPosition();
      interact();
      this.stepCount = 0;
      break;
    case 5:
    case 10:
    case 11:
    case 12:
      if (this.inputPhase == 1)
        handleMenuAction();
      break;
    case 6:
      // Once hp is 0 or less, the next update takes the phase 7 branch.
      if (this.hp <= 0)
        this.phase = 7;
      break;
    case 7:
      returnToTitle();
      break;
    case 9:
      if (this.inputPhase == 1)
        this.canvas.refreshMenu();
      break;
    }
  }

  public void onLoad()
  {
  }

  void loadPosition()
  {
    // interact and checkTriggers add this offset to the position to probe the tile being faced.
    byte[] data = GameView.getDirectionOffset(this.dir, 8, 4, true);
    this.offsetX = data[0];
    this.offsetY = data[1];
  }

  public void interact()   //캐릭터 앞에 뭐가 있는지 찾는다.
  {
    // Tries each kind of target in a fixed order and acts on the first one found: NPC, action hit,
    // obstacle, chest, pickup prop, item, enemy drop, then a passable tile. Any exception is
    // caught and printed.
    try {
    int propIndex = -1, spawnIdx = -1;
    int npcIndex = -1;
    
    	int probeX = this.posX + this.offsetX;
    	int probeY = this.posY + this.offsetY;
    
    //view방향 해당하는 npc locate
    if ((npcIndex = this.canvas.findNpcAt(probeX + 5, probeY - 5, 10, 10)) >= 0) {
      // Talking puts the player in phase 1 and clears key states 1 and 3. The NPC is turned to
      // face the player.
      this.inputPhase = 0;
      this.phase = 1;
      this.actionMode = 1;
      byte npcDir = this.oppositeDir[this.dir];
      this.canvas.keyState[1] = (this.canvas.keyState[3] = 0);
     

      if (GameCanvas.npcs[npcIndex].npcTarget != -1) {
        // An NPC with npcTarget set opens menu 5 with that shop index.
        GameView.shopIndex = GameCanvas.npcs[npcIndex].npcTarget;
        this.canvas.openMenu((byte)5);
      }
      else {    
    	 GameCanvas.npcs[npcIndex].activate(true, npcDir);
          this.canvas.transition = true;
          this.canvas.openMenu((byte)1);		    
        // transition is set before openMenu; the event is queued only if it is still true after
        // openMenu returns.
        if (this.canvas.transition) {
          this.canvas.addEvent(1, npcIndex, GameCanvas.npcs[npcIndex].npcKind, -1);
          }
      }
      GameCanvas.npcs[npcIndex].talk();
      } else if (this.canvas.checkAction(probeX, probeY, this.hitW, this.hitH, 0, 0, 0) >= 1)
    	  ;
      else if ((propIndex = this.canvas.findObstacleAt(probeX, probeY, 16, 16)) != -1) {
    	  	GameCanvas.obstacles[propIndex].trigger(this.dir);
      } else if (this.canvas.findChestAt(this.posX + this.offsetX, this.posY + this.offsetY, 16, 16) != -1) ;
      else if ((propIndex = this.canvas.findPickupAt(probeX, probeY, 16, 16)) >= 0) {
	      	// Props carry a spawnData row: [3] mode, [4] switch index or -1, [5] a stage if
	      	// positive or an event as abs − 1 otherwise, [6] and [7] the destination position.
	      	turnTo((byte)1);
	      	int type = GameCanvas.props[propIndex].type;
	      	
	      	short[] spawn = Obstacle.spawnData[type];
	      	
	      if (spawn[3] == 0) {
		        if (spawn[4] == -1) {   // 스위치 없음
		          if (spawn[5] > 0) {
			            // Resources are released before the move and the scene change.
			            GameView.stage = spawn[5];//이동
			            GameView.releaseAllResources();
			            moveTo(spawn[6], spawn[7]);
			            					        
			            this.canvas.changeScene((byte)2);
			          }else {
		            // Example: spawn[5] of -2 gives eventIndex 1.
		            this.eventIndex = ((byte)Math.abs(spawn[5])-1);//eventindex 저장
		            // Column 9 is the event kind: 3 shows the book until switchFlags[1] is 1, then
		            // runs the event; 4 always shows the book; 1 shows the book on the first visit
		            // and moves to the event's stage later; 2 shows the book once when the quest
		            // flag is 2, otherwise it runs the event.
		            switch (GameCanvas.eventTable[this.eventIndex][9]) {
			            case 3:
			              if (switchFlags[1] != 1) {
			            	  this.canvas.startBook(this.eventIndex);
			                break;
			            }
			            runEvent(propIndex,type);
			              break;
		              case 4:
		            	  this.canvas.startBook(this.eventIndex);
		                break;
		              case 1:
		            	  if (visitedFlags[this.eventIndex] == 0)
		                {
		            		  this.canvas.startBook(this.eventIndex);
		            		  visitedFlags[this.eventIndex] = 1;
		                }
		                else {
		                  GameView.stage = GameCanvas.eventTable[this.eventIndex][0];
		                  moveTo(spawn[6], spawn[7]);
		                  this.canvas.changeScene((byte)2);
		                }
	              	break;
		              case 2:
		            	  if ((questFlags[GameCanvas.eventTable[this.canvas.townScene.eventIndex][1]] == 2) && 
		                  (visitedFlags[this.eventIndex] == 0)) {
		            		  this.canvas.startBook(this.eventIndex);
		            		  visitedFlags[this.eventIndex] = 1;
		                }
		                else {
		                  runEvent(propIndex, type);
		                }
		              break;
		           }
		          }
		        }
	        	else if (this.canvas.switches[spawn[4]] != 0)
	          	{
		            // With the switch already on, the player moves straight to the stage; no book
		            // is shown.
		            if (spawn[5] > 0) {
			              GameView.stage = spawn[5];
			              moveTo(spawn[6], spawn[7]);
			              GameView.releaseAllResources();
			              this.canvas.changeScene((byte)2);
			            }
		            else {
		              this.eventIndex = ((byte)Math.abs(spawn[5]) - 1);
		              GameView.stage = GameCanvas.eventTable[this.eventIndex][0];
		              moveTo(spawn[6], spawn[7]);
		              this.canvas.changeScene((byte)2);
		            }
		          }
		          else if (this.canvas.hasFlag(spawn[4])) {
		            			// Turning the switch on here means the next interaction takes the
		            			// switch-on branch.
		            			this.canvas.switches[spawn[4]] = 1;
		     
				            if (spawn[5] > 0) {
				              GameView.stage = spawn[5];
				              moveTo(spawn[6], spawn[7]);
				              this.canvas.changeScene((byte)2);
				            }
				            else {
				              this.eventIndex = ((byte)Math.abs(spawn[5]) - 1);
				              switch (GameCanvas.eventTable[this.eventIndex][9])
				              {
				              case 1:
				                if (visitedFlags[this.eventIndex] == 0) {
				                  this.canvas.startBook(this.eventIndex);
				                  visitedFlags[this.eventIndex] = 1;
				                }
				                else {
				                  GameView.stage = GameCanvas.eventTable[this.eventIndex][0];
				                  moveTo(spawn[6], spawn[7]);
				                  this.canvas.changeScene((byte)2);
				                }
				                break;
				              case 4:
				                this.canvas.startBook(this.eventIndex);
				                break;
				              case 2:
				                if ((questFlags[GameCanvas.eventTable[this.canvas.townScene.eventIndex][1]] == 2) && 
				                  (visitedFlags[this.eventIndex] == 0)) {
				                  this.canvas.startBook(this.eventIndex);
				                  visitedFlags[this.eventIndex] = 1;
				                }
				                else {
				                  runEvent(propIndex, type);
				                }
				                break;
				              case 3:
				                if (switchFlags[1] != 1) {
				                  this.canvas.startBook(this.eventIndex);
				                  break;
				                }
				                runEvent(propIndex, type);
				                break;
				              }
				            }
	          		}
		          else { 
		            // Without the switch or its flag, a message menu opens, and its event carries
		            // the switch index.
		            this.phase = 1;
		            this.inputPhase = 0;
		            this.canvas.transition = true;
		            this.canvas.openMenu((byte)1);
		            if (this.canvas.transition)
		              this.canvas.addEvent(1, -1, -1, spawn[4]);
		          }
	          } else if (spawn[3] == 1) {
		          // The row is copied into GameCanvas.spawnCopy for menu 7.
		          GameCanvas.spawnCopy = new short[Obstacle.spawnData[type].length];
		          System.arraycopy(Obstacle.spawnData[type], 0, GameCanvas.spawnCopy, 0, Obstacle.spawnData[type].length);
		          this.canvas.openMenu((byte)7);
		        }
	      	}
	     else if (canvas.findItemAt(probeX, probeY, 20, 20) >= 0) ;
      else if ((spawnIdx = canvas.findEnemyAt(probeX, probeY, 16, 16)) >= 0)
      {
      	try {
      		// Each exception from a drop is printed here and does not reach the outer catch.
      		Pickup item = GameCanvas.pickups[spawnIdx];
		    	  if (!item.idle)
		          {
			          	// A drop that is not idle is loot: form 3 adds range coins, and any other
			          	// form adds an inventory entry. An idle drop heals instead.
			          	int coinValue = 0;
			          	int shownAmount = 0;
			          	int thing = item.form;  
			          	item.active2 = false;	
			          switch (thing) {
			            case 3: //동전
			              coinValue = item.range;
			              addCoins(coinValue);
			              break;
			            default:
			            {
			            	// The row is read from itemTable by id directly: form 2 gives entry
			            	// 34. Column 3 is the table's third-last column minus one. If
			            	// activeTable has no free row, addEntry returns false and nothing else
			            	// happens.
			            	int entryId = 32 + thing;
			            	if (thing != 3 && !addEntry(entryId, GameView.itemTable[entryId][1], GameView.itemTable[entryId][2], GameView.itemTable[entryId][GameView.itemTable[entryId].length - 3] - 1)) { }
			              break;
			            }
	            } 
			          // shownAmount stays 0, and coinValue is 0 except for coins.
			          this.canvas.spawnFloat(coinValue, thing, shownAmount, this.posX, this.posY, 0, true, 3);
		          } else {
		            item.idle = false;
		            item.active2 = false;
		            // range is a percentage of maxHp, which healHp applies; the amount shown is
		            // that share of maxHp. Example: range 50 with maxHp 500 heals and shows 250.
		            int healAmount = item.range * this.maxHp / 100;
		            healHp(item.range);
		            this.canvas.spawnFloat(0, 0, healAmount, this.posX, this.posY, 0, true, 1);}
			    	    }
			         	 catch (Exception e) {
			        		System.out.println(" enemy goods err : " + e);
			         	}
		        } else if (this.canvas.canPass(this.posX, this.posY, 16, 16, this.dir, this.offsetX, this.offsetY))
		        		stepOnTile();
    }
    catch (Exception e) {
      System.out.println(" playerwalk  error " + e);
    }
  }

  public void runEvent(int propIndex, int type)
  {
    // Like the warp branches in interact, but the destination position comes from the prop's own
    // spawnData.
    GameView.stage = GameCanvas.eventTable[this.eventIndex][0];
    moveTo(GameCanvas.props[propIndex].spawnData[type][6],GameCanvas.props[propIndex].spawnData[type][7]);
     this.canvas.changeScene((byte)2);
}

  public void handleKey(int keyCode, int gameKey)
  {
    // Direction keys are read only in phases 1 and 3; swapKeys picks which key set is used. A
    // direction key sets actionMode 3 and animDir. Any other key in phase 3 requests an action,
    // with inputPhase taken from currentPhase().
    if ((this.phase == 3) || (this.phase == 1)) 
    {
      if (GameCanvas.swapKeys)
      {
        switch (keyCode)
        {
        case '\006':
        case '8':  actionMode = 3; this.animDir = 1;   break;
        case '\005':
        case '6':  actionMode = 3; this.animDir = 3;   break;
        case '\001':
        case '2':  actionMode = 3; this.animDir = 0;  break;
        case '\002':
        case '4':  actionMode = 3; this.animDir = 2;   break;
        default:
          if (this.phase != 1)
          {
          actionMode = 2;
          this.inputPhase = currentPhase();
          this.pendingSelect = 0;
          }
          break;
        }
      }
      else
      {
        switch (keyCode)
        {
        case '9':  actionMode = 3; this.animDir = 1;  break;
        case '3':  actionMode = 3; this.animDir = 3;   break;
        case '7':  actionMode = 3; this.animDir = 2;   break;
        case '1':  actionMode = 3; this.animDir = 0;   break;
        default:
          if (this.phase != 1) {
            actionMode = 2;
            this.inputPhase = currentPhase();
            this.pendingSelect = 0;
          }
          break;
        }
      }
    }
    switch (gameKey)
    {
    // Starts the attack for the current subState.
    case 53:
    	if (lastSubState != this.subState) {
    		if ((lastSubState == 12) && (this.subState == 5))
    	          GameView.loadAttEffectImage("w0");
    		lastSubState = this.subState;
    	}
    	switch (this.subState) {
    	
      case 9:
        break;
      case 10:
        this.actionMode = 10;
        break;
      case 11:
        this.actionMode = 11;
        break;
      case 12:
        // Costs column 9 percent of maxMp. Example: maxMp 50 at 40% costs 20, so mp 25 leaves 5.
        // Without enough mp, the player falls back to subState 5 and actionMode 5.
        if (this.mp >= this.maxMp * GameView.itemTable[GameView.findItemIndex(this.equipSlots[3])][9] / 100) {
          int msgId = GameView.itemTable[GameView.findItemIndex(this.equipSlots[3])][13];
          GameView.loadAttEffectImage(new StringBuffer().append("m").append(msgId).toString());
          this.actionMode = 12;
          this.mp -= this.maxMp * GameView.itemTable[GameView.findItemIndex(this.equipSlots[3])][9] / 100;
          break;
        }	    
        GameView.loadAttEffectImage("w0");
        this.subState = 5;
          this.actionMode = 5;
          break;
      default:
      			this.actionMode = 5;
      			break;
      	}
    break;
    case 42:

      // Switches between normal (5) and skill (12) attacks while a skill item is equipped; without
      // one it forces 5.
      if (this.equipSlots[3] != -1)
      {
        if (this.subState == 5)
        {
    	  this.subState = 12;
          if (this.equipSlots[3] == 29)
          {
            this.moving = true;
          }
          else
          {
            this.moving = true;
          }
        }
        else
        {
        	this.subState = 5;
        	this.moving = false;
        }
      }
      else
      {     	
        this.subState = 5;
      }
      break;
    }
  }

  void gameOver()
  {
    this.canvas.resetWorld();
    this.eventIndex = 0;
    this.phase = 1;
    this.animDir = 3;
    GameView.stage = 6;
    moveTo(421, 305);
    GameView.loadAttEffectImage("w0");
    this.canvas.changeScene((byte)2);
  }

  int[] getDisplayValues()
  {
    int[] values = new int[2];
    if (GameCanvas.gameMode == 0)
    {
      values[0] = 1;
      values[1] = 250;
    }
    else if (this.equipSlots[3] != -1)
    {
      values[0] = GameView.itemTable[GameView.findItemIndex(this.equipSlots[3])][13];
      values[1] = GameView.itemTable[GameView.findItemIndex(this.equipSlots[3])][14];
    }
    else
    {
      values[0] = 0;
      values[1] = 0;
    }
    return values;
  }

  void paint(Graphics g)
  {
    drawActor(g);
    if (this.levelUpFlash)
    {
       g.setColor(65535);
      if ((this.flashTimer >= 0) && (this.flashTimer < 30))
      {
        // Text shows on frames 0, 4, …, 28. The increment after the reset at 30 leaves flashTimer
        // at 1 for the next flash.
        if (this.flashTimer % 4 == 0)
        {
          // The clip is set to the whole screen so the text is not cut off by an earlier clip.
          // Anchor 20 is Graphics.TOP | Graphics.LEFT.
          g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
          g.drawString(GameView.menuStrings[46], GameView.toScreenX(this.posX - 2), GameView.toScreenY(this.posY - 40), 20);
        }
      }
      else if (this.flashTimer >= 30)
      {
        this.levelUpFlash = false;
        this.flashTimer = 0;
      }
      this.flashTimer += 1;
    }
  }

  void addCoins(int amount)
  {
    coins += amount;
  }

  void spendCoins(int amount)
  {
    coins -= amount;
  }

  public void gainExp(int expGained)
  {
    expPoints += expGained;
    // The level-up rises scale with the new level. From level 1 to 2: maxHp +140 + r, attack +14 +
    // r, maxMp +50 + r, with hp and mp refilled.
    while (expPoints >= expNeeded)
    {
      level += 1;
      levelUpFlash = true;
	   maxHp = (maxHp+(100 + level * 20 + GameView.randomInRange(2, 6)));
      baseHp = maxHp;
      attack = (attack+(10 + level * 2 + GameView.randomInRange(3, 5)));
      defense = defense;
     
      hp = maxHp;
      maxMp = (maxMp+(30 + level * 10 + GameView.randomInRange(2, 6)));
      baseMp = maxMp;
      mp = maxMp;
      // Experience over the threshold is dropped.
      expPoints = 0;
      // Works out to 400 × level, for example 800 at level 2. This is positive, and expPoints is
      // 0, so the loop runs at most once per call.
      expNeeded = (60 * (level + level + 3 * level) + level * 100);
    }
  }

  int getAttack()
  {
    return attack;
  }

  int getAttackBonus(int bonus)
  {
    return attack + level + bonus;
  }

  void healHp(int percent)
  {
    // Adds a percentage of maxHp, using integer division, and caps it: 30 with maxHp 500 heals
    // 150.
    hp += percent * this.maxHp / 100;
    if (this.hp > this.maxHp) {
      this.hp = this.maxHp;
    }
  }

  void healMp(int percent)
  {
    this.mp += percent * this.maxMp / 100;
    if (this.mp > this.maxMp) {
      this.mp = this.maxMp;
    }
  }

  void restoreStat(int statType, int amount)
  {
    // Type 0 adds coins as given; types 1 and 2 add a percentage of maxMp or maxHp, capped. Other
    // types do nothing.
    switch (statType)
    {
    case 0:
      this.coins += amount;
      break;
    case 1:
      this.mp += amount * this.maxMp / 100;
      if (this.mp > this.maxMp) {
        this.mp = this.maxMp;
      }
      break;
    case 2:
      this.hp += amount * this.maxHp / 100;
      if (this.hp > this.maxHp)
        this.hp = this.maxHp;
      break;
    }
  }

  public boolean clearSlot(int slotIndex)
  {
    // Returns false if the row is already free; only columns 0–3 are cleared.
    if (this.activeTable[slotIndex][0] != -1)
    {
      for (int i = 0; i < 4; i++)
        this.activeTable[slotIndex][i] = -1;

      return true;
    }

    return false;
  }

  boolean addPlacement(int placeId, int 피아니스트)
  {
    for (int i = 0; i < placements.length; i++)
    {
      if (placements[i][0] == -1)
      {
        // Both values are cast to byte; returns false when no row has id -1.
        placements[i][0] = ((byte)placeId);
        placements[i][1] = ((byte)피아니스트);
        return true;
      }
    }

    return false;
  }

  boolean addEntry(int entryId, int column1, int column2, int column3)
  {
    // Fills the first free row; returns false when all 28 rows are in use.
    for (int i = 0; i < this.activeTable.length; i++)
    {
      if (this.activeTable[i][0] == -1)
      {
        this.activeTable[i][0] = entryId;
        this.activeTable[i][1] = column1;
        this.activeTable[i][2] = column2;
        this.activeTable[i][3] = column3;
        return true;
      }
    }
    return false;
  }

  public void takeDamage(int damage)
  {
    // Defense above the damage still costs 1 hp; defense equal to the damage costs 0. Example: 72
    // damage with defense 10 costs 62.
    int finalDamage = 1;
    if (this.defense > damage)
      this.hp -= finalDamage;
    else {
      finalDamage = damage - this.defense;
      this.hp -= finalDamage;
    }
    // The hit that drops hp to zero or below sets phase 7.
    if (this.hp <= 0)
    {
      this.hp = 0;
      this.phase = 7;
    }
    this.pace = 0;
    // The damage number floats 15 pixels above the player.
    this.canvas.spawnFloat(0, 0, finalDamage, this.posX, this.posY - 15, 0, true, 2);
  }
}
