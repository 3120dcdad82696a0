/*
 * Runs the short-lived effects of a fight: monster and player projectiles, spark bursts,
 * sprite-sheet animations and floating damage numbers, each effect holding its pieces as an array
 * of Bounds particles. One of three constructors fills that array, through initParticles for
 * procedural shots, initFrames for sprite-sheet effects, or directly for a number; the owner then
 * calls update once per tick and draw once per frame. update moves each particle once its start
 * delay runs out, tests hits against the player or the enemies in GameScreen.sprites, applies
 * damage and can add new number effects to GameScreen.effects. When every particle has died it
 * sets done, after which draw paints nothing. draw also rewinds tick for variant 9, and update
 * reads that same counter for its damage and popup rhythm.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// particle / projectile / status-effect FX.

public class SpriteEffect {

    /**
     * Screen used for tile checks, the popup option, lastDamage and the drawing helpers.
     */
    GameScreen game;
    /**
     * Monster whose position and facing place procedural shots and whose attack sets the damage
     * they deal; the number constructor leaves it unset.
     */
    Monster host;
    /**
     * Selects particle layout, motion and drawing; a player shot of variant 4 turns into 9 while
     * running.
     */
    int variant;
    /**
     * shotX, shotY, shotWidth and shotHeight hold this effect's current hit box, the position plus
     * the camera offset, rewritten for each particle just before it is tested.
     */
    int shotX = 0;

    public static final byte KIND_MONSTER_SHOT = 0;
    /**
     * Travel direction codes for makeShot, one per shard of variant 11, with shard i taking
     * pattern[i]; initParticles reads only the first 16 entries.
     */
    byte[] pattern = {4, 12, 8, 16, 1, 9, 7, 13, 2, 10, 5, 14, 3, 11, 6, 15, 4};

    public static final byte KIND_PLAYER_SHOT = 1;
    /**
     * Cosine scaled by 1000 at 15-degree steps from 0 to 165 degrees, indexed by tick % 12;
     * variant 4 uses it to move and to pick a frame.
     */
    int[] cosTable = {1000, 965, 866, 707, 500, 258, 0, -258, -500, -707, -866, -965};
    /**
     * Sine at the same 15-degree steps and scale, used with cosTable for the variant 4 motion.
     */
    int[] sinTable = {0, 258, 500, 707, 866, 965, 1000, 965, 866, 707, 500, 258};
    public static final byte KIND_NUMBER = 2;

    /**
     * Shared frame arrays: row 0 for monster shots, rows 1 and 2 for player shot variants 2 and 4,
     * and row 3 swapped in when variant 4 becomes 9. Each row starts as a one-slot array holding
     * null.
     */
    public static Image[][] imageBank = new Image[4][1];
    /**
     * Hit box sizes by index, paired with shotHeights; update reads index 1 for variant 2 and
     * index 3 for variant 9.
     */
    static int[] shotWidths = {7, 33, 36, 30};
    static int[] shotHeights = {16, 43, 26, 22};
    public static final byte KIND_3 = 3;
    int shotY;
    public static final byte KIND_4 = 4;
    /**
     * Each particle uses top and y as its position, x and bottom as its per-tick velocity, width
     * as remaining life in ticks, depth as ticks left before it starts, height as the spark square
     * size, and right as a per-kind extra (spark fall rate, number rise speed); style, when set,
     * is its own sprite sheet. A null slot is a particle already counted dead.
     */
    Bounds[] particles;
    byte kind;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    /**
     * Images for drawn shots, grouped in four equal blocks for angles 0, 90, 180 and 270; left
     * null for sparks, sprite-sheet effects and numbers.
     */
    Image[] frames;
    /**
     * Set by update once every particle has been counted dead; draw then stops painting.
     */
    boolean done;
    /**
     * Dead particles counted so far, compared against particles.length to decide when the effect
     * is over.
     */
    int deadCount;
    int hitX;
    int hitY;
    int shotWidth;
    int shotHeight;
    int hitWidth;
    int hitHeight;
    /**
     * Host facing copied at build time; draw maps it to an angle block, and variant 4 forces it to
     * 0.
     */
    byte direction;
    /**
     * Value shown by a KIND_NUMBER effect; draw compares it with game.lastDamage to decide on the
     * burst image.
     */
    int number;
    /**
     * Incremented by every update call; draw resets it for variant 9.
     */
    int tick;

    /**
     * Builds a procedural effect whose particles are laid out by initParticles from the variant.
     * For KIND_MONSTER_SHOT every case picks bank row 0. For KIND_PLAYER_SHOT, variant 2 gives
     * row 1, variant 4 gives row 2, and any other value gives row 1.
     */
    public SpriteEffect(byte kind, Monster owner, int variant, GameScreen g, int x, int y) {
        this.deadCount = 0;
        this.shotX = 0;
        this.shotY = 0;
        this.shotWidth = 0;
        this.shotHeight = 0;
        this.hitX = 0;
        this.hitY = 0;
        this.hitWidth = 0;
        this.hitHeight = 0;
        this.kind = kind;
        this.host = owner;
        this.game = g;
        this.done = false;
        this.variant = variant;
        if (kind == KIND_MONSTER_SHOT) {
            switch (this.variant) {
                case 5:
                    this.frames = imageBank[0];
                    break;
                case 10:
                case 11:
                    this.frames = imageBank[0];
                    break;
                default:
                    this.frames = imageBank[0];
                    break;
            }
        } else if (kind == KIND_PLAYER_SHOT && this.variant != -1) {
            // Variant -1 is left out because sparks are drawn as filled squares and never read
            // frames.
            switch (this.variant) {
                case 2:
                    this.frames = imageBank[this.variant - 1];
                    break;
                case 4:
                    this.frames = imageBank[this.variant - 2];
                    break;
                default:
                    this.frames = imageBank[1];
                    break;
            }
        }
        // initParticles reads host.dirBase, so owner must be non-null here; a variant without a
        // case there leaves particles null.
        this.initParticles(x, y);
    }

    /**
     * Builds a sprite-sheet effect: each particle gets its own SpriteSheet loaded from path and
     * name, starting on clip frame, living life ticks and looping if asked, and kind 4 spawns
     * three scattered copies. owner must be non-null because initFrames copies its facing.
     */
    public SpriteEffect(GameScreen g, byte kind, Monster owner, String path, String name, int frame, int x, int y, int life, boolean loop) {
        this.deadCount = 0;
        this.shotX = 0;
        this.shotY = 0;
        this.shotWidth = 0;
        this.shotHeight = 0;
        this.hitX = 0;
        this.hitY = 0;
        this.hitWidth = 0;
        this.hitHeight = 0;
        this.kind = kind;
        this.game = g;
        this.host = owner;
        this.initFrames(path, name, frame, x, y, life, loop);
    }

    /**
     * Builds a floating damage number, the value that draw prints. There is no
     * host, so update must never reach host-dependent code for this kind.
     */
    public SpriteEffect(GameScreen g, byte kind, int variant, int number, int x, int y) {
        this.deadCount = 0;
        this.shotX = 0;
        this.shotY = 0;
        this.shotWidth = 0;
        this.shotHeight = 0;
        this.hitX = 0;
        this.hitY = 0;
        this.hitWidth = 0;
        this.hitHeight = 0;
        this.kind = kind;
        this.game = g;
        this.number = number;
        this.variant = variant;
        // A single particle starting at (x, y) with depth 0, so it becomes active on the first
        // update; before that, draw skips it because depth is not yet below zero.
        this.particles = new Bounds[1];
        this.particles[0] = new Bounds();
        this.particles[0].top = x;
        this.particles[0].y = y;
        this.particles[0].depth = 0;
        Bounds p = this.particles[0];
        // Sideways drift per tick, -3 to 3, since the remainder of a signed random int keeps its
        // sign.
        p.x = BaseCanvas.random.nextInt() % 4;
        // Rise speed. Under KIND_NUMBER it halves every second tick, so 16 gives 8, 4, 2, 1, and
        // then it is clamped to 1. The number slows down but never stops rising.
        this.particles[0].right = 16;
        // Lives 15 active ticks.
        this.particles[0].width = 15;
    }

    /**
     * Places one falling particle relative to the host, two thirds of a screen width along the
     * host's posX axis. Facing 2 puts it slightly short of that point and facing 4 puts it beyond
     * it. Any other facing leaves the position at the Bounds default.
     */
    public Bounds spawnRandom() {
        Bounds p = new Bounds();
        switch (this.host.dirBase) {
            case 2: {
                int baseX = this.host.posX;
                int span = (BaseCanvas.screenWidth * 2) / 3;
                int wobble = DdzCanvas.randomInRange(10, 40);
                p.top = baseX + span - wobble;
                // Random spread across the other axis. The % 40 term ranges from -39 to 39, so the
                // offset from posY runs from -49 to 29.
                p.y = this.host.posY - 10 + (BaseCanvas.random.nextInt() % 40);
                break;
            }
            case 4: {
                int baseX = this.host.posX;
                int span = (BaseCanvas.screenWidth * 2) / 3;
                int wobble = DdzCanvas.randomInRange(50, 80);
                p.top = baseX + span + wobble;
                p.y = this.host.posY - 10 + (BaseCanvas.random.nextInt() % 40);
                break;
            }
        }
        // Depth 0 lets the particle start on the first update.
        p.right = 2;
        p.height = 0;
        p.depth = 0;
        // Life of 31 to 49 ticks, because the signed remainder spans -9 to 9.
        p.width = 40 + (BaseCanvas.random.nextInt() % 10);
        return p;
    }

    /**
     * Returns a one-tick particle at (x, y), nudged 4 along top for codes 1 and 3 or 4 along y for
     * codes 2 and 4; other codes add no offset.
     */
    public Bounds makeParticle(int v, int x, int y) {
        Bounds p = new Bounds();
        int offX = 0;
        int offY = 0;
        switch (v) {
            case 1:
            case 3:
                offX += 4;
                break;
            case 2:
            case 4:
                offY += 4;
                break;
        }
        p.top = x + offX;
        p.y = y + offY;
        p.width = 1;
        return p;
    }

    /**
     * Builds a moving particle launched from the host's position with a velocity chosen by
     * direction code v. Codes 1 to 4 are axis moves at 2·speed, 5 to 8 diagonals at 7/5·speed per
     * axis, and 9 to 16 slants mixing 4/5 and 9/5·speed, so every code travels about 2·speed per
     * tick. With speed 4, code 1 gives (0, 8), code 6 gives (5, -5) and code 16 gives (3, 7),
     * integer division truncating toward zero. An unknown code leaves the velocity at 0. The
     * particle lives 10 ticks and waits z ticks before starting.
     */
    public Bounds makeShot(int v, int speed, int offX, int offY, int z) {
        int carX = 0;
        int carY = 0;
        Bounds p = new Bounds();
        switch (v) {
            case 1:
                carX = 0;
                carY = speed * 2;
                offY -= 5;
                break;
            case 2:
                carX = -speed * 2;
                carY = 0;
                // Codes 2 and 4 discard the passed offX, so the variant shifts below start from
                // the host's own posX.
                offX = 0;
                // Variants 2 and 20 move the launch point away from the host origin, by amounts
                // that depend on the facing.
                if (this.variant == 20) {
                    offY -= 15;
                    offX -= 15;
                }
                if (this.variant == 2) {
                    offY -= 30;
                    offX -= 15;
                    break;
                }
                break;
            case 3:
                carX = 0;
                carY = -speed * 2;
                if (this.variant == 20) {
                    offY -= 35;
                    break;
                }
                break;
            case 4:
                carX = speed * 2;
                carY = 0;
                offX = 0;
                if (this.variant == 20) {
                    offY -= 15;
                }
                if (this.variant == 2) {
                    offY -= 30;
                    break;
                }
                break;
            case 5:
                carX = (-speed * 7) / 5;
                carY = (-speed * 7) / 5;
                // Codes 5, 8, 9, 11, 13 and 15 mirror the passed offX; initParticles always passes
                // 0, so for its calls the mirroring has no effect.
                offX = -offX;
                break;
            case 6:
                carX = (speed * 7) / 5;
                carY = (-speed * 7) / 5;
                break;
            case 7:
                carX = (-speed * 7) / 5;
                carY = (speed * 7) / 5;
                break;
            case 8:
                carX = (speed * 7) / 5;
                carY = (speed * 7) / 5;
                offX = -offX;
                break;
            case 9:
                carX = (-speed * 4) / 5;
                carY = (speed * 9) / 5;
                offX = -offX;
                break;
            case 10:
                carX = (-speed * 9) / 5;
                carY = (-speed * 4) / 5;
                if (this.variant == 2) {
                    offY -= 35;
                    break;
                }
                break;
            case 11:
                carX = (speed * 4) / 5;
                carY = (-speed * 9) / 5;
                offX = -offX;
                if (this.variant == 2) {
                    offY -= 35;
                    break;
                }
                break;
            case 12:
                carX = (speed * 9) / 5;
                carY = (speed * 4) / 5;
                break;
            case 13:
                carX = (-speed * 9) / 5;
                carY = (speed * 4) / 5;
                offX = -offX;
                break;
            case 14:
                carX = (-speed * 4) / 5;
                carY = (-speed * 9) / 5;
                if (this.variant == 2) {
                    offY -= 35;
                    break;
                }
                break;
            case 15:
                carX = (speed * 9) / 5;
                carY = (-speed * 4) / 5;
                offX = -offX;
                if (this.variant == 2) {
                    offY -= 35;
                    break;
                }
                break;
            case 16:
                carX = (speed * 4) / 5;
                carY = (speed * 9) / 5;
                break;
        }
        // A particle keeps its horizontal position in top and its vertical one in y.
        p.top = this.host.posX + offX;
        p.y = this.host.posY + offY;
        p.x = carX;
        p.bottom = carY;
        p.right = 0;
        // 10-tick life; initParticles raises it to 30 for the variant 11 shards.
        p.width = 10;
        p.depth = z;
        p.height = 0;
        return p;
    }

    /**
     * Fills particles with sprite-sheet copies. The default kind starts with depth 1, so it waits
     * one update before moving and being drawn. Kinds 4 and 6 overwrite depth with i·5, so their
     * first copy starts on the first update and, for kind 4, the other two follow 5 and 10 ticks
     * later.
     */
    private void initFrames(String path, String name, int frame, int x, int y, int life, boolean loop) {
        // Reads the host facing, so host must already be set.
        this.direction = this.host.dirBase;
        switch (this.kind) {
            case 4:
                this.particles = new Bounds[3];
                break;
            default:
                this.particles = new Bounds[1];
                break;
        }
        int i = 0;
        while (i < this.particles.length) {
            this.particles[i] = new Bounds();
            this.particles[i].style = new SpriteSheet(path, name, true);
            this.particles[i].style.clipIndex = (byte) frame;
            this.particles[i].width = life;
            this.particles[i].depth = 1;
            switch (this.kind) {
                case 4:
                    // Kind 4 scatters each copy -31 to 31 along top and 0 to 31 along y around the
                    // given point.
                    this.particles[i].top = x + (BaseCanvas.random.nextInt() % 32);
                    this.particles[i].y = y + Math.abs(BaseCanvas.random.nextInt() % 32);
                    this.particles[i].depth = i * 5;
                    break;
                case 6:
                    this.particles[i].top = x;
                    this.particles[i].y = y;
                    this.particles[i].depth = i * 5;
                    break;
                default:
                    this.particles[i].top = x;
                    this.particles[i].y = y;
                    break;
            }
            this.particles[i].style.looping = loop;
            i++;
        }
    }

    /**
     * Lays out the procedural particles for the variant: 10 sparks, one shot along the facing,
     * five falling particles, a ring of 16 shards, or one straight shot. Any other variant leaves
     * particles null, so update only counts ticks and draw paints nothing.
     */
    private void initParticles(int x, int y) {
        int k;
        int i;
        this.direction = this.host.dirBase;
        switch (this.variant) {
            case -1:
                k = 10;
                this.particles = new Bounds[10];
                for (i = 0; i < k; i++) {
                    this.particles[i] = new Bounds();
                    this.particles[i].top = (BaseCanvas.random.nextInt() % 5) + x;
                    this.particles[i].y = (BaseCanvas.random.nextInt() % 5) + y;
                    // Velocity is stored scaled by 200 and update divides it back, giving whole
                    // steps of -6 to 6 per tick.
                    this.particles[i].x = (BaseCanvas.random.nextInt() % 7) * 200;
                    this.particles[i].bottom = (BaseCanvas.random.nextInt() % 7) * 200;
                    this.particles[i].right = 100;
                    this.particles[i].width = 7;
                    // Side of the red square draw fills for this spark, 0 to 3.
                    this.particles[i].height = Math.abs(BaseCanvas.random.nextInt()) % 4;
                    this.particles[i].depth = 0;
                }
                return;
            case 2:
                this.particles = new Bounds[1];
                // Speed 6 along the host's facing, which is 12 per tick on an axis code.
                this.particles[0] = this.makeShot(this.direction, 6, 0, 0, 0);
                return;
            case 4:
                k = 5;
                this.particles = new Bounds[5];
                for (i = 0; i < k; i++) {
                    this.particles[i] = this.spawnRandom();
                }
                return;
            case 11:
                k = 16;
                this.particles = new Bounds[16];
                for (i = 0; i < k; i++) {
                    // Depth i staggers the shards, so shard i sets off i ticks after the first;
                    // with width 30 each then flies for 30 ticks.
                    this.particles[i] = this.makeShot(this.pattern[i], 4, 0, 0, i);
                    this.particles[i].width = 30;
                }
                return;
            case 20:
                k = 1;
                this.particles = new Bounds[1];
                // k is reused to carry the facing as the direction code; speed 4 gives 8 per tick
                // on an axis.
                k = this.direction;
                this.particles[0] = this.makeShot(k, 4, 0, 0, 0);
                return;
        }
    }

    /* Per-frame tick: advances sprite anims, runs hit-tests, applies damage. */
    public void update() {
        // tick advances even when there are no particles; variant 4 turns into 9 when it reaches
        // 12, and later rhythms test it modulo 3 and 5.
        this.tick++;
        if (this.particles == null) {
            return;
        }
        int count = this.particles.length;
        if (count <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            if (this.particles[i] == null) {
                continue;
            }
            // depth is the start delay: a particle built with depth d becomes active on update d+1
            // and stays below zero after that.
            this.particles[i].depth--;
            if (this.particles[i].depth >= 0) {
                continue;
            }
            // A particle whose life reached 0 is counted on its next active tick; draw already
            // skips it through its own width check.
            if (this.particles[i].width <= 0) {
                this.deadCount++;
                // A dead particle is nulled as it is counted, so it counts once; the last one's
                // resources can then be collected once the owner drops the effect.
                this.particles[i] = null;
                // particles.length still counts the nulled slots, so done is set exactly when
                // every slot has been counted once.
                if (this.deadCount >= this.particles.length) {
                    this.done = true;
                    this.deadCount = 0;
                    System.gc();
                }
                continue;
            }
            /* Sprite-backed particles move, animate and hit-test the player. */
            if (this.particles[i].style != null) {
                this.particles[i].width--;
                this.particles[i].top += this.particles[i].x;
                this.particles[i].y += this.particles[i].bottom;
                this.particles[i].style.update();
                // Once the clip has run past its last frame, the particle skips both the hit test
                // and the kind-specific motion below for this tick.
                if (this.particles[i].style.clipFrame > this.particles[i].style.clipFrameCount) {
                    continue;
                } else {
                    // While the player's animDone flag is set, the whole update ends here and
                    // later particles are not processed this tick.
                    if (GameScreen.player.animDone) {
                        return;
                    }
                    if (this.particles[i].style.currentFrames.hasHitBox) {
                        // The frame box is read as x offset from height, y offset from bottom,
                        // width from right and height from depth; the player and enemy boxes use
                        // the same mapping, and both add the camera offset so they are compared in
                        // the same space.
                        int hx = this.particles[i].style.currentFrames.hitBox.height + this.particles[i].top;
                        this.shotX = hx + GameScreen.cameraX;
                        int hy = this.particles[i].style.currentFrames.hitBox.bottom + this.particles[i].y;
                        this.shotY = hy + GameScreen.cameraY;
                        this.shotWidth = this.particles[i].style.currentFrames.hitBox.right;
                        this.shotHeight = this.particles[i].style.currentFrames.hitBox.depth;
                        this.hitX = GameScreen.player.posX + GameScreen.cameraX + GameScreen.player.sprite.currentFrames.height;
                        this.hitY = GameScreen.player.posY + GameScreen.cameraY + GameScreen.player.sprite.currentFrames.bottom;
                        this.hitWidth = GameScreen.player.sprite.currentFrames.right;
                        this.hitHeight = GameScreen.player.sprite.currentFrames.depth;
                        // Nothing here ends the particle on a hit, so a sprite effect damages the
                        // player on every tick its box overlaps.
                        if (GameScreen.intersects(this.shotX, this.shotY, this.shotWidth, this.shotHeight, this.hitX, this.hitY, this.hitWidth, this.hitHeight)) {
                            GameScreen.downLatched = false;
                            // The guard percentage is 100·D / (D + 5·level + 500), where D is
                            // defence plus twice levelCounts[4]. It approaches but never
                            // reaches 100 for non-negative inputs. For example, D=100 and level 10
                            // give 10000/650 = 15, so 85% of attack lands.
                            int absorb = (GameScreen.player.defence + MainMIDlet.game.levelCounts[4] * 2) * 100;
                            int absorbDen = GameScreen.player.defence + MainMIDlet.game.levelCounts[4] * 2;
                            int absorbDen2 = absorbDen + (5 * GameScreen.player.level) + 500;
                            int guard = absorb / absorbDen2;
                            int part = (this.host.attack * (100 - guard)) / 100;
                            // At least 1 point is always taken; for example, attack 1 against
                            // guard 15 gives 85/100 = 0, which is raised to 1.
                            if (part <= 0) {
                                part = 1;
                            }
                            GameScreen.player.barValue -= part;
                            // Death is reported only in gameState2 5; in any other state the bar
                            // can fall to 0 or below and the code carries on.
                            if (GameScreen.player.barValue <= 0) {
                                if (GameScreen.gameState2 == 5) {
                                    MainMIDlet.game.onUnitKilled(GameScreen.player, this.host);
                                    return;
                                }
                            }
                            if (this.game.optionOne) {
                                if (GameScreen.player != null) {
                                    if (GameScreen.player.sprite != null) {
                                        // The popup is centred on the player's frame horizontally
                                        // and placed 5 above its top plus hitTextOffset.
                                        int sx = GameScreen.player.posX + GameScreen.player.sprite.currentFrames.height + GameScreen.player.sprite.currentFrames.right / 2;
                                        int sy = GameScreen.player.posY + GameScreen.player.sprite.currentFrames.bottom - 5 + GameScreen.player.hitTextOffset;
                                        SpriteEffect dot = new SpriteEffect(this.game, KIND_NUMBER, -2, part, sx, sy);
                                        GameScreen.effects.addElement(dot);
                                    }
                                }
                            }
                            MainMIDlet.game.applyAttackEffects(GameScreen.player, this.host, 50);
                        }
                    }
                }
            }

            // Kind-specific motion runs for every active particle, sprite-backed ones included;
            // kinds without a case here, such as 4 and 6, get no extra motion.
            switch (this.kind) {
                case KIND_MONSTER_SHOT:
                    switch (this.variant) {
                        case -1: {
                            // Velocity is stored times 200, so x = 600 moves the spark 3 per tick.
                            this.particles[i].top += this.particles[i].x / 200;
                            this.particles[i].y += this.particles[i].bottom / 200;
                            // q ends up 1 to 19, so bottom grows by 100/q, between 5 and 100, each
                            // tick: a random pull that speeds the spark along +y.
                            int q = (Math.abs(BaseCanvas.random.nextInt()) + 1) % 20;
                            if (q == 0) {
                                q = 1;
                            }
                            this.particles[i].bottom += this.particles[i].right / q;
                            this.particles[i].width--;
                            break;
                        }
                        case 11: {
                            this.particles[i].top += this.particles[i].x;
                            this.particles[i].y += this.particles[i].bottom;
                            this.particles[i].width--;
                            this.shotX = this.particles[i].top + GameScreen.cameraX;
                            this.shotY = this.particles[i].y + GameScreen.cameraY;
                            this.shotWidth = 20;
                            this.shotHeight = 20;
                            this.hitX = GameScreen.player.posX + GameScreen.cameraX + GameScreen.player.sprite.currentFrames.height;
                            this.hitY = GameScreen.player.posY + GameScreen.cameraY + GameScreen.player.sprite.currentFrames.bottom;
                            this.hitWidth = GameScreen.player.sprite.currentFrames.right;
                            this.hitHeight = GameScreen.player.sprite.currentFrames.depth;
                            // Each overlapping tick costs a fifth of the player's maximum bar
                            // regardless of defence, so barMax 250 gives 50; the shard is not
                            // consumed and can hit again on later ticks.
                            int dmg = (GameScreen.player.barMax * 20) / 100;
                            if (GameScreen.intersects(this.shotX, this.shotY, this.shotWidth, this.shotHeight, this.hitX, this.hitY, this.hitWidth, this.hitHeight)) {
                                GameScreen.player.barValue -= dmg;
                                this.game.updateTick();
                            }
                            int tile = this.game.tileIndex(this.particles[i].top, this.particles[i].y);
                            // A shard ends the moment it enters a blocked tile, and is counted
                            // dead on the next tick.
                            if (!this.game.isTileFree(tile)) {
                                this.particles[i].width = 0;
                            }
                            break;
                        }
                        case 20: {
                            this.particles[i].width--;
                            this.particles[i].top += this.particles[i].x;
                            this.particles[i].y += this.particles[i].bottom;
                            this.shotX = this.particles[i].top + GameScreen.cameraX;
                            this.shotY = this.particles[i].y + GameScreen.cameraY;
                            // The straight shot's box is 16 by 7 at the particle's position.
                            this.shotWidth = 16;
                            this.shotHeight = 7;
                            this.hitX = GameScreen.player.posX + GameScreen.cameraX + GameScreen.player.sprite.currentFrames.height;
                            this.hitY = GameScreen.player.posY + GameScreen.cameraY + GameScreen.player.sprite.currentFrames.bottom;
                            this.hitWidth = GameScreen.player.sprite.currentFrames.right;
                            this.hitHeight = GameScreen.player.sprite.currentFrames.depth;
                            if (GameScreen.player.animDone) {
                                return;
                            }
                            // A straight shot only hits when the player is within half a tile of
                            // the host on the posY axis. Otherwise the rest of this tick is
                            // skipped for this effect.
                            if (Math.abs(GameScreen.player.posY - this.host.posY) > (MainMIDlet.game.tileWidth / 2)) {
                                return;
                            }
                            if (GameScreen.intersects(this.shotX, this.shotY, this.shotWidth, this.shotHeight, this.hitX, this.hitY, this.hitWidth, this.hitHeight)) {
                                // The shot is consumed on hit, so it damages at most once; it is
                                // counted dead on the next tick.
                                this.particles[i].width = 0;
                                // The same guard formula as the sprite-hit path, but only
                                // defence counts toward D here.
                                int num = GameScreen.player.defence * 100;
                                int den = GameScreen.player.defence;
                                int den2 = den + (5 * GameScreen.player.level) + 500;
                                int guard2 = num / den2;
                                int part2 = (this.host.attack * (100 - guard2)) / 100;
                                // At least 1 point is always taken, as in the sprite path.
                                if (part2 <= 0) {
                                    part2 = 1;
                                }
                                GameScreen.player.barValue -= part2;
                                if (this.game.optionOne) {
                                    if (GameScreen.player != null) {
                                        if (GameScreen.player.sprite != null) {
                                            int sx2 = GameScreen.player.posX + GameScreen.player.sprite.currentFrames.height + GameScreen.player.sprite.currentFrames.right / 2;
                                            int sy2 = GameScreen.player.posY + GameScreen.player.sprite.currentFrames.bottom - 5 + GameScreen.player.hitTextOffset;
                                            SpriteEffect dot2 = new SpriteEffect(this.game, KIND_NUMBER, -2, part2, sx2, sy2);
                                            GameScreen.effects.addElement(dot2);
                                        }
                                    }
                                }
                                // Unlike the sprite path, the popup is added before the death
                                // check here.
                                if (GameScreen.player.barValue <= 0) {
                                    if (GameScreen.gameState2 == 5) {
                                        MainMIDlet.game.onUnitKilled(GameScreen.player, this.host);
                                        return;
                                    }
                                }
                                MainMIDlet.game.applyAttackEffects(GameScreen.player, this.host, 50);
                            }
                            break;
                        }
                    }
                    break;
                case KIND_PLAYER_SHOT:
                    switch (this.variant) {
                        case -1:
                            // Same spark motion as the monster-shot sparks: velocity stored times
                            // 200 and a random pull of 5 to 100 added to bottom.
                            this.particles[i].top += this.particles[i].x / 200;
                            this.particles[i].y += this.particles[i].bottom / 200;
                            int q = (Math.abs(BaseCanvas.random.nextInt()) + 1) % 20;
                            if (q == 0) {
                                q = 1;
                            }
                            this.particles[i].bottom += this.particles[i].right / q;
                            this.particles[i].width--;
                            break;
                        case 2:
                        case 4:
                        case 9:
                            this.particles[i].width--;
                            switch (this.variant) {
                                case 4:
                                    // At tick 12, variant 4 becomes the stationary variant 9:
                                    // frames switch to bank row 3 and every live particle gains 15
                                    // ticks of life. The break skips this particle's circling for
                                    // the tick, and since variant is now 9, the remaining
                                    // particles take the 9 branch this same tick.
                                    if (this.tick == 12) {
                                        this.frames = imageBank[3];
                                        this.variant = 9;
                                        for (int j = 0; j < count; j++) {
                                            if (this.particles[j] != null) {
                                                this.particles[j].width += 15;
                                            }
                                        }
                                        break;
                                    }
                                    // Otherwise each tick steps about 20 in a direction that turns
                                    // 15 degrees per tick: tick 1 gives (-5, -19) and tick 6 gives
                                    // (-20, 0), so ticks 1 to 11 curve through a half turn.
                                    this.particles[i].top += -this.sinTable[this.tick % 12] / 50;
                                    this.particles[i].y += -this.cosTable[this.tick % 12] / 50;
                                    break;
                                case 9:
                                    // Variant 9 does not move and uses the 30 by 22 box from index
                                    // 3.
                                    this.shotWidth = shotWidths[3];
                                    this.shotHeight = shotHeights[3];
                                    break;
                                default:
                                    // Variant 2 flies by its velocity with the 33 by 43 box from
                                    // index 1.
                                    this.particles[i].top += this.particles[i].x;
                                    this.particles[i].y += this.particles[i].bottom;
                                    this.shotWidth = shotWidths[1];
                                    this.shotHeight = shotHeights[1];
                                    break;
                            }
                            this.shotX = this.particles[i].top + GameScreen.cameraX;
                            this.shotY = this.particles[i].y + GameScreen.cameraY;
                            int size = GameScreen.sprites.size();
                            // Index 0 of sprites is skipped, and only live, present, on-screen
                            // enemies with a sprite, neither thrown back nor dying, are tested.
                            for (int j = 1; j < size; j++) {
                                Monster enemy = (Monster) GameScreen.sprites.elementAt(j);
                                if (enemy.removed || (enemy.alive == 0) || (enemy.actionState == Monster.ACT_KNOCKBACK) || (enemy.actionState == Monster.ACT_DYING) || !this.game.isOnScreen(enemy)) {
                                    continue;
                                }
                                if (enemy.sprite != null) {
                                    // The enemy's box: its own frame's origin and size.
                                    this.hitX = enemy.posX + enemy.offsetX + GameScreen.cameraX + enemy.sprite.currentFrames.height;
                                    this.hitY = enemy.posY + enemy.offsetY + GameScreen.cameraY + enemy.sprite.currentFrames.bottom;
                                    this.hitWidth = enemy.sprite.currentFrames.right;
                                    this.hitHeight = enemy.sprite.currentFrames.depth;
                                } else {
                                    continue;
                                }
                                if (GameScreen.intersects(this.shotX, this.shotY, this.shotWidth, this.shotHeight, this.hitX, this.hitY, this.hitWidth, this.hitHeight)) {
                                    if (enemy.attack > 0) {
                                        enemy.resetIdle();
                                    }
                                    // stateB 7 and 8 mean the enemy takes no damage from this
                                    // shot, though the hit still ends the scan.
                                    switch (enemy.stateB) {
                                        case 7:
                                        case 8:
                                            break;
                                        default:
                                            // hit is 1 to 100, because the signed remainder spans
                                            // -99 to 99 before abs.
                                            int hit = Math.abs(BaseCanvas.random.nextInt() % 100) + 1;
                                            // accuracy acts as a hit chance in percent, against
                                            // a roll of 1..100.
                                            if (hit <= GameScreen.player.accuracy) {
                                                int crit = DdzCanvas.randomInRange(0, 100);
                                                int dmg = this.game.calcDamage(GameScreen.player, enemy, crit);
                                                // Variant 9 subtracts damage only on ticks divisible
                                                // by 3, one overlapping tick in three, while the
                                                // roll, effects and popup check still run every
                                                // tick.
                                                if (this.variant == 9) {
                                                    if (this.tick % 3 == 0) {
                                                        enemy.barValue -= dmg;
                                                    }
                                                } else {
                                                    enemy.barValue -= dmg;
                                                }
                                                if (enemy.barValue <= 0) {
                                                    // A kill ends the whole update, so the remaining
                                                    // particles wait until the next tick.
                                                    this.game.onUnitKilled(enemy, GameScreen.player);
                                                    return;
                                                }
                                                MainMIDlet.game.applyAttackEffects(enemy, GameScreen.player, 24);
                                                // Popups appear only on ticks divisible by 5, so a
                                                // shot overlapping for ten ticks in a row shows at
                                                // most two.
                                                if (this.game.optionOne && (this.tick % 5 == 0) && (enemy != null) && (enemy.sprite != null)) {
                                                    int lx = enemy.posX + enemy.sprite.currentFrames.height + enemy.sprite.currentFrames.right / 2;
                                                    int ly = enemy.posY + enemy.sprite.currentFrames.bottom - 5 + enemy.hitTextOffset;
                                                    SpriteEffect dot3 = new SpriteEffect(this.game, KIND_NUMBER, -2, dmg, lx, ly);
                                                    GameScreen.effects.addElement(dot3);
                                                }
                                            }
                                            break;
                                    }
                                    // The first enemy whose box overlaps ends the scan, so one
                                    // particle damages at most one enemy per tick; the shot is not
                                    // consumed and can hit again on the next tick.
                                    break;
                                }
                            }
                            break;
                    }
                    break;
                case KIND_NUMBER:
                // Kind 7 shares the rising-number motion.
                case 7:
                    if (this.tick % 2 == 0) {
                        this.particles[i].right /= 2;
                    }
                    // Once halving reaches 0, drift snaps to 1 or -1 keeping its sign (0 becomes
                    // -1), and the rise is held at 1.
                    if (this.particles[i].right <= 0) {
                        if (this.particles[i].x > 0) {
                            this.particles[i].x = 1;
                        } else {
                            this.particles[i].x = -1;
                        }
                        this.particles[i].right = 1;
                    }
                    this.particles[i].top += this.particles[i].x;
                    this.particles[i].y -= this.particles[i].right;
                    this.particles[i].width--;
                    break;
            }
        }
    }

    /* Draws every live particle, offset by the given camera position. */
    public void draw(Graphics g, int cx, int cy) {
        // A finished effect paints nothing even if slots remain.
        if (this.particles == null || this.done) {
            return;
        }
        // Any exception ends this effect's drawing for the frame and is dropped, so it never
        // reaches the caller.
        try {
            int count = this.particles.length;
            for (int i = 0; i < count; i++) {
                // Only started, living particles are drawn: one still waiting (depth 0 or more) or
                // out of life is skipped.
                if (this.particles[i] == null || this.particles[i].depth >= 0 || this.particles[i].width <= 0) {
                    continue;
                }
                if (this.particles[i].style != null) {
                    this.particles[i].style.paint(g, this.particles[i].top + cx, this.particles[i].y + cy);
                } else if (this.kind == KIND_NUMBER) {
                    // The burst image shows only behind the number equal to game.lastDamage, and
                    // never when that is 0; below 100, bangImages[0] is pulled left by a third of
                    // its width, otherwise bangImages[1] by a fifth, and both sit 7 above the
                    // digits.
                    if (this.game.lastDamage != 0 && this.game.lastDamage == this.number) {
                        if (this.game.lastDamage < 100) {
                            Image img0 = GameScreen.bangImages[0];
                            int px = this.particles[i].top - (GameScreen.bangImages[0].getWidth() / 3) + cx;
                            int py = (this.particles[i].y + cy) - 7;
                            this.game.drawImageAt(g, img0, px, py);
                        } else {
                            Image img1 = GameScreen.bangImages[1];
                            int px = this.particles[i].top - (GameScreen.bangImages[1].getWidth() / 5) + cx;
                            int py = (this.particles[i].y + cy) - 7;
                            this.game.drawImageAt(g, img1, px, py);
                        }
                    }
                    int num = this.number;
                    int px = this.particles[i].top + cx;
                    int py = this.particles[i].y + cy;
                    this.game.drawNumber(g, num, px, py, GameScreen.digitImages);
                } else if (this.variant == -1) {
                    // 16711680 is 0xFF0000, so sparks are red squares whose side is the particle's
                    // height.
                    g.setColor(16711680);
                    g.fillRect(this.particles[i].top + cx, this.particles[i].y + cy, this.particles[i].height, this.particles[i].height);
                } else if (this.variant >= 1) {
                    // Variant 4 forces direction 0, which matches no case below, so its angle
                    // stays 0; the change persists after it becomes 9.
                    if (this.variant == 4) {
                        this.direction = 0;
                    }

                    int ang = 0;
                    int ii = 0;
                    // The angle comes from the effect's direction, not a particle's own travel
                    // code, so all 16 shards of variant 11 share one image; variant 2 uses 180 for
                    // code 2 and 0 for code 4 in place of 90 and 270.
                    switch (this.direction) {
                        case 1:
                            ang = 180;
                            break;
                        case 2:
                            ang = 90;
                            if (this.variant == 2) {
                                ang = 180;
                            }
                            break;
                        case 3:
                            ang = 0;
                            break;
                        case 4:
                            ang = 270;
                            if (this.variant == 2) {
                                ang = 0;
                            }
                            break;
                        case 5:
                            ang = 90;
                            break;
                        case 6:
                            ang = 0;
                            break;
                        case 7:
                            ang = 180;
                            break;
                        case 8:
                            ang = 270;
                            break;
                        case 9:
                            ang = 180;
                            break;
                        case 10:
                            ang = 90;
                            break;
                        case 11:
                            ang = 0;
                            break;
                        case 12:
                            ang = 270;
                            break;
                        case 13:
                            ang = 180;
                            break;
                        case 14:
                            ang = 90;
                            break;
                        case 15:
                            ang = 0;
                            break;
                        case 16:
                            ang = 270;
                            break;
                    }

                    switch (this.variant) {
                        case 2:
                        case 20:
                            ii = 0;
                            break;
                        case 4:
                            // Variant 4 picks frames 0 to 5 from cosTable at the current tick,
                            // matching only the odd ticks whose value is ±965, ±707 or ±258; even
                            // ticks leave ii at 0. Tick 3 reads 707, so frame 4.
                            if (this.cosTable[this.tick % 12] == 965) {
                                ii = 5;
                            } else if (this.cosTable[this.tick % 12] == 707) {
                                ii = 4;
                            } else if (this.cosTable[this.tick % 12] == 258) {
                                ii = 3;
                            } else if (this.cosTable[this.tick % 12] == -258) {
                                ii = 2;
                            } else if (this.cosTable[this.tick % 12] == -707) {
                                ii = 1;
                            } else if (this.cosTable[this.tick % 12] == -965) {
                                ii = 0;
                            }
                            break;
                        case 9:
                            // Variant 9 rewinds the shared tick once it reaches frames.length and
                            // cycles frames 0 to 3, which also shifts update's modulo 3 and 5
                            // rhythms.
                            if (this.tick >= this.frames.length) {
                                this.tick = 0;
                            }
                            ii = this.tick % 4;
                            break;
                        default:
                            ii = 0;
                            break;
                    }

                    // Each angle block holds frames.length/4 images; with 8 frames, angle 180 adds
                    // 4, so variant 9 at tick 2 draws frames[6].
                    switch (ang) {
                        case 90:
                            ii += this.frames.length / 4;
                            break;
                        case 180:
                            ii += (this.frames.length / 4) * 2;
                            break;
                        case 270:
                            ii += (this.frames.length / 4) * 3;
                            break;
                    }

                    // The chosen image goes at the particle's position shifted by the camera
                    // offset cx, cy.
                    this.game.drawImageAt(g, this.frames[ii], this.particles[i].top + cx, this.particles[i].y + cy);
                }
            }
        } catch (Exception err) {
        }
    }
}
