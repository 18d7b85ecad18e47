/*
 * Reads a multi-part animation from a stream and plays it by drawing one TimedFrames part per
 * call. read must run before draw, because draw indexes parts directly. Each draw call delegates
 * to the current part. The sequence moves to the next part only when that part reports its time
 * has run out. currentIndex is the only playback state here, and each part keeps its own timer.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/* 按顺序循环播放的多段帧动画 */
public final class FrameSequence {


    private byte partCount;
    private int currentIndex;
    private TimedFrames[] parts;


    public FrameSequence() {
        currentIndex = 0;
    }

    /**
     * Stream layout: two ints and a byte, all skipped, then the part-count byte and the
     * extra-count byte. Next come the parts, then extraCount records of three skipped ints each.
     * An IOException is only logged, so the remaining parts stay unread.
     */
    public final void read(DataInputStream paramDataInputStream) {
        try {
            paramDataInputStream.readInt();
            paramDataInputStream.readInt();
            paramDataInputStream.readByte();
            this.partCount = paramDataInputStream.readByte();
            byte extraCount = paramDataInputStream.readByte();
            this.parts = new TimedFrames[this.partCount];
            for (int index = 0; index < this.parts.length; index++) {
                this.parts[index] = new TimedFrames();
                this.parts[index].read(paramDataInputStream);
            }
            // 跳过附加数据
            for (int index = 0; index < extraCount; index++) {
                paramDataInputStream.readInt();
                paramDataInputStream.readInt();
                paramDataInputStream.readInt();
            }
        } catch (IOException iOException1) {
            iOException1.printStackTrace();
        }
    }

    public final void draw(Graphics g, int x, int y) {
        // Index advances only when the part returns true. With partCount 3, index 2 becomes 3,
        // which is greater than 2, so it wraps to 0.
        if (this.parts[this.currentIndex].draw(g, x, y)) {
            this.currentIndex++;
            if (this.currentIndex > this.partCount - 1) {
                this.currentIndex = 0;
            }
        }
    }

    /**
     * Returns the current part's own rect array, so changes made by the caller reach the part.
     */
    public final int[] getCurrentBox() {
        return this.parts[this.currentIndex].getRect();
    }
}
