/*
 * Holds the position, velocity, animation and floating-number state that game objects share, and
 * paints them. Each draw call shows either a bouncing drop icon or the main animation. It then
 * adds the optional emote, overlay and effect layers and last the damage text, all placed at
 * posX/posY minus GameCanvas.originX/originY. move applies and clears the velocity that a
 * subclass's update sums. findStateIndex turns state into the stateIds index that the animation
 * and hitbox calls take. buildHitboxes and flipHitboxes are meant to run in that order on each
 * fresh set of boxes.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
    public int posX;
    public int posY;
    /**
     * Enemy.update reads 0 as subtracting speed from velY, 1 as adding to velY, 2 as subtracting
     * from velX and 3 as adding to velX.
     */
    public int moveDir;
    /**
     * updateFlipped maps 3 to flipped and 2 to unflipped; any other value keeps the last flipped
     * value.
     */
    public int facingDir;
    public int speed;
    public int state;
    /**
     * Summed over a tick with +=, then applied and zeroed by move; without a move call the sums
     * keep growing.
     */
    public int velX;
    public int velY;
    public int slideStepX;
    public int slideStepY;
    public boolean flipped;
    public AnimationData animData;
    public AnimationCursor cursor;
    public String fileName;
    public int[] groupBounds;
    /**
     * Rows come from AnimationData.getBox; flipHitboxes treats element 0 as the x offset and
     * element 2 as the width.
     */
    public int[][] hitboxes;
    /**
     * Index i holds the state whose animation sits at index i; findStateIndex searches it.
     */
    public int[] stateIds;
    public int[] stats;
    public int typeId;
    public byte kind;
    public boolean showEmote;
    public int hitRadius;
    public boolean active;
    public boolean moveBlocked;
    public AnimationData overlayData;
    public AnimationCursor overlayCursor;
    public String overlayName;
    public AnimationData effectData;
    public AnimationCursor effectCursor;
    public String effectName;
    public int damageKind;
    public int damageTimer;
    public int damageOffset;
    public int damageRise;
    public String damageText;
    public int dropItemId;
    public int dropIconIndex;
    public boolean dropShown;
    public int dropBounceStep;
    /**
     * Pixel lift per dropBounceStep for the target icon. It rises to 24, then makes smaller bounces,
     * ending at 0 on the last index, where dropBounceStep stops.
     */
    public int[] dropBounceOffsets = new int[]{0, 12, 24, 24, 24, 12, 0, 9, 18, 9, 0, 6, 12, 6,
                                         0, 3, 6, 3, 0};
    /**
     * Freezes the main cursor, the drop bounce and the damage countdown; the emote, overlay and
     * effect cursors still advance while it is set.
     */
    public boolean paused;

    public final void draw(Graphics g) {
        if (this.active) {
            // While a drop is shown the main animation is skipped, so the icon replaces the body.
            if (this.dropShown && this.dropIconIndex >= 0) {
                // Icons are 16 px cells in one row. With a 128 px wide image, dropIconIndex 10 wraps
                // to column 2, at x = 32. The -8 offsets center the icon, and anchor 20 is
                // TOP|LEFT.
                int fx = this.dropIconIndex % (GameCanvas.images[7].getWidth() / 16) * 16;
                GameCanvas.drawImageRegion(g, GameCanvas.images[7], fx, 0, 16, 16, 0,
                        this.posX - GameCanvas.originX - 8,
                        this.posY - GameCanvas.originY - 8 - this.dropBounceOffsets[this.dropBounceStep], 20);
                if (this.dropBounceStep < this.dropBounceOffsets.length - 1 && !this.paused) {
                    ++this.dropBounceStep;
                }
            } else if (this.kind != 2) {
                this.animData.drawGroup(g, this.posX - GameCanvas.originX, this.posY - GameCanvas.originY,
                        this.flipped, false, this.cursor.state[0]);
                if (!this.paused) {
                    this.cursor.advance(this.animData);
                }
            }

            if (this.showEmote) {
                // The emote uses the shared GameCanvas.effectCursors[0], so every emoting actor
                // advances that one cursor once per draw.
                GameCanvas.effectAnimations[0].drawGroup(g, this.posX - GameCanvas.originX, this.posY - GameCanvas.originY,
                        false, false, GameCanvas.effectCursors[0].state[0]);
                GameCanvas.effectCursors[0].advance(GameCanvas.effectAnimations[0]);
            }

            if (this.overlayData != null && this.overlayCursor != null) {
                this.overlayData.drawGroup(g, this.posX - GameCanvas.originX, this.posY - GameCanvas.originY,
                        this.flipped, false, this.overlayCursor.state[0]);
                this.overlayCursor.advance(this.overlayData);
            }

            if (this.effectData != null && this.effectCursor != null) {
                this.effectData.drawGroup(g, this.posX - GameCanvas.originX, this.posY - GameCanvas.originY,
                        this.flipped, false, this.effectCursor.state[0]);
                this.effectCursor.advance(this.effectData);
            }

            this.drawDamage(g);
        }
    }

    public final void drawDamage(Graphics g) {
        if (this.damageTimer > 0) {
            // damageRise is overwritten from damageOffset on every call, so the text stays
            // damageOffset + 24 px above posY while the timer runs.
            this.damageRise = this.damageOffset;
            // Each kind picks a digit image and the glyph order passed as its character map; kind
            // 2, for example, maps only digits and '+'. Kinds 0 and 5 share one strip, and any
            // other value draws nothing but still counts down.
            switch (this.damageKind) {
                case 0:
                case 5:
                    GameCanvas.drawImageText(g, GameCanvas.images[2], "0123456789+-", this.damageText,
                            this.posX - GameCanvas.originX, this.posY - GameCanvas.originY - this.damageRise - 24,
                            1, 2);
                    break;
                case 1:
                    GameCanvas.drawImageText(g, GameCanvas.images[6], "0123456789-", this.damageText,
                            this.posX - GameCanvas.originX, this.posY - GameCanvas.originY - this.damageRise - 24,
                            1, 2);
                    break;
                case 2:
                    GameCanvas.drawImageText(g, GameCanvas.images[1], "0123456789+", this.damageText,
                            this.posX - GameCanvas.originX, this.posY - GameCanvas.originY - this.damageRise - 24,
                            1, 2);
                    break;
                case 3:
                    GameCanvas.drawImageText(g, GameCanvas.images[0], "0123456789-", this.damageText,
                            this.posX - GameCanvas.originX, this.posY - GameCanvas.originY - this.damageRise - 24,
                            1, 2);
                    break;
                case 4:
                    GameCanvas.drawImageText(g, GameCanvas.images[3], "0123456789-", this.damageText,
                            this.posX - GameCanvas.originX, this.posY - GameCanvas.originY - this.damageRise - 24,
                            1, 2);
            }

            // A timer of 10 shows the text for 10 unpaused draw calls.
            if (!this.paused) {
                --this.damageTimer;
            }
        }

    }

    /**
     * Applies and clears the velocity summed during update. Standing still in state 1 or 19 sets
     * moveBlocked, which is never cleared here. Kind 4 then enters state 11, which update handles.
     */
    public final void move() {
        this.posX += this.velX;
        this.posY += this.velY;
        if (this.velX == 0 && this.velY == 0) {
            if (this.state == 1 || this.state == 19) {
                this.moveBlocked = true;
                if (this.kind == 4) {
                    this.state = 11;
                    this.cursor.setAnimation(this.findStateIndex(), this.animData);
                }
            }
        }

        this.velX = 0;
        this.velY = 0;
    }

    public final boolean updateFlipped() {
        if (this.facingDir == 3) {
            this.flipped = true;
        } else if (this.facingDir == 2) {
            this.flipped = false;
        }

        return this.flipped;
    }

    /**
     * Returns the first match, or -1 when state is not in stateIds; callers pass the result
     * straight to setAnimation and getFrameGroup.
     */
    public final int findStateIndex() {
        for (int i = 0; i < this.stateIds.length; ++i) {
            if (this.state == this.stateIds[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads the boxes of the frame group for stateIdx at cursor.state[2] into a new array kept in
     * hitboxes. With no boxes it returns null and leaves hitboxes as it was; Enemy.update then
     * assigns that null.
     */
    public final int[][] buildHitboxes(AnimationData data, AnimationCursor cursor, int stateIdx) {
        int boxCount;
        if ((boxCount = data.getBoxCount(data.getFrameGroup(stateIdx, cursor.state[2]))) > 0) {
            this.hitboxes = new int[boxCount][];

            for (int i = 0; i < this.hitboxes.length; ++i) {
                this.hitboxes[i] = data.getBox(data.getFrameGroup(stateIdx, cursor.state[2]), i);
            }

            return this.hitboxes;
        } else {
            return null;
        }
    }

    /**
     * Mirrors each box about the actor's x: x becomes -x - width, so a box from 4 to 14 (x 4,
     * width 10) moves to -14 to -4. A second call undoes the first, so it must run once per
     * freshly built set.
     */
    public final void flipHitboxes() {
        if (this.flipped && this.hitboxes != null) {
            for (int i = 0; i < this.hitboxes.length; ++i) {
                this.hitboxes[i][0] = -this.hitboxes[i][0] - this.hitboxes[i][2];
            }
        }

    }
}
