import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* 按时长切换的一组图片帧 */
public final class TimedFrames {
	private byte count;
	private int[] posX;
	private int[] posY;
	private int[] imageIndex;
	private int[] anchorX;
	private int[] anchorY;
	private int[] width;
	private int[] height;
	private int duration;
	private int[] rect = new int[4];
	private long startTime;
	private boolean timing;

	public TimedFrames() {
	}

	/**
	 * The layout is a count byte, three skipped ints, a duration byte, a skipped byte and four
	 * rectangle ints. Then come seven ints per image, 28 bytes each. The read duration is
	 * discarded but must still be consumed to keep later fields aligned.
	 */
	public final void read(DataInputStream paramDataInputStream) {
        try {
			this.count = paramDataInputStream.readByte();
			paramDataInputStream.readInt();
			paramDataInputStream.readInt();
			paramDataInputStream.readInt();
			// 读取的时长被固定值100毫秒覆盖
			this.duration = paramDataInputStream.readByte();
			this.duration = 100;
			paramDataInputStream.readByte();
            for (int index = 0; index < this.rect.length; index++) {

				this.rect[index] = paramDataInputStream.readInt();
            }
			this.imageIndex = new int[this.count];
			this.posX = new int[this.count];
			this.posY = new int[this.count];
			this.anchorX = new int[this.count];
			this.anchorY = new int[this.count];
			this.width = new int[this.count];
			this.height = new int[this.count];
            for (int index = 0; index < this.count; index++) {

				this.imageIndex[index] = paramDataInputStream.readInt();
				this.posX[index] = paramDataInputStream.readInt();
				this.posY[index] = paramDataInputStream.readInt();
				this.anchorX[index] = paramDataInputStream.readInt();
				this.anchorY[index] = paramDataInputStream.readInt();
				this.width[index] = paramDataInputStream.readInt();
				this.height[index] = paramDataInputStream.readInt();
            }
        } catch (IOException localIOException) {
			localIOException.printStackTrace();
        }
	}

	/**
	 * Draws every image in the frame on each call. It returns true once more than duration (100
	 * ms) has passed since the first draw in this cycle, and then resets so the next call starts a
	 * new cycle. Missing overlay images are loaded on first use. A failure is logged and leaves
	 * the slot null, and that image is not drawn.
	 */
	public final boolean draw(Graphics g, int x, int y) {
        if (!this.timing) {
			this.timing = true;
			this.startTime = System.currentTimeMillis();
        }
        for (int i = 0; i < this.count; i++) {
			g.setClip(x + this.posX[i], y + this.posY[i], this.width[i],
					this.height[i]);
            if (GameData.overlayImages[this.imageIndex[i]] == null) {
                try {
					GameData.overlayImages[this.imageIndex[i]] = Image
							.createImage(GameData.altImagePaths[this.imageIndex[i]]);
                } catch (IOException localIOException) {
					localIOException.printStackTrace();
					System.out.println("差的图片：："
							+ GameData.altImagePaths[this.imageIndex[i]]);
					continue;
                }
            }
			g.drawImage(GameData.overlayImages[this.imageIndex[i]], x
					+ this.posX[i] - this.anchorX[i], y + this.posY[i]
					- this.anchorY[i],
					0);
        }
		if (System.currentTimeMillis() - this.startTime > this.duration) {
			this.timing = false;
            return true;
        }
        return false;
    }

	/**
	 * Returns the internal array; changes made by callers affect this frame.
	 */
	public final int[] getRect() {
		return this.rect;
    }
}
