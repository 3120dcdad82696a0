/*
 * Models one battle unit, whether the player, an NPC or an animated object, and drives its stats,
 * state machine, movement and drawing. The constructor calls loadStats, which reads the unit's
 * fixed record from GameScreen.dataBytes; the record's kind then chooses between plain frame
 * images and a full animated sheet. Each frame, tick advances timers and, for KIND_OBJECT units,
 * calls updateUnit. updateUnit picks the clip, runs any active action effect, fires effects tied
 * to frames and ends finished states through updateState. setState and forceState only take effect
 * once stateTimer has reached stateLimit. paintUnit draws the overlays, the body, a break effect
 * and the health bar.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 怪物 - 战斗单位
public class Monster extends SpriteSheet {
	/**
	 * Read cursor into GameScreen.dataBytes. loadStats points it at this unit's record, and each
	 * readByte or readShort moves it on by one or two bytes.
	 */
	int		readPos;
	
	PackedResource loader;
	int		level;
	int		spawnCount;
	int		maxHp = 300;
	/**
	 * barValue is the current health and barMax its ceiling; paintUnit draws the health bar as
	 * barValue over barMax.
	 */
	int		barValue, barMax;
	int		baseSpeed = 100;
	int		startStep;
	int		attack;
	int		defence;
	int		moveSpeed, baseMoveSpeed;
	int		accuracy = 70;
	int waitTimer;

	int		frameIndex;
	int		frameWidth;
	int frameHeight;
	int		longFlag, gotoFlag;
	int hitWidth;
	int hitHeight;
	int		animTimer;
	int ownerX;
	int frameCount;
	int lastState;
	int stepCount;
	int nextState;
	int actionTimer;
	int actionId;
	/**
	 * Starts at 2000, above the 0..999 window in which paintUnit draws the health bar, so no bar
	 * shows until resetIdle sets it to 0.
	 */
	int idleCounter = 2000;
	int hitTextOffset;
	Object unusedN;
	// the unit's own animated sheet: itself for KIND_OBJECT units, none for the others
	SpriteSheet sprite;
	int		kind;
	byte stateA;
	byte stateB;
	int	flagA;
	int side;
	int typeId;
	String	imageName;
	String	dataName;
	String	infoName;
	String	altImageName;
	String userId;
	private boolean	textShowing;
	int textDuration;
	int textTimer;
	String[] textLines;
	byte	dirState;
	byte	defaultDir;
	byte	dirAlt;
	byte	dirAttack;
	byte dirSpecial;
	byte dirBase;
	byte dirFlag;
	int	offsetX;
	int	offsetY;
	int	posX;
	int	posY;
	int velX;
	int velY;
	int startX;
	int startY;
	/**
	 * Set to 1 for the player. Many branches in setState, updateState and updateUnit test it to
	 * choose energy costs, combo chaining and moving through moveHero.
	 */
	int isPlayer;
	public static final byte KIND_NORMAL = 0;
	public static final byte KIND_ELITE = 1;
	public static final byte KIND_OBJECT = 2;
	
	
	public static final  byte STATE_IDLE = 1;
	public static final byte DIR_NONE = 0;
	public static final byte DIR_UP = 1;
	
	// player 和 npc 共同的动作模式
	public static final byte MODE_NONE = 0;
	public static final byte MODE_A = 1;
	public static final byte MODE_B = 2;
	public static final byte MODE_C = 3;
	public static final byte MODE_D = 4;
	public static final byte MODE_E = 5;
	public static final byte MODE_F = 6;
	public static final byte MODE_G = 7;
	public static final byte MODE_H = 8;
	public static final byte MODE_I = 9;
	public static final byte MODE_J = 10;
	public static final byte MODE_K = 11;
	public static final byte MODE_L = 12;
	public static final byte MODE_M = 13;
	
	public static final byte ACT_ATTACK = 5;
	public static final byte ACT_HIT = 6;
	public static final byte ACT_KNOCKBACK = 50;
	public static final byte ACT_SKILL1 = 51;
	public static final byte ACT_SKILL2 = 52;
	public static final byte ACT_DYING = 53;
	public static final byte ACT_SKILL4 = 54;
	public static final byte ACT_SKILL5 = 55;
	
	/**
	 * Selects the timed effect that updateUnit runs each frame, such as knockback, a pause, dying
	 * or a push. The value 0 means no effect is active, and each effect sets it back to 0 when it
	 * runs out.
	 */
	public byte	actionState;
	/**
	 * 0 marks a looping state and 1 a one-shot action. updateUnit reads it to set stateLimit and
	 * the timing, and to decide what happens when the clip's frames run out.
	 */
	public byte	nextAction;
	public byte	curState;
	public byte	savedState;
	boolean savedFlag;
	boolean	savedFlagB;
	boolean	savedFlagC;
	/**
	 * stateTimer is counted up by tick. setState and forceState accept a new state only once
	 * stateTimer is at least stateLimit.
	 */
	int stateTimer;
	int stateLimit;
	Image[]	frames;
	int globalFrame;
	int imageIndex;
	boolean animDone;
	byte	dirDefault;
	
	Image	speedImage;
	Image[] speedImages;
	Image levelUpImage;
	boolean	flagB = false;
	int hitCount;
	int randomA, randomB;
	int cooldown;
	byte attackVar;
	byte alive;
	byte attackPhase;
	byte specialVar;
	byte specialPhase;
	byte speedFactor = 1;
	byte healInterval = 20;
	byte dropChance = 60;
	byte powerBonus = 2;
	byte hitChance = 50;
	int spriteWidth = MainMIDlet.game.tileWidth * 3;
	/**
	 * Pairs of values parsed from the comma-separated table entry for KIND_OBJECT units; otherwise
	 * null.
	 */
	byte[][] hitBoxes;
	boolean	flagD;
	byte[][] moveBoxes;
	byte moveDirMax;
	static Vector allMonsters = new Vector();
	byte	comboTimer;
	byte	comboFrame;
	byte	hitFlashTimer;
	byte stunLeft;
	byte power;
	byte attackTimer;
	byte attackPower;
	byte specialTimer;
	byte specialPower;
	boolean roaming;
	byte roamCount;
	int effectIndex;
	byte drawMode;
	boolean showEffect = false;
	int drawX;
	int drawY;
	byte effectType;
	boolean removed;
	int respawnFlag;
	int climbTarget;
	byte turnCount;
	byte dirSaved;
	boolean attackFlag;
	byte dirPrev;
	byte dirCur;
	byte moveHeading;

	/**
	 * Copies only the player flag, position, the two flags, hit size, speed and direction. Every
	 * other field keeps its declared initial value, and no images are loaded.
	 */
	public Monster(Monster m)
	{
		isPlayer = m.isPlayer;
		posX = m.posX;
		posY = m.posY;
		longFlag = m.longFlag;
		gotoFlag = m.gotoFlag;
		hitWidth = m.hitWidth;
		hitHeight = m.hitHeight;
		moveSpeed = m.moveSpeed;
		dirState = m.dirState;
	}
	/**
	 * loadStats must run first, because the kind it reads decides which image path is taken and it
	 * also sets frameWidth and frameHeight for loadFrames. In every name table the entry "0" means
	 * none, so that name becomes null.
	 */
	public Monster(int typeId, int side, int ignoreFlag)
	{
		alive = (byte)ignoreFlag;
		this.typeId = typeId;
		this.side = side;
		loadStats(this.typeId);
		imageName = GameScreen.imageNames[this.typeId];
		if (this.kind != KIND_OBJECT)
		{
			imageName = "/" + imageName;

			altImageName = "/" + GameScreen.altImageNames[this.typeId];
			if (altImageName.compareTo("/0") == 0)
				altImageName = null;
		}
		else
		{
			// 成对的数值, 逗号分隔
			String name = GameScreen.altImageNames[this.typeId];
			if (name.compareTo("0") == 0)
				hitBoxes = null;
			else {
				
				// Entries are taken two at a time. Four entries give two pairs, and an odd fifth
				// entry is ignored.
				String[] tmp = GameScreen.splitString(name, ',');
				
				hitBoxes = new byte[tmp.length / 2][2];

				for (int ii = 0; ii < (tmp.length / 2); ++ii)
				{
					hitBoxes[ii][0] = (byte)MainMIDlet.game.parseIntSafe(tmp[ii * 2]);
					hitBoxes[ii][1] = (byte)MainMIDlet.game.parseIntSafe(tmp[ii * 2 + 1]);
				}
			}
		}
		dataName = "/" + GameScreen.dataNames[this.typeId];
		infoName = "/" + GameScreen.infoNames[this.typeId];
		if (dataName.compareTo("/0") == 0)
			dataName = null;
		if (infoName.compareTo("/0") == 0)
			infoName = null;
		
		if (kind != KIND_OBJECT)
		{
		// 按图片所在的资源包选择加载器
		if (GameScreen.soundPak.indexOf(imageName) >= 0)
			loader = GameScreen.soundPak;
		else
			loader = GameScreen.corePak;
		// For NORMAL and ELITE units the images go into frames, which paintUnit draws directly
		// instead of going through the sheet.
		frames = MainMIDlet.game.loadFrames(loader, imageName, frameWidth, frameHeight, false, false);
		}
		else {
			String name = "/" + GameScreen.sheetNames[typeId];
			loadImages(name, imageName);
			sprite = this;
			
		}
		// These give a random value in 10..20 and in 8..11, whose bounds follow
		// DdzCanvas.randomInRange.
		randomA = DdzCanvas.randomInRange(10, 20);
		randomB = DdzCanvas.randomInRange(8, 11);
		// When the unit is new, stateTimer and stateLimit are both 0, so the gate in setState
		// passes and curState becomes 0.
		resetPosition();
	}
	/**
	 * 0 stops the unit, -1 restores the speed from the record, and any other value is added to
	 * that base. For example, with a base of 6, an amount of 3 gives 9 and an amount of -3 gives
	 * 3.
	 */
	public void setMoveSpeed(int amount){
		if(amount == 0)
			moveSpeed = amount ;
		else if(amount == -1)
			moveSpeed = baseMoveSpeed ;
		else{
			moveSpeed = baseMoveSpeed+amount ;
		}
	}
	/**
	 * Drops references to the animation data and names. Once clips is null, updateUnit returns at
	 * once.
	 */
	public void clear()
	{
		unusedN =  null;
		currentFrames = null;
		currentClip = null;
		cells = null;
		frameSequences = null;
		clips = null;
		imageName =null;
		infoName =null;
		altImageName =null;
		textLines =null;
		dataName =null;
	}

	// 加载属性
	public void loadStats(int id) {
		readPos = (2 + id * GameScreen.recordSize);
		readShort();
		this.kind = (readByte());
		this.level = readShort();

		// Integer division happens before the doubling. At level 10 the sum is 3*10+30 = 60, its
		// square is 3600, dividing by 4 gives 900 and doubling gives 1800 health.
		barValue = (barMax = (3 * this.level + 30) * (3 * this.level + 30) / 4 * 2);

		attack = this.level * 5;

		defence = 10 + this.level * 20;
		// For level 5 this gives 10+100-20 = 90. Level 0 keeps 10, and levels above 13 keep the
		// full value.
		if ((this.level > 0) && (this.level <= 13))
			defence -= 20;
		if (this.kind == KIND_OBJECT) {
			this.healInterval = readByte();
			this.dropChance = readByte();
			this.spriteWidth = (MainMIDlet.game.tileWidth * readByte());
		} else {
			this.frameWidth = readByte();
			this.frameHeight = readByte();
			this.frameCount = readByte();
		}
		flagA = readByte();
		if (flagA == 1)
			dirFlag = (byte) 1;
		this.moveSpeed = readByte();

		baseMoveSpeed = moveSpeed;

		this.stateA = readByte();
		if (this.stateA == MODE_H)
			attack = this.level * 2;

		this.stateB = this.stateA;
		this.longFlag = readByte();
		this.gotoFlag = readByte();

		this.hitWidth = readByte();
		this.hitHeight = readByte();
		// Overrides the base stats for units whose longFlag is 1. At level 10 attack becomes 120,
		// defence 260 and health 3600*8 = 28800, or 36000 for type 93. At level 15 the sum is 75,
		// so health is 5625*5 = 28125 and defence is 10+375-20 = 355.
		if (this.longFlag == 1) {
			this.healInterval = (byte) 50;
			this.powerBonus = (byte) 20;
			this.dropChance = (byte) 20;
			this.hitChance = (byte) 80;

			this.attack = (this.level * 12);

			this.defence = (10 + this.level * 25);

			if (typeId == 93)
				this.barValue = (this.barMax = (3 * this.level + 30) * (3 * this.level + 30) * 10);
			else
				this.barValue = (this.barMax = (3 * this.level + 30) * (3 * this.level + 30) * 8);
			if (this.level == 15) {
				this.powerBonus = (byte) 10;
				this.defence -= 20;

				this.barValue = (this.barMax = (3 * this.level + 30) * (3 * this.level + 30) * 5);
			}
		}
		// Type 0 ignores the record's combat values and uses these fixed ones instead.
		if (typeId == 0)
		{
			barMax = (200);
			barValue = 200 ;
			baseSpeed = (0);
			attack = (100);
			defence = (100);
			moveSpeed = (4);
			startStep = (5);
			accuracy = (70);
		}
	}

	// 设置状态动画
	public void setAnimation(Animation ani)
	{
		if (ani != null){
			this.imageCount = (ani.imageCount);
			this.cellsPerFrame = (ani.cellsPerFrame);
			
			this.cells = (ani.cells);
			
			this.baseOffset = (ani.baseOffset);
			this.frameSequences = (ani.frameSequences);
			this.clipCount = (ani.clipCount);
			this.clips = (ani.clips);
			this.hitWidth = (ani.loopCount);
			this.hitHeight = (ani.frameDelay);
		}
	}

	/**
	 * Returns the signed byte, so stored values above 127 come back negative.
	 */
	private byte readByte()
	{
		byte value = GameScreen.dataBytes[readPos];
		readPos++;

		return value;
	}

	// 大端序读取两个字节
	private int readShort() 
	{
		byte msb = GameScreen.dataBytes[readPos];
		readPos += 1;
		byte lsb = GameScreen.dataBytes[readPos];
		readPos += 1;
		return (msb & 0xFF) << 8 | lsb & 0xFF;
	}

	public void resetPosition()
	{
		offsetX = 0 ;
		offsetY = 0 ;
		posX = 0;
		posY = 0;
		setState((byte) 0);
	}

	public void resetIdle()
	{
		idleCounter = 0;
	}

	/**
	 * Wraps lines to two thirds of the screen width. tick adds 80 to textTimer per call, so a
	 * duration of 800 hides the text on the 11th tick, when the timer reaches 880.
	 */
	public void showText(String text, int duration) {

		textLines = GameScreen.wrapText(text, 2 * BaseCanvas.screenWidth / 3);
		textDuration = duration;
		textShowing = true;
	}

	public boolean isShowingText() {
		return textShowing;
	}

	public void hideText() {
		textShowing = false;
		// Besides hiding the text, this writes the shared GameScreen.gameState2.
		GameScreen.gameState2 = 3;
	}

	public boolean setState(byte newState)
	{
		// A one-shot action sets stateLimit to 99999, so nothing can replace it until updateUnit
		// ends it by setting stateTimer to stateLimit. Looping states keep stateLimit at 0, so
		// they can be replaced at any time.
		if (stateTimer >= stateLimit)
		{
		switch(newState)
		{
		// States 0, 1 and 11 loop. For every other state the limit is set very high, and the real
		// end is set in updateUnit when the frames run out.
		case 0: 
		case 1:
		case 11:
			nextAction = 0;
			break;
		default:
			if (isPlayer == 1) {
				// For the player, an action with a nonzero actionId must pay energy. If the
				// payment is refused, the method returns false and changes nothing.
				if (actionId > 0 && !MainMIDlet.game.trySpendEnergy(this, actionId))
					return false;
			}

			stateLimit = 99999;

			nextAction = 1;

			stateTimer = 0;
			clipFrame = 0;
			break;
		}
		// set once the energy is paid, so a refused state leaves the current one running
		curState = newState;
		return true ;
		}
		return false ;
	}
	/*
	 * force 强制 
	 */
	public boolean forceState(byte newState, int duration)
	{
		// Uses the same gate as setState but charges no energy. It also restarts globalFrame and
		// sets the step timing to 1.
		if (stateTimer >= stateLimit)
		{
			stateTimer = 0;
			stateLimit = 999999;
			clipFrame = 0;
			globalFrame = 0;
			curState = newState;

			ticksPerStep = 1;

			nextAction = 1;
			return true;
		}
		return false;
	}

	/**
	 * This is called when an action finishes. For the player, states 2, 3 and 4 chain into the
	 * next state only when comboCount is large enough; otherwise the unit falls back to state 0.
	 */
	public void updateState() {
		switch (curState)
		{
		case 2:
			if (isPlayer == 1) {
				if (MainMIDlet.game.comboCount > 1)
				{
					forceState((byte) 3, 0);
					return;
				}
				MainMIDlet.game.comboCount = 1;
			}
			break;
		case 3:
			if (isPlayer == 1) {
				if (MainMIDlet.game.comboCount > 2) {
					forceState((byte) 4, 0);
					return;
				}
				MainMIDlet.game.comboCount = 1;
			}
			break;
		case 4:
			// State 4 chains into state 5 only when game.alive is false.
			if (!MainMIDlet.game.alive) {
				if (isPlayer == 1) {
					if (MainMIDlet.game.comboCount > 3) {
						forceState((byte) 5, 0);
						return;
					}
					MainMIDlet.game.comboCount = 1;
				}
			}

			break;
		case 7:
			MainMIDlet.game.battleOpen = false;
			break;
		default:
			// Only states other than 2, 3, 4 and 7 reach this line, because those four cases break
			// out of the switch first.
			GameScreen.active = false;
		}
		// For MODE_I units, the clip index comes straight from the state number. A state saved by
		// queueAction is restored here if one is pending.
		if(stateA ==MODE_I)
		{
			dirState = 5;
			if (!savedFlag) 
			{
				nextAction = 0;
			}
			else {
				savedFlag = false;
				curState = savedState;
				savedFlagB = savedFlagC;
			}
			MainMIDlet.game.canAct = true ;
		}
		else if (isPlayer == 1) {
			// A live player always returns to state 0. Otherwise the player returns to 0 only if
			// nextAction is still nonzero.
			if(MainMIDlet.game.alive){
				curState = 0 ;
				nextAction = 0 ;
			}
			else if(nextAction != 0){
				curState = 0 ;
				nextAction = 0 ;
			}
		} else {
			curState = 0;
			nextAction = 0;
		}
	}

	public void resetCounter()
	{
		clipFrame = 0;
		stateTimer = 0;
	}

	/**
	 * This is the per-frame driver. It sets clipIndex from the state and facing, advances any
	 * active action effect, sets the timing, triggers effects tied to frames, and then advances
	 * the animation. It returns at once if there are no clips.
	 */
	public void updateUnit() {
	if(clips==null) return ;
		byte facing;
		// Only dirBase 2 gives facing 1, and every other value gives 0. setDirection changes
		// dirBase only for directions 2 and 4.
		switch (dirBase) {
		case 2:
			facing = 1;
			break;
		case 4:
			facing = 0;
			break;
		default:
			facing = 0;
		}

		if (isPlayer == 1) {
			// While the player is idle and none of these flags is set, the player is asked to go
			// back to state 0. The setState gate turns this away while an action is still running.
			if (!MainMIDlet.game.alive
					&& !GameScreen.downLatched
					&& !GameScreen.isBoss
					&& !GameScreen.isDefending
					&& !GameScreen.isCasting
					&& GameScreen.screenState != 35
					&& actionState != ACT_SKILL5) {
				setState((byte) 0);
			}
		}
		// 方向为 5 时直接使用状态号, 否则状态号左移一位并附加朝向位
		if (dirState == 5)
			clipIndex = curState;
		else {
			// For example, state 3 with facing 1 gives clip 3<<1|1 = 7.
			clipIndex = ((byte) (curState << 1 | facing));
		}
		switch (actionState) {
		// Knockback halves power on every even globalFrame, so 16 becomes 8, then 4, 2, 1 and 0.
		// attackTimer counts down the length of the effect. The facing is set to
		// mapDirection(dirAlt), the opposite of the movement direction. A blocked NPC reverses
		// dirAlt.
		case ACT_KNOCKBACK:
			if (globalFrame % 2 == 0)
				power /= 2;
			attackTimer -= 1;
			animDone = true;
			dirDefault = attackTimer;

			if (stateA != MODE_I) {
				dirState = (byte) mapDirection(dirAlt);
				moveSpeed = power;
				if (isPlayer == 1) {
					setDirectionRelative(dirState);
					dirState = (byte) mapDirection(dirAlt);

					if (MainMIDlet.game.canMove(this))
						MainMIDlet.game.moveHero(dirAlt);
				} else if (MainMIDlet.game.canMove(this)) {
					moveStep(dirAlt, power);
				} else
					dirAlt = (byte) mapDirection(dirAlt);
			}
			
			// Once attackTimer runs out, the speed and default direction are restored and the
			// effect is cleared.
			if (attackTimer <= 0) {
				setMoveSpeed(-1) ;
				dirState = defaultDir;
				attackTimer = 0;
				actionState = 0;
			}
			break;
		case ACT_SKILL1:
			// Holds the animation paused for comboTimer calls; a comboTimer of 5 unpauses it on
			// the fifth call.
			paused = true;
			comboFrame++;
			if (comboFrame >= comboTimer) {
				comboTimer = 0;
				comboFrame = 0;
				paused = false;
				actionState = 0;
			}
			break;
		case ACT_SKILL2:
			paused = true;
			comboFrame++;
			if (comboFrame >= comboTimer) {
				comboTimer = 0;
				comboFrame = 0;
				paused = false;
				actionState = 0;
			}
			break;
		case ACT_DYING:
			// The outcome depends on stateA. MODE_H plays state 3 to its end, MODE_G is removed at
			// once, MODE_I queues state 11+savedState, and every other unit slides back before it
			// is removed.
			switch (stateA) {
			case MODE_H:
				forceState((byte) 3, 0);

				if (clipFrame >= this.clipFrameCount) {
					actionState = 0;
					clipFrame = 0;
					// When respawnFlag is nonzero the unit is hidden with removed and put back at
					// its start position instead of being removed.
					if (this.respawnFlag != 0) {
						this.removed = true;
						posX = startX ;
						posY = startY;
					} else {
						GameScreen.counter = 0;

						MainMIDlet.game.removeNpc(side);
					}
				}

				break;
			case MODE_G:
				GameScreen.counter = (0);
				MainMIDlet.game.removeNpc(side);
				break;
			case MODE_I:
				curState = (byte) (11 + savedState);
				forceState(curState, 0);
				alive = 0;
				queueAction();
				actionState = 0;

				break;
			default:
				if (!roaming) {

					dirState = (byte) mapDirection(dirAlt);
					if (isPlayer == 1) {
						if (globalFrame % 7 == 0)
							power /= 2;
						moveSpeed = power;
						// Each halving shrinks the step. Once power reaches 0, roaming starts and
						// clipFrame jumps to the last frame.
						ticksPerStep = 3;
						setDirectionRelative(dirState);
						dirState = (byte) mapDirection(dirAlt);
						if (MainMIDlet.game.canMove(this))
							MainMIDlet.game.moveHero(dirAlt);
					} else {
						if (globalFrame % 2 == 0)
							power /= 2;
						moveSpeed = power;
						if (MainMIDlet.game.canMove(this))
							moveStep(dirAlt, power);
						else
							dirAlt = (byte) mapDirection(dirAlt);
					}
					if (power <= 0) {
						setMoveSpeed(-1) ;
						dirState = defaultDir;
						attackTimer = 0;
						clipFrame = 0;
						roaming = true;
						clipFrame = clipFrameCount;
					}
				} else {

					// After the slide, roaming lasts 11 more calls, and paintUnit draws the unit
					// only on even frames during that time. Then the player goes through the death
					// check and an NPC is respawned or removed.
					if (++roamCount > 10) {
						roaming = false;
						roamCount = 0;
						actionState = 0;
						if (isPlayer == 1) {
							MainMIDlet.game.checkPlayerDeath();
						} else if (respawnFlag != 0) {
							this.removed = true;
							posX = startX ;
							posY = startY ;
						} else {

							GameScreen.counter = (0);
							MainMIDlet.game.removeNpc(side);
						}
					}
				}
				break;
			}
			break;

		case ACT_SKILL4:
			// The unit is pushed against dirAttack while attackPower halves every even frame. If
			// it is blocked while the power is 8 or less, the direction reverses.
			specialTimer -= 1;

			if (globalFrame % 2 == 0)
				attackPower /= 2;
			if (stateA == MODE_H)
				resetIdle();
			moveSpeed = attackPower;

			dirState = dirAttack;

			if (MainMIDlet.game.canMove(this))
				moveOpposite(dirAttack, attackPower);
			else if (attackPower <= 8)
				dirAttack = (byte) mapDirection(dirAttack);
		if (specialTimer <= 0) {

			dirState = defaultDir;
			setMoveSpeed(-1) ;
			specialTimer = 0;
			GameScreen.showAll = false;
			actionState = 0;
			// When the push ends, a MODE_H unit reports its kill through onUnitKilled with the
			// player.
			switch (stateA) {
			case MODE_H:
				MainMIDlet.game.onUnitKilled(this, GameScreen.player);
				break;
			}
		}
		break;
		case ACT_SKILL5:
			// While game.alive is set, the player's power halves every 6 frames but never falls
			// below 1, so the push lasts until stunLeft runs out. In any other case it halves
			// every even frame.
			if (isPlayer == 1) {
				if (MainMIDlet.game.alive) {
					if (globalFrame % 6 == 0)
						specialPower /= 2;

					if (specialPower <= 0) {
						specialPower = 1;
					}
				} else if (globalFrame % 2 == 0)
					specialPower /= 2;
			}

			moveSpeed = specialPower;
			stunLeft -= 1;
			dirState = dirSpecial;

			if (MainMIDlet.game.canMove(this)) {
				if (isPlayer == 1)
					MainMIDlet.game.moveHero(mapDirection(dirSpecial));
				else {
					moveOpposite(dirSpecial, specialPower);
				}
			}
			if (stunLeft <= 0) {
				stunLeft = 0;
				actionState = 0;
				setMoveSpeed(-1) ;
			}
			break;
		case 0:
			break;
		}

		// A looping state keeps stateLimit at 0, so setState can replace it at any time. A step
		// takes 2 ticks, or 1 while any of the player's listed action flags are set.
		switch (nextAction) {
		case 0:
			stateLimit = 0;
			ticksPerStep = 2;

			if ((isPlayer == 1) && (MainMIDlet.game.alive)) {
				if (GameScreen.downLatched)
					ticksPerStep = 1;
				else if (GameScreen.isBoss)
					ticksPerStep = 1;
				else if (GameScreen.isCasting)
					ticksPerStep = 1;
				else if (GameScreen.isDefending)
					ticksPerStep = 1;
			}
			if ((isPlayer == 1) && (curState == 11))
				ticksPerStep = 1;
			break;
		case 1:
			stateLimit = 999999;
			break;
		}

			// Frame triggers: each effect or delay fires when clipFrame equals the listed frame of
			// the current state.
			if (isPlayer == 1) {
				switch (curState)
				{
				case 5:
					if (MainMIDlet.game.alive) {
						ticksPerStep = 2;
					}
					break;
				case 8:
					if (clipFrame == 3) {
						GameScreen.setFrameDelay(10,3);
					}
					break;
				case 9:
					if (clipFrame == 4) {
						GameScreen.showAll = (true);

					}
					break;
				case 10:
					if (clipFrame == 2) {
						SpriteEffect effect = new SpriteEffect(SpriteEffect.KIND_PLAYER_SHOT, this, actionId, MainMIDlet.game, posX, posY);

						GameScreen.effects.addElement(effect);
					}
					break;
				case 13:
					if (clipFrame == 3) {
						GameScreen.setFrameDelay(2,1);	
					}
					break;
				}
			} else {

				switch (curState)
				{
				case 2:
					// An NPC in state 2 fires a shot only on frame 1, and only when actionId is
					// 20.
					if ((clipFrame != 1) || (actionId != 20))
					{
						break;
					}
					SpriteEffect effect = new SpriteEffect(SpriteEffect.KIND_MONSTER_SHOT, 
							this, actionId, MainMIDlet.game, posX, posY);

					GameScreen.effects.addElement(effect);


					break;
				case 3:
					// Only type 46 fires here, on frame 4, at the player's position. Which variant
					// it uses depends on whether moveMode is 1 or 2.
					if (typeId == 46)
					{
						if (clipFrame != 4)
							break;
					
					if (MainMIDlet.game.moveMode == 1)
					{
						
						effect = new SpriteEffect(MainMIDlet.game, (byte) 4, this ,"/skill.crd", "r81", 
								0, GameScreen.player.posX, GameScreen.player.posY, 16, false) ;
						GameScreen.effects.addElement(effect);
					}
					else if (MainMIDlet.game.moveMode == 2) {
						
						effect = new SpriteEffect(MainMIDlet.game, (byte) 4, this ,"/skill.crd", "r81", 
								1, GameScreen.player.posX, GameScreen.player.posY, 13, false) ;
						GameScreen.effects.addElement(effect);
					}
					}
						break;
				case 4:
					if (typeId == 41)
					{
						if (clipFrame == 3)
						{
							GameScreen.setFrameDelay((2+1),2);
						}
					}
					break;
				case 5:
					if (stateA == MODE_I){
					if (clipFrame == 17)
					{
						effect = new SpriteEffect(MainMIDlet.game, (byte) 3, this, "/skill2.crd", "bs3,bs4,bs5", 0, 
								GameScreen.player.posX, GameScreen.player.posY + 10, 20, false) ;

						GameScreen.effects.addElement(effect);
					}}
					break;
				case 9:
					if (stateA == MODE_I) {
						if (clipFrame != 12) {
						} else {
						GameScreen.setFrameDelay(5,3);

						effect = new SpriteEffect(MainMIDlet.game, (byte) 6, this, "/skill2.crd",
								"bs3,bs4,bs5", 1, GameScreen.player.posX, GameScreen.player.posY + 10
								, 20, true);

						GameScreen.effects.addElement(effect);
						}
					}
					break;
				case 10:
					if (stateA == MODE_I) {
						// Frames 12 and 17 fall through, so frames 12, 17 and 22 all set the same
						// delay.
						switch (clipFrame) {
						case 12:
							
						case 17:
				
						case 22:
						{
							GameScreen.setFrameDelay(5,3);
						}}
					}
					break;
				case 11:
					if (stateA == MODE_I) {
						if (clipFrame != 25) {
						} else {
						GameScreen.setFrameDelay(5,3);

						effect = new SpriteEffect(MainMIDlet.game, (byte) 6, this, "/long.crd", 
								"bs0,bs1,bs2,bs3,bs4,bs5", 16, GameScreen.player.posX, 
								GameScreen.player.posY + 10, 20, false);

						GameScreen.effects.addElement(effect);
					}
				}
				break;
				}
			}

	update();

		// When the clip runs out, a looping state restarts. A one-shot action stays on its last
		// frame, and if no action effect is running, stateTimer is set to stateLimit so that the
		// state ends below.
		if (clipFrame >= this.clipFrameCount)
		{
			switch (nextAction)
			{
			case 0:
				resetCounter();
				break;
			case 1:
				clipFrame = this.clipFrameCount;
				if (actionState == 0)
					stateTimer = stateLimit;
				break;
			}
		// savedFlagB restarts the clip instead of calling updateState.
		if (stateTimer >= stateLimit)
			if (savedFlagB)
				resetCounter();
			else
				updateState();
		}
		}

	public void tick() {
		stateTimer += 1;
		// hitFlashTimer counts down to 0 and stops there.
		if (hitFlashTimer != 0) {
			hitFlashTimer -= 1;
			if (hitFlashTimer <= 0)
				hitFlashTimer = 0;
		}
		// Only KIND_OBJECT units advance their animation from tick.
		if (this.kind == KIND_OBJECT) {
			updateUnit();
		}
		if (textShowing) {
			textTimer += 80;
			if (textTimer > textDuration) {
				hideText();
				textLines = null;
				textTimer = 0;
			}
		}
		// paintUnit draws the health bar only while idleCounter is in 0..999. resetIdle sets it to 0,
		// which shows the bar for about 13 ticks, since 12*80 = 960.
		idleCounter += 80;
	}

	/**
	 * Saves the current state and savedFlagB. updateState restores them when a MODE_I action ends.
	 */
	public void queueAction() {
		ticksPerStep = 2;
		savedFlag = (true);
		savedState = curState;
		savedFlagC = savedFlagB;

		nextAction = 1;
	}

	public void paintText(Graphics g) {
		if (textShowing) {
			int lines = textLines.length;
			// Lines go upward by 15 per line and are drawn 14 apart.
			int top = posY + GameScreen.cameraY - lines * 15;
			g.setColor(0);
			for (int i = 0; i < lines; i++) {
				// Each line is centred on the screen, then shifted by half of the unit's distance
				// from the screen centre. With a screen width of 240 and the unit's centre at x
				// 160, the shift is (160-120)/2 = 20.
				GameScreen.drawOutlinedText(g, textLines[i], (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(textLines[i])) / 2 + (GameScreen.cameraX + posX + frameWidth / 2 - BaseCanvas.screenWidth / 2) / 2, top + i * 14, 0, 16776960);
			}	
		}
	}

	private void paintEffect(Graphics g, int x, int y) {
		// Frames play in reverse, 3 down to 0, unless drawMode is 1, which switches the order to 0
		// through 3.
		int[] ef = { 3, 2, 1, 0 };

		int ww = GameScreen.breakFrames[0].getWidth();
		int hh = GameScreen.breakFrames[0].getHeight();
		// effectIndex moves on one step per paint. After four frames, the fifth call resets it and
		// turns the effect off.
		if (effectIndex >= ef.length) {
			effectIndex = 0;
			showEffect = false;
			return;
		}
		
		if (drawMode == 1)
		{
			for (int ii = 0; ii < ef.length; ++ii)
				ef[ii] = ii;
			 switch (effectType)
			{
			case 2:
			 {
				int transform = 6;
				
				// The transform passed to drawSprite swaps between 5 and 6 while the player is in
				// state 6 or 7. Type 93 is anchored at the top of its frame bounds.
				if((GameScreen.player.curState == 6)||(GameScreen.player.curState == 7))
					transform = 5;
				else
					transform = 6;
				if(typeId == 93)
					BaseCanvas.drawSprite(g, GameScreen.breakFrames[ef[effectIndex]], 0, 0, ww, hh, transform, drawX + currentFrames.bounds.x + currentFrames.bounds.width / 2, drawY + currentFrames.bounds.y);
				else
					BaseCanvas.drawSprite(g, GameScreen.breakFrames[ef[effectIndex]], 0, 0, ww, hh, transform, drawX + currentFrames.bounds.x + currentFrames.bounds.width / 2 - hh/2, drawY - currentFrames.bounds.height / 2);
			}
			break;
			
			 case 4:
				 {
						int transform = 5;
						
						if((GameScreen.player.curState == 6)||(GameScreen.player.curState == 7))
							transform = 6;
						else
							transform = 5;
						if(typeId == 93)
							BaseCanvas.drawSprite(g, GameScreen.breakFrames[ef[effectIndex]], 0, 0, ww, hh, transform,  drawX + currentFrames.bounds.x + currentFrames.bounds.width / 2, drawY + currentFrames.bounds.y);
						else
							BaseCanvas.drawSprite(g, GameScreen.breakFrames[ef[effectIndex]], 0, 0, ww, hh, transform,  drawX + currentFrames.bounds.x + currentFrames.bounds.width / 2 - hh/2, drawY - currentFrames.bounds.height / 2 - 10);
					}
			 break;
			 default:
				 break;
			}

		}else if(GameScreen.breakFrames[ef[effectIndex]] != null)
		{
			// Without drawMode 1, the offset depends on the side and on type 93. Each offset is
			// measured in multiples of the current frame's height.
			if(side == 0){
				MainMIDlet.game.drawImageAt(g, GameScreen.breakFrames[ef[effectIndex]], drawX, drawY - currentFrames.bounds.height *2);

			}
			else{
				if(typeId == 93)
				{
					MainMIDlet.game.drawImageAt(g, GameScreen.breakFrames[ef[effectIndex]], drawX + currentFrames.bounds.x + currentFrames.bounds.width / 2, drawY + currentFrames.bounds.y - currentFrames.bounds.height *2);
					
				}
				else{
					MainMIDlet.game.drawImageAt(g, GameScreen.breakFrames[ef[effectIndex]], drawX, drawY - currentFrames.bounds.height *4);
				}
			}
		}
		effectIndex++;
	}

	/**
	 * Draws nothing unless autoAttack is on and the unit is alive with a nonzero level. MODE_I
	 * units never show a level.
	 */
	private void paintStatus(Graphics g, int x, int y) {
		if (!GameScreen.autoAttack) {
			return;
		}
		if (this.alive == 0) {
			return;
		}
		if ((stateA != MODE_NONE) && (stateA != MODE_G)
				&& (stateA != MODE_H)) {
			if(stateA == MODE_I)
				return ;
		}
		if (this.level == 0) {
			return;
		}

		switch (stateA)
		{
		 case MODE_G:
		 case MODE_H:
			 if (MainMIDlet.game.optionTwo) {
					MainMIDlet.game.drawImageAt(g, GameScreen.levelIconAlt, x, y - 16);
					MainMIDlet.game.drawNumber(g, this.level, x + 10, y - 16, GameScreen.digitImages2);
				}	

			break;
		 default:
		// A unit whose longFlag is 1 gets the labelled icon from paintLabel. Other units show the
		// plain level icon 40 pixels above, and only when optionTwo is on.
		if (this.longFlag == 1) {
			paintLabel(g, x, y);
		} else if (MainMIDlet.game.optionTwo) {
			MainMIDlet.game.drawImageAt(g, GameScreen.levelIconAlt, x, y - (30 + 10));
			MainMIDlet.game.drawNumber(g, this.level, x + 10, y - 40, GameScreen.digitImages2);
		}
		}
	}

	private void paintLabel(Graphics g, int x, int y) {
		x -= 5;
		y -= 48 - 10;
		if ((GameScreen.levelIcon == null) || (currentFrames == null)) {
			return;
		}
		// Type 48 moves the label down by 10, type 41 keeps it in place, and every other type
		// moves it down by 12.
		int offset = 0;
		switch (typeId){
		case 48:
			offset = -10;
			break;
		case 41:
			break;
		default:
			offset = 12;
		}
		MainMIDlet.game.drawImageAt(g, GameScreen.levelIcon, x, y - currentFrames.bounds.height + offset);
		MainMIDlet.game.drawNumber(g, this.level, x + GameScreen.levelIcon.getWidth(), y - currentFrames.bounds.height + 1 + offset, GameScreen.digitImages);
	}

	private void paintLevelUp(Graphics g, int x, int y) {
		if (this.isPlayer != 1) {
			return;
		}
		// The image is loaded the first time it is needed and released once levelUp clears. It
		// blinks on even frames and sits 20 pixels higher while game.alive is set.
		if (MainMIDlet.game.levelUp) {
			if (levelUpImage == null) {
				levelUpImage = GameScreen.corePak.createImage("/levelup.png");
			}
			if (globalFrame % 2 == 0) {
				if (MainMIDlet.game.alive)
					g.drawImage(levelUpImage, x, y - 50 - 20, 0);
				else
					g.drawImage(levelUpImage, x, y - 50, 0);
			}
		} else {
			levelUpImage = null;
		}
	}

	private void paintCombo(Graphics g, int x, int y) {
		if (GameScreen.screenState != 71) {
			return;
		}
		if (MainMIDlet.game.frame == 0) {
			return;
		}
		if (this.side != MainMIDlet.game.hintIndex) {
			return;
		}
		int basex = x;
		int number = MainMIDlet.game.frame;
		int iw = GameScreen.npcFaces[0].getWidth();
		int[] w = null;
		// Values from 1 to 13 each use a single image at index value-1. Larger values are split
		// into digits at index digit-1, so 25 uses images 1 and 4, and basex moves left by a third
		// of the total width.
		if (number > 13) {
			if (number > 99) {
				w = new int[3];
				w[0] = (number / 100 - 1);
				w[1] = (number % 100 / 10 - 1);
				w[2] = (number % 10 - 1);
			} else {
				w = new int[2];
				w[0] = (number / 10 - 1);
				w[1] = (number % 10 - 1);
			}
			basex -= w.length * iw / 3;
		} else if (number >= 0) {
			w = new int[1];
			w[0] = (number - 1);
		}
		for (int i = 0; i < w.length; i++)
			if (GameScreen.npcFaces[w[i]] != null)
				switch (this.kind)
				{
				case KIND_OBJECT:
					if ((MainMIDlet.game.alive) && (this.side == 0))
						g.drawImage(GameScreen.npcFaces[w[i]], basex + i * iw, y - 80, 0);
					else if (typeId == 39)
					{
						if (curState > 1)
							g.drawImage(GameScreen.npcFaces[w[i]], basex + i * iw, y - (30 + 18), 0);
						else
							g.drawImage(GameScreen.npcFaces[w[i]], basex + i * iw, y - 80, 0);
					}
					else
					{
						g.drawImage(GameScreen.npcFaces[w[i]], basex + i * iw, y - (30 + 18), 0);
					}
					break;
				case KIND_ELITE:
				case KIND_NORMAL:
					g.drawImage(GameScreen.npcFaces[w[i]], basex + i * iw, y - 16, 0);
				}
	}

	/**
	 * Only the player draws this, and only while GameScreen.paused is set. The images are loaded
	 * once, split into 60 by 49 frames, and cycled over three frames by globalFrame. They are
	 * released again when the pause ends.
	 */
	private void paintSpeed(Graphics g, int x, int y)
	{
		if (this != GameScreen.player) {
			return;
		}
		if (GameScreen.paused)
		{
			if (speedImage == null)
			{
				speedImage = GameScreen.corePak.createImage("/speed.png");
			}
			if (speedImages == null)
			{
				Image tmp = GameScreen.corePak.createImage("/speedet.png");

				speedImages = BaseCanvas.splitFrames(tmp, 60, 49);
			}
			if (MainMIDlet.game.alive)
				g.drawImage(speedImage, x, y - 50 - 20, 0);
			else {
				g.drawImage(speedImage, x, y - 50, 0);
			}
			g.drawImage(speedImages[(globalFrame % 3)], x - 25, y - 35, 0);
		} else {
			if (speedImage != null) {
				speedImage = null;
			}
			if (speedImages != null)
				speedImages = null;
		}
	}

	public void paintUnit(Graphics g, int cameraX, int cameraY)
	{
		// A removed unit skips everything, including the globalFrame increment that the blinking
		// overlays depend on.
		if(removed) return ;
		globalFrame += 1;
		int x = this.posX + cameraX;
		int y = this.posY + cameraY;
		int offX = 0;
		int offY = 0;
		paintSpeed(g, x, y);
		paintStatus(g, x, y);

		paintLevelUp(g, x, y);
		paintCombo(g, x, y);

		// Normal units always draw frames[0]. Elite units step through frames while savedFlagB is
		// set. Object units draw through the sheet, on every second frame while roaming.
		switch (this.kind)
		{
		case KIND_NORMAL:
			MainMIDlet.game.drawImageAt(g, frames[0], x + offX, y + offY);
			break;
		case KIND_ELITE:
			// The null check reads frames[imageIndex] before the length test, so the length test
			// cannot stop an out-of-range index.
			if ((frames[this.imageIndex] != null) && (this.imageIndex < frames.length))
			{
				MainMIDlet.game.drawImageAt(g, frames[this.imageIndex], x + offX, y + offY);
			}

			if (savedFlagB)
			{
				this.imageIndex += 1;
				if (this.imageIndex >= frames.length)
					this.imageIndex = 0;
			}
			break;
		case KIND_OBJECT:
			if (roaming) {
				if (globalFrame % 2 == 0)
					paint(g, x, y);
			} else {
				paint(g, x, y);
			}
			break;
		}
		if (showEffect)
		{

			paintEffect(g, x, y - 15);
		}
		
		// The bar shows only while idleCounter is in 0..999. Its width is scaled to health: with
		// 900 of 1800 health, a 20-pixel bar fills 10 pixels.
		if ((idleCounter >= 0) && (idleCounter < 1000)) {
			g.setColor(0xFF0000);
			if (longFlag == 1) {
				switch (stateA) {
				case MODE_I:
					g.fillRect(x + currentFrames.bounds.x + 5, y + currentFrames.bounds.y + currentFrames.bounds.height + 11, barValue * (20) / barMax, 3);

					g.setColor(0);
					
					g.drawRect(x + currentFrames.bounds.x +4, y + currentFrames.bounds.y + currentFrames.bounds.height + 10, (20) + 1, 4);
				break;
				default:
					
					// Units whose longFlag is 1 get a 40-pixel bar with a black and a yellow
					// frame.
					g.fillRect(x - 15, y + 11, barValue * (20 + 20) / barMax, 3);
					g.setColor(0);
					
					g.drawRect(x - 16, y + 10, (20 + 20) + 2, 4);
					
					g.setColor(0xFFFF00);
					g.drawRect(x - 17, y + 9, (20 + 20) + 4, 4 + 2);

				}

			} else {
				switch (stateA) {
				case MODE_G:
					g.fillRect(x + 1, y + currentFrames.bounds.height + 11, barValue * (20) / barMax, 3);
					g.setColor(0);
					
					g.drawRect( x, y + currentFrames.bounds.height + 10, (20) + 1, 4);

					break;
				default:

				g.fillRect(x - 5, y + 11, barValue * (20) / barMax, 3);
				g.setColor(0);
				
				g.drawRect(x - 6, y + 10, (20) + 1, 4);

				}
			}
		}
	}

	/**
	 * offsetX and offsetY record how far the unit has moved inside the box, and it moves only
	 * while that offset is within the bound for the direction. When isLocked is set, both the
	 * offset and the step are 4.
	 */
	public void moveBounded(int direction, int x, int y, int w, int h) {
		int amount = moveSpeed;
		if (MainMIDlet.game.isLocked)
			amount = 4;
		switch (direction)
		{
			case DIR_UP:
				if (offsetY > y)
				{
					offsetY -= amount;
					moveStep(direction, moveSpeed);
				}
				break;
			case 2:
				if (offsetX < w)
				{
					offsetX += amount;
					moveStep(direction, moveSpeed);
				}
				break;
			case 3:
				if (offsetY < h)
				{
					offsetY += amount;
					moveStep(direction, moveSpeed);
				}
				break;
			case 4:
				if (offsetX > x)
				{
					offsetX -= amount;
					moveStep(direction, moveSpeed);
				}
				break;
		}
	}

	/**
	 * Direction 1 decreases posY and 3 increases it, while 2 increases posX and 4 decreases it.
	 * Any other value does nothing.
	 */
	public void moveStep(int dir, int amount) {
		// isLocked forces every step to 4, whatever amount is passed in.
		int baseSpeed = amount;
		if (MainMIDlet.game.isLocked)
			baseSpeed = 4;
		switch (dir)
		{
			case DIR_UP:
				posY -= baseSpeed;
				break;
			case 2:
				posX += baseSpeed;
				break;
			case 3:
				posY += baseSpeed;
				break;
			case 4:
				posX -= baseSpeed;
				break;
		}
	}

	/**
	 * Moves the opposite way from moveStep, with no override for isLocked. Direction 1, for
	 * example, increases posY.
	 */
	public void moveOpposite(int direction, int amount) 
	{
		switch (direction)
		{
			case DIR_UP:
				posY += amount;
				break;
			case 2:
				posX -= amount;
				break;
			case 3:
				posY -= amount;
				break;
			case 4:
				posX += amount;
				break;
		}
	}
	public void resetFrame()
	{
		posX = startX ;
		posY = startY ;
	}
	/**
	 * Uses the same reversed mapping as moveOpposite, but the direction comes from moveHeading.
	 */
	public void moveByHeading(int amount) {
		switch (moveHeading)
		{
			case DIR_UP:
				posY += amount;
				break;
			case 2:
				posX -= amount;
				break;
			case 3:
				posY -= amount;
				break;
			case 4:
				posX += amount;
				break;
		}
	}

	/**
	 * The hit box covers from the position to position plus hitWidth/hitHeight, edges included.
	 */
	public boolean contains(int touchX, int touchY) {
		int x = posX;
		int y = posY;
		if ((touchX >= x) && (touchY >= y)
				&& (touchX <= x + hitWidth)
				&& (touchY <= y + hitHeight)){
			return true;
		}
		return false;
	}

	/**
	 * Up and down leave dirBase alone, so the horizontal facing bit used by updateUnit stays as it
	 * was. Value 5 makes updateUnit use the state number as the clip index.
	 */
	public void setDirection(int direction) {
		switch (direction)
		{
		case DIR_UP:
			dirState = DIR_UP;
			break;
		case 2:
			dirState = 2;
			dirBase = 2;
			break;
		case 3:
			dirState = 3;
			break;
		case 4:
			dirState = 4;

			dirBase = 4;
			break;
		case 5:
			dirState = 5;
			break;
		}
	}

	/**
	 * Faces the opposite way from the given direction; 1 and 3 swap, as do 2 and 4.
	 */
	public void setDirectionRelative(int direction) {
		switch (direction)
		{
		case DIR_UP:
			setDirection(3);
			break;
		case 2:
			setDirection(4);
			break;
		case 3:
			setDirection(DIR_UP);
			break;
		case 4:
			setDirection(2);
			break;
		}
	}

	/**
	 * Returns the opposite direction, and 0 for any value outside 1..4.
	 */
	public int mapDirection(int direction){
		int moveDir = 0;
		switch (direction)
		{
			case DIR_UP:
				moveDir = 3;
				break;
			case 2:
				moveDir = 4;			
				break;
			case 3:
				moveDir = DIR_UP;
				break;
			case 4:
				moveDir = 2;
				break;
		}
		return moveDir;
	}

	/**
	 * Clears only frames; the animation data set by setAnimation is left in place.
	 */
	public void releaseImages()
	{
		frames = null;
	}
}
