/*
 * Holds one animation as a sequence of SpriteFrames, filled either from a stream by load or as a
 * per-frame copy of another Animation by copyFrom. draw renders the current frame and advances
 * through the sequence, while the getFrameData methods expose rectangle data of the frame
 * currently shown.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Animation {

    private SpriteFrames[] frames;
    private byte frameCount;
    /**
     * The current frame in the animation sequence.
     */
    private int currentFrame;

    public final void copyFrom(Animation animation) {
        frameCount = animation.frameCount;
        // The copy plays from its first frame, whatever frame this one was on.
        currentFrame = 0;
        frames = new SpriteFrames[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frames[i] = new SpriteFrames();
            frames[i].copyFrom(animation.frames[i]);
        }
    }

    public final void load(DataInputStream dis) {
        try {
            frameCount = dis.readByte();
            frames = new SpriteFrames[frameCount];
            for (int i = 0; i < frameCount; i++) {
                frames[i] = new SpriteFrames();
                frames[i].read(dis);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With type 1 only frame 0 is drawn and the position never moves. Otherwise the index advances
     * whenever the frame's draw returns true and wraps to 0 past the last frame. Only type 0
     * reports that wrap: with 3 frames on index 2 it returns true and restarts at 0.
     */
    public final boolean draw(Graphics g, int x, int y, int mirror, int type) {
        if (type == 1) {
            frames[0].draw(g, x, y, mirror);
        } else if (frames[currentFrame].draw(g, x, y, mirror)) {
            if (++currentFrame >= frameCount) {
                currentFrame = 0;
                if (type == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public final int[] getFrameData() {
        return frames[currentFrame].getBaseRect();
    }

    /**
     * The index selects a rectangle within the current frame, not a frame.
     */
    public final int[] getFrameData(int index) {
        return frames[currentFrame].getRect(index);
    }
}
