/*
 * Describes a game sprite. load reads its animations from a stream, and copyFrom makes a placed
 * instance from a loaded template, copying animations deeply while sharing colliders and parts.
 * draw plays the animation chosen by frameIndex. move shifts the position by moveStep within the
 * map bounds that GameWorld holds and sets the world's actorNeedsRepath flag for this actor when
 * an edge stops it. Once setState marks the sprite finished, move does nothing. The text methods
 * keep a fixed-size list of strings that must be allocated before it is filled.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    public int animState;
    public Animation[] animations;
    public boolean blocked;
    public int boundsHeight;
    public int boundsWidth;
    public int delay;
    public int defense;
    public int maxHealth;
    public int group;
    private int groupId;
    public String label;
    public int[] origin;
    public int frameIndex;
    public int[][] colliders;
    public boolean[] directions;
    public int health;
    public Image image;
    public int kind;
    public int layer;
    public int lifeTime;
    public int maxLifeTime;
    public int moveStep;
    public int hitWidth;
    public Part[] parts;
    public int posX;
    public int posY;
    public int mirror;
    public int score;
    public int speed;
    public String[] texts;
    public int lastDirection;
    public int pauseTimer;
    private GameWorld world;
    private byte flags;
    private byte textCount;
    private int textIndex;
    private int frameCount;
    private boolean finished;

    /**
     * Defaults: no image, origin at 0,0, bounds 125 by 125, lifeTime 75 of a maximum 1000, and
     * four direction flags, all false.
     */
    public Sprite(GameWorld world) {
        group = 0;
        image = null;
        origin = new int[2];
        origin[0] = 0;
        origin[1] = 0;
        boundsWidth = 125;
        boundsHeight = 125;
        delay = 0;
        lifeTime = 75;
        maxLifeTime = 1000;
        this.world = world;
        blocked = false;
        directions = new boolean[4];
    }

    /**
     * frameCount counts animations, so an index past the last one marks the sprite finished and
     * leaves the other fields untouched. Otherwise an argument of -1 keeps the current value.
     */
    public final void setState(int frameIndex, int mirror, int animState) {
        if (frameIndex >= frameCount) {
            finished = true;
        } else {
            finished = false;
            if (frameIndex != -1) {
                this.frameIndex = frameIndex;
            }
            if (mirror != -1) {
                this.mirror = mirror;
            }
            if (animState != -1) {
                this.animState = animState;
            }
        }
    }

    /**
     * Cycles to the next animation, wrapping to 0. Resetting animState to 0 makes draw report the
     * end of the next full pass.
     */
    public final void nextFrame(int mirror, int extra) {
        frameIndex++;
        if (frameIndex >= frameCount) {
            frameIndex = 0;
        }

        if (mirror != -1) {
            this.mirror = mirror;
        }
        animState = 0;
    }

    /**
     * The leading int is read and discarded before the animation count. On an IOException the
     * array is left partly filled.
     */
    public final void load(DataInputStream dis) {
        try {
            dis.readInt();
            frameCount = dis.readByte();
            animations = new Animation[frameCount];

            for (int i = 0; i < frameCount; i++) {
                animations[i] = new Animation();
                animations[i].load(dis);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The template's position becomes origin, while the new position comes from the arguments.
     * colliders and parts are assigned by reference, so all copies share those arrays with the
     * template.
     */
    public final void copyFrom(Sprite sprite, int posY, int posX) {

        this.frameCount = sprite.frameCount;
        this.animations = new Animation[sprite.frameCount];
        for (int i = 0; i < this.frameCount; i++) {
            animations[i] = new Animation();
            animations[i].copyFrom(sprite.animations[i]);
        }
        kind = sprite.kind;
        label = sprite.label;
        groupId = sprite.groupId;
        hitWidth = sprite.hitWidth;
        health = sprite.health;
        maxHealth = sprite.maxHealth;
        defense = sprite.defense;
        blocked = sprite.blocked;
        score = sprite.score;
        group = sprite.group;
        origin[0] = sprite.posX;
        origin[1] = sprite.posY;
        // positions are kept in fixed point, shifted left by 4 bits
        this.posX = posX << 4;
        this.posY = posY << 4;
        moveStep = sprite.moveStep;
        animState = sprite.animState;
        flags = sprite.flags;
        colliders = sprite.colliders;
        layer = sprite.layer;
        parts = sprite.parts;
        lastDirection = sprite.lastDirection;
    }

    /**
     * animState is passed as the Animation draw type, and x, y are subtracted as a view offset.
     * When a type-0 pass ends, animState becomes 1, so later draws hold frame 0, and pauseTimer
     * restarts at 0.
     */
    public final void draw(Graphics g, int x, int y) {
        if (animations[frameIndex].draw(g, posX - x, posY - y, mirror,
                animState)) {
            animState = 1;
            pauseTimer = 0;
        }
    }

    public final void move(int direction, int time, int index) {
        if (finished) {
            return;
        }
        // lastDirection is kept only for a real step, time > 0, in one of the four known
        // directions.
        if (time > 0) {
            if (direction == -1 || direction == -2 || direction == -4
                    || direction == -3) {
                lastDirection = direction;
            }
        }
        // Directions outside -1..-4 fall through without effect. Up and left stop at 10, down
        // stops one moveStep before the map's pixel height, and right stops 10 before its pixel
        // width.
        switch (direction) {
            case -1: // MOVE_UP
                if (posY > 10) {
                    posY -= moveStep;
                } else {
                    world.actorNeedsRepath[index] = true;
                }
                break;
            case -2: // MOVE_DOWN
                if (posY < world.mapRows * world.tileHeight - moveStep) {
                    posY += moveStep;
                } else {
                    world.actorNeedsRepath[index] = true;
                }
                break;
            case -3: // MOVE_LEFT
                if (posX > 10) {
                    posX -= moveStep;
                } else {
                    world.actorNeedsRepath[index] = true;
                }
                break;
            case -4: // MOVE_RIGHT
                if (posX < world.mapColumns * world.tileWidth - 10) {
                    posX += moveStep;
                } else {
                    world.actorNeedsRepath[index] = true;
                }
                break;
        }
    }

    public final void setTextCount(byte b) {
        textCount = b;
        texts = new String[textCount];
    }

    public final byte getTextCount() {
        return textCount;
    }

    /**
     * Fills slots in call order after setTextCount has allocated them. More calls than textCount
     * throw ArrayIndexOutOfBoundsException.
     */
    public final void addText(String string) {
        texts[textIndex] = string;
        textIndex++;
    }

    public final String getText(int index) {
        if (index >= textCount) {
            return null;
        }
        return texts[index];
    }

    public final int[] getFrameData() {
        return animations[frameIndex].getFrameData();
    }

    /**
     * mirror is passed as the rectangle index within the current frame.
     */
    public final int[] getFrameDataAt() {
        return animations[frameIndex].getFrameData(mirror);
    }
}
