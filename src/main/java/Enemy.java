/**
 * Configures and runs one enemy or boss. load takes a type id from 200 to 228 and picks a kind, an
 * animation file and a stateIds table, then copies the caller's stats; unload frees that
 * animation. Each tick update adds movement to velX/velY, switches state per kind when
 * cursor.state[4] is 1, then refreshes groupBounds, hitboxes and facing, and Actor.move applies
 * the velocity. checkCollision returns a per-kind contact code and also changes phase, speed,
 * timers and the escape and spawn counters, which update reads back. load must succeed first,
 * since the other methods all use animData, stats and cursor.
 */
public final class Enemy extends Actor {
    /**
     * Set to 0 by several state changes, or to randomInt(15, 30) for kind 7.
     */
    public int attackTimer;
    /**
     * Per-kind mode shared by update and checkCollision. Phase 3 makes kind 4 reappear 80 px from
     * the player and return code 3. Phase -1 is set when escapes run out or kind 7 leaves states
     * 2, 20 or 10. checkCollision returns 4 for kind 5 in phase 4, and returns the phase itself
     * for kind 7 in phases 2 and 7.
     */
    public int phase;
    // hits taken since the last escape; processPlayerAttacks counts them
    public int hitsTaken;
    /**
     * Hit count that starts an escape in checkCollision; 0 until the first shared-path call
     * computes it from stats[2].
     */
    public int hitLimit;
    /**
     * Drawn from randomInt(5, 8) when hitsTaken reaches hitLimit; while it is above 0 it forces
     * phase 3.
     */
    public int escapesLeft;
    public int maxHp;
    /**
     * Kind 6 only. spawnCounter counts checkCollision calls made while neither ice flag is set.
     * Reaching spawnThreshold yields code 2 and a new threshold.
     */
    public int spawnThreshold;
    public int spawnCounter;
    public int bounceCount;
    // the point a wandering enemy walks to
    public int targetX;
    public int targetY;
    // the third enemy of the special boss set stands on the other side of the boss
    public boolean variant;
    /**
     * placeBeside toggles it between 0 and 1 to alternate left and right placement.
     */
    public int flipCount = 0;

    /**
     * An unknown type id leaves animData as it was (null on a new Enemy), so a later animData call
     * throws. The catch only prints the exception, and active, which is set near the end, keeps
     * its old value.
     */
    public final void load(int enemyTypeId, int startState, int[] initValues) {
        try {
            switch (enemyTypeId) {
                // Ids 200 to 223 all give kind 3 and differ only in file and stateIds. A state
                // missing from a table, such as 9 in {0, 1, 2, 3, 4}, makes findStateIndex return
                // -1.
                case 200: // 0xc8
                    this.kind = 3;
                    this.fileName = "enemy3.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 9, 4 };
                    break;

                case 201: // 0xc9
                    this.kind = 3;
                    this.fileName = "enemy10.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 9, 4 };
                    break;

                case 202: // 0xca
                    this.kind = 3;
                    this.fileName = "enemy4.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 4 };
                    break;

                case 203: // 0xcb
                    this.kind = 3;
                    this.fileName = "enemy7.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 9, 4 };
                    break;

                case 204: // 0xcc
                    this.kind = 3;
                    this.fileName = "enemy9.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 4 };
                    break;

                case 205: // 0xcd
                    this.kind = 3;
                    this.fileName = "enemy7.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 9, 4 };
                    break;

                case 206: // 0xce
                    this.kind = 3;
                    this.fileName = "enemy6.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 4 };
                    break;

                case 207: // 0xcf
                    this.kind = 3;
                    this.fileName = "enemy1.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 9, 4 };
                    break;

                case 208: // 0xd0
                    this.kind = 3;
                    this.fileName = "enemy4.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 4 };
                    break;

                case 209: // 0xd1
                    this.kind = 3;
                    this.fileName = "enemy5.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 9, 4 };
                    break;

                case 210: // 0xd2
                    this.kind = 3;
                    this.fileName = "enemy9.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 4 };
                    break;

                case 211: // 0xd3
                    this.kind = 3;
                    this.fileName = "enemy1.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 9, 4 };
                    break;

                case 212: // 0xd4
                    this.kind = 3;
                    this.fileName = "enemy2.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 9, 4 };
                    break;

                case 213: // 0xd5
                    this.kind = 3;
                    this.fileName = "enemy1.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 9, 4 };
                    break;

                case 214: // 0xd6
                    this.kind = 3;
                    this.fileName = "enemy8.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 9, 4 };
                    break;

                case 215: // 0xd7
                    this.kind = 3;
                    this.fileName = "enemy2.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 9, 4 };
                    break;

                case 216: // 0xd8
                    this.kind = 3;
                    this.fileName = "enemy1.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 9, 4 };
                    break;

                case 217: // 0xd9
                    this.kind = 3;
                    this.fileName = "enemy5.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 9, 4 };
                    break;

                case 218: // 0xda
                    this.kind = 3;
                    this.fileName = "enemy4.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 4 };
                    break;

                case 219: // 0xdb
                    this.kind = 3;
                    this.fileName = "enemy8.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 9, 4 };
                    break;

                case 220: // 0xdc
                    this.kind = 3;
                    this.fileName = "enemy1.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 9, 4 };
                    break;

                case 221: // 0xdd
                    this.kind = 3;
                    this.fileName = "enemy9.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 3, 4 };
                    break;

                case 222: // 0xde
                    this.kind = 3;
                    this.fileName = "enemy6.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 4 };
                    break;

                case 223: // 0xdf
                    this.kind = 3;
                    this.fileName = "enemy6.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 4 };
                    break;

                // Ids 224 to 228 give kinds 4 to 8, one boss file each. Their tables include their
                // own states, such as 11 for kind 4 and 17 and 18 for kind 5.
                case 224: // 0xe0
                    this.kind = 4;
                    this.fileName = "boss1.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 10, 11, 12, 13, 3, 9, 4 };
                    break;

                case 225: // 0xe1
                    this.kind = 5;
                    this.fileName = "boss2.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 0, 1, 2, 4, 17, 18 };
                    break;

                case 226: // 0xe2
                    this.kind = 6;
                    this.fileName = "boss3.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 1, 19, 2, 3, 23, 4 };
                    break;

                case 227: // 0xe3
                    this.kind = 7;
                    this.fileName = "boss4.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 20, 1, 2, 10, 4 };
                    break;

                case 228: // 0xe4
                    this.kind = 8;
                    this.fileName = "boss5.dat";
                    this.animData = ResourceCache.loadAnimation("/a/" + this.fileName);
                    this.stateIds = new int[] { 1, 2, 10, 4 };
                    break;

                default:
                    break;
            }

            // A copy, so later hp changes such as the +5000 in update stay out of initValues.
            this.stats = new int[initValues.length];
            System.arraycopy(initValues, 0, this.stats, 0, this.stats.length);
            // maxHp keeps the starting stats[2] and is the divisor in both threshold formulas in
            // checkCollision, so it must not be 0.
            this.maxHp = this.stats[2];
            this.cursor = new AnimationCursor();
            this.state = startState;
            // startState goes in directly as the animation index, while update later passes
            // findStateIndex(). For a table such as {0, 1, 2, 3, 9, 4} the two agree only for
            // states 0 to 3.
            this.cursor.setAnimation(this.state, this.animData);
            this.groupBounds = this.animData.getGroupBounds(this.animData.getFrameGroup(this.state, this.cursor.state[2]));
            this.slideStepX = 2;
            this.slideStepY = 2;
            // Base speed; kind 3 checkCollision drops it to stats[6] - 2 outside its circle and
            // restores it inside.
            this.speed = this.stats[6];
            this.typeId = enemyTypeId;
            this.active = true;
            this.hitRadius = 20;
            // -1 means no drop, so a finished state-4 animation deactivates the enemy instead of
            // showing an icon.
            this.dropIconIndex = -1;
            // hitLimit 0 lets the first shared-path checkCollision compute the limit without
            // starting an escape.
            this.hitsTaken = 0;
            this.hitLimit = 0;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void unload() {
        // Uses the same key that load built, so fileName must still name the loaded file.
        ResourceCache.removeAnimation("/a/" + this.fileName);
        this.animData.releaseImages();
    }

    /**
     * Per-tick step. playerX and playerY are the player's position (compared with posX
     * and passed to placeBeside). Adds this tick's velocity, runs the state change
     * for the kind, then refreshes bounds and hitboxes.
     */
    public final void update(int playerX, int playerY, int[] playerBounds) {
        // The animation is re-selected from state every tick, so a state set elsewhere, such as 11
        // from move, takes effect here.
        this.cursor.setAnimation(this.findStateIndex(), this.animData);

        // States 1 and 19 move in all four directions, state 9 only sideways. With speed 3 and
        // moveDir 2, velX drops by 3 this tick, and the sum waits in velX/velY for move.
        if (this.state != 1 && this.state != 19) {
            if (this.state == 9) {
                switch (this.moveDir) {
                    case 2: this.velX -= this.speed; break;
                    case 3: this.velX += this.speed; break;
                }
            }
        } else {
            switch (this.moveDir) {
                case 0: this.velY -= this.speed; break;
                case 1: this.velY += this.speed; break;
                case 2: this.velX -= this.speed; break;
                case 3: this.velX += this.speed; break;
            }
        }

        // Because 19 is not 1, this test is true for every state except 1, and transitions run
        // only when cursor.state[4] is 1.
        if ((this.state != 1 || this.state == 19)
                && this.cursor.state[4] == 1) {
            if (this.state == 4) {
                // Freezes the bounds on the last point of the state-4 animation. dropShown
                // stops the refresh below and makes draw show the dropIconIndex icon instead.
                if (this.dropIconIndex >= 0) {
                    this.groupBounds = this.animData.getGroupBounds(this.animData.getFrameGroup(this.findStateIndex(),
                            this.animData.frameCounts[this.findStateIndex()] - 1));
                    this.dropShown = true;
                } else {
                    if (this.kind == 5) {
                        this.state = 1;
                    }

                    this.active = false;
                }
            } else if (this.kind == 4) {
                // move enters state 11 when a kind-4 enemy in state 1 or 19 stops; here the enemy
                // jumps beside the player and turns toward them.
                if (this.state == 11){
                    this.placeBeside(playerX,playerY,playerBounds);
                    // Giving moveDir the same code makes a later state-1 or 19 move head toward
                    // the player's side.
                    this.moveDir = this.facingDir = this.facingFrom(playerX);
                    this.attackTimer = 0;
                    
                    // Phase 3 leads to state 10, whose end decrements escapesLeft below; any other
                    // phase returns to state 0.
                    if (this.phase == 3) {
                        this.state = 10;
                        this.cursor.setAnimation(this.findStateIndex(), this.animData);
                    } else {
                        this.state = 0;
                        this.cursor.setAnimation(this.findStateIndex(), this.animData);
                    }
                } else {
                    if (this.state == 10) {
                        // escapesLeft counts finished state-10 animations. phase is cleared only
                        // when the count reaches exactly 0.
                        this.escapesLeft--;
                        if (this.escapesLeft == 0) {
                            this.phase = -1;
                        }
                    }

                    this.state = 0;
                    this.cursor.setAnimation(this.findStateIndex(), this.animData);
                }
            } else if (this.kind == 5) {
                if (this.state == 18) {
                    this.state = 1;
                    this.cursor.setAnimation(this.findStateIndex(), this.animData);
                } else if (this.state == 17) {
                    this.state = 2;
                    this.cursor.setAnimation(this.findStateIndex(), this.animData);
                } else {
                    this.state = 0;
                    this.cursor.setAnimation(this.findStateIndex(), this.animData);
                }
            } else if (this.kind == 6) {
                if (this.state == 2) {
                    this.state = 1;
                    this.cursor.setAnimation(this.findStateIndex(), this.animData);
                    this.attackTimer = 0;
                    this.phase = 1;
                } else if (this.state == 3 || this.state == 23) {
                    this.state = 19;
                    this.cursor.setAnimation(this.findStateIndex(), this.animData);
                }
            } else if (this.kind == 7) {
                if (this.state == 2 || this.state == 20) {
                    this.phase = -1;
                    this.attackTimer = GameCanvas.randomInt(15, 30);
                    this.state = 1;
                    this.cursor.setAnimation(this.findStateIndex(), this.animData);
                } else if (this.state == 10) {
                    this.phase = -1;
                    this.attackTimer = GameCanvas.randomInt(15, 30);
                    // State 10 also shows "+5000" using the kind-5 digit strip and adds 5000 to
                    // this enemy's stats[2]. maxHp is unchanged.
                    this.damageKind = 5;
                    this.damageTimer = 10;
                    this.damageOffset = 17;
                    this.damageRise = 0;
                    this.damageText = "+5000";
                    this.stats[2] += 5000;
                    this.state = 1;
                    this.cursor.setAnimation(this.findStateIndex(), this.animData);
                }
            } else if (this.kind == 8) {
                if (this.state == 10) {
                    this.attackTimer = 0;
                    this.phase = 1;
                }

                this.state = 1;
                this.cursor.setAnimation(this.findStateIndex(), this.animData);
            } else if (this.state == 2) {
                this.attackTimer = 0;
                this.phase = 1;
            } else {
                this.state = 0;
                this.cursor.setAnimation(this.findStateIndex(), this.animData);
            }
        }

        // Once dropShown is set, groupBounds stays on the state-4 end point.
        if (!this.dropShown) {
            this.groupBounds = this.animData.getGroupBounds(this.animData.getFrameGroup(this.findStateIndex(), this.cursor.state[2]));
        }

        // Kind 6 never rebuilds hitboxes here, so it keeps whatever array it had.
        if (this.kind != 6) {
            this.hitboxes = this.buildHitboxes(this.animData, this.cursor, this.findStateIndex());
        }

        // Kinds 6, 7 and 8 keep their flipped value. The rest take it from facingDir and mirror
        // the boxes that were just rebuilt, so mirroring never stacks across ticks.
        if (this.kind != 6 && this.kind != 7 && this.kind != 8) {
            this.flipped = this.updateFlipped();
            this.flipHitboxes();
        }

    }

    /**
     * Tests a box against this enemy. The box is given as x and y offsets plus width and height,
     * relative to (playerX, playerY). Returns -1 in states 3, 4, 9 and 23 and for unknown
     * kinds; otherwise it returns a code from 0 to 7, chosen per kind.
     */
    public final int checkCollision(int playerX, int playerY, int playerRadius, int[] box) {
        if (this.state != 3 && this.state != 4 && this.state != 9 && this.state != 23) {
            switch (this.kind) {
                // Kind 3 in state 0 tests the box against the rectangle at stats[8..11] and its
                // mirror about posX. With stats[8] = 10 and stats[10] = 30, these span posX + 10
                // to posX + 40 and posX - 40 to posX - 10, and a hit on either returns 2.
                case 3:
                    if (this.state == 0) {
                        if (GameCanvas.isOverlapping(playerX + box[0], playerY + box[1], box[2], box[3], this.posX + this.stats[8], this.posY + this.stats[9], this.stats[10], this.stats[11])) {
                            return 2;
                        }

                        if (GameCanvas.isOverlapping(playerX + box[0], playerY + box[1], box[2], box[3], this.posX + (-this.stats[8] - this.stats[10]), this.posY + this.stats[9], this.stats[10], this.stats[11])) {
                            return 2;
                        }
                    }

                    // Inside the stats[7] circle and outside phase 2, the enemy gets full speed
                    // and returns 1; phase 0 in state 0 or 1 also clears attackTimer.
                    if (GameCanvas.isInCircle(playerX, playerY, playerRadius, this.posX, this.posY, this.stats[7]) && this.phase != 2) {
                        this.speed = this.stats[6];
                        if (this.phase == 0 && (this.state == 0 || this.state == 1)) {
                            this.attackTimer = 0;
                        }

                        return 1;
                    }

                    // Outside the circle speed drops by 2, so stats[6] = 5 gives 3, and the code
                    // is 0. Phase 2 skips both checks and falls to the shared escape logic.
                    if (this.phase != 2) {
                        this.speed = this.stats[6] - 2;
                        return 0;
                    }
                    break;
                case 4:
                    // Kind 4 has no test of its own and uses the shared path below.
                    break;
                case 5:
                    // Phase 4 answers 4 before any box test. Otherwise only state 1 checks
                    // contact, and every miss returns 1.
                    if (this.phase == 4) {
                        return 4;
                    }

                    if (this.state == 1) {
                        if (GameCanvas.isOverlapping(playerX + box[0], playerY + box[1], box[2], box[3], this.posX + this.stats[8], this.posY + this.stats[9], this.stats[10], this.stats[11])) {
                            return 2;
                        }

                        if (GameCanvas.isOverlapping(playerX + box[0], playerY + box[1], box[2], box[3], this.posX + (-this.stats[8] - this.stats[10]), this.posY + this.stats[9], this.stats[10], this.stats[11])) {
                            return 2;
                        }
                    }

                    return 1;
                case 6:
                    int previousThreshold;
                    // spawnThreshold starts at 0, so the first call sets it from stats[2] and goes
                    // on. Later, once the counter reaches it, the counter and timer reset and 2 is
                    // returned.
                    if (this.spawnCounter >= this.spawnThreshold) {
                        previousThreshold = this.spawnThreshold;
                        // Integer math. When stats[2] equals maxHp: 800/100 = 8, plus 3 is 11,
                        // times 12 gives 132 calls. At half of maxHp: 4 + 3 = 7, times 12 gives
                        // 84. stats[2] * 800 overflows int above about 2.68 million.
                        this.spawnThreshold = (this.stats[2] * 100 * 8 / this.maxHp / 100 + 3) * 12;
                        if (previousThreshold != 0) {
                            this.spawnCounter = 0;
                            this.attackTimer = 0;
                            return 2;
                        }
                    }

                    // Phase 2 returns 2 on every call.
                    if (this.phase == 2) {
                        this.attackTimer = 0;
                        return 2;
                    }

                    // The counter pauses while either ice flag is set, which puts off the next
                    // code 2.
                    if (!GameCanvas.iceTrailActive && !GameCanvas.fullIceActive) {
                        ++this.spawnCounter;
                    }

                    return 1;
                case 7:
                    // Kind 7 has no box test: it passes phase 2 or 7 through as the code and
                    // returns 1 for any other phase.
                    if (this.phase != 2 && this.phase != 7) {
                        return 1;
                    }

                    return this.phase;
                case 8:
                    // Kind 8 returns 2 on contact with either rectangle whatever its phase, then 7
                    // in phase 7 and 1 otherwise.
                    if (GameCanvas.isOverlapping(playerX + box[0], playerY + box[1], box[2], box[3], this.posX + this.stats[8], this.posY + this.stats[9], this.stats[10], this.stats[11])) {
                        return 2;
                    }

                    if (GameCanvas.isOverlapping(playerX + box[0], playerY + box[1], box[2], box[3], this.posX + (-this.stats[8] - this.stats[10]), this.posY + this.stats[9], this.stats[10], this.stats[11])) {
                        return 2;
                    }

                    if (this.phase != 7) {
                        return 1;
                    }

                    return 7;
                default:
                    return -1;
            }

            // kind 4, and kind 3 while its phase is 2, continue here
            if (this.escapesLeft > 0) {
                // Any remaining escapesLeft forces phase 3, which skips the box test and returns 3.
                this.phase = 3;
            }

            // Box contact counts only outside phase 3 and while hitsTaken is below
            // hitLimit.
            if (this.phase != 3 && this.hitsTaken < this.hitLimit) {
                if (GameCanvas.isOverlapping(playerX + box[0], playerY + box[1], box[2], box[3], this.posX + this.stats[8], this.posY + this.stats[9], this.stats[10], this.stats[11])) {
                    return 2;
                }

                if (GameCanvas.isOverlapping(playerX + box[0], playerY + box[1], box[2], box[3], this.posX + (-this.stats[8] - this.stats[10]), this.posY + this.stats[9], this.stats[10], this.stats[11])) {
                    return 2;
                }
            }

            // When the cooldown runs out with a nonzero old max, a new escapesLeft is drawn from
            // randomInt(5, 8), the timer resets and 3 is returned. With a zero max, as on the
            // first call after load, only the new max is set.
            if (this.hitsTaken >= this.hitLimit) {
                // Worked cycle at full hp: the first call sets hitLimit to 13. After 13 hits, the
                // next call draws escapesLeft, recomputes the limit from current hp, clears
                // hitsTaken and returns 3. Later calls return 3 through phase 3.
                int previousMax = this.hitLimit;
                if (this.hitLimit != 0) {
                    this.escapesLeft = GameCanvas.randomInt(5, 8);
                }

                // When stats[2] equals maxHp: 1000/100 = 10, plus 3 gives 13. At half of maxHp: 5
                // + 3 = 8. A maxHp of 0 throws ArithmeticException.
                this.hitLimit = this.stats[2] * 100 * 10 / this.maxHp / 100 + 3;
                if (previousMax != 0) {
                    this.hitsTaken = 0;
                    return 3;
                }
            }

            // Phase stays 3 across calls, so code 3 repeats until update changes phase.
            if (this.phase == 3) {
                return 3;
            }

            // Reached by kind 4, and by kind 3 in phase 2, when no contact or escape applies.
            return 1;
        }

        return -1;
    }

    /**
     * Places the enemy at y = playerY and half the player's width (playerBounds[2]/2) plus a gap beside x =
     * playerX. The gap is 80 px in phase 3 and 20 otherwise. Example: x = 500, playerBounds[2] = 240,
     * gap 20 and groupBounds[2] = 40 give 340 on the left or 660 on the right.
     */
    private void placeBeside(int playerX, int playerY, int[] playerBounds) {
        this.posY = playerY;
        int offset;
        if (this.phase == 3) {
            offset = 80;
        } else {
            offset = 20;
        }

        // The edge tests use the full groupBounds[2] as a margin, while the placement uses half of
        // it. Near the right map edge (GameCanvas.map.pixelWidth) the enemy goes left, and near x
        // = 0 it goes right.
        if (playerX + playerBounds[2] / 2 + offset > GameCanvas.map.pixelWidth - this.groupBounds[2]) {
            this.posX = playerX - playerBounds[2] / 2 - offset - this.groupBounds[2] / 2;
        } else if (playerX - playerBounds[2] / 2 - offset < this.groupBounds[2]) {
            this.posX = playerX + playerBounds[2] / 2 + offset + this.groupBounds[2] / 2;
        } else if (this.flipCount == 0) {
            this.posX = playerX - playerBounds[2] / 2 - offset - this.groupBounds[2] / 2;
            ++this.flipCount;
        } else {
            this.flipCount = 0;
            this.posX = playerX + playerBounds[2] / 2 + offset + this.groupBounds[2] / 2;
        }

    }

    /**
     * Returns 2 when the enemy is right of the player and 3 otherwise, equal x included;
     * updateFlipped turns these into unflipped and flipped.
     */
    private int facingFrom(int playerX) {
        return this.posX > playerX ? 2 : 3;
    }
}
