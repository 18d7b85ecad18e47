/*
 * Models a sprite frame built from count image pieces. Each piece is clipped out of a lazily
 * loaded spriteImages entry. read parses the frame, and copyFrom makes an independent copy of
 * another instance's pieces and rectangles. draw draws the pieces either as stored or mirrored
 * around x, and reports when the frame's time is up. getBaseRect and getRect return the two stored
 * rectangles, and getRect can also give rect B shifted by its own width.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames {
	private byte count;
	private byte[] imageIndex;
	private int[] offsetX;
	private int[] offsetY;
	private int[] anchorX;
	private int[] anchorY;
	private int[] width;
	private int[] height;
	/**
	 * Two four-int rectangles read from the stream. They keep their old values when the stream's
	 * flag byte is zero or negative.
	 */
	private int[] baseRect = new int[4];
	private int[] rectB = new int[4];
	/**
	 * Reusable buffer returned by getRect(1). It is overwritten on every such call.
	 */
	private int[] rectScratch = new int[4];
	private long startTime;
	private boolean timing;

	public SpriteFrames() {
	}

    /**
     * Per-piece arrays are newly allocated copies. The rectangles are copied into this instance's
     * existing arrays. Timing state and rectScratch are not copied, so the copy starts its own
     * timer.
     */
    public final void copyFrom(SpriteFrames lf) {
		count = lf.count;
		imageIndex = new byte[count];
		offsetX = new int[count];
		offsetY = new int[count];
		anchorX = new int[count];
		anchorY = new int[count];
		width = new int[count];
		height = new int[count];
        for (int i = 0; i < count; i++) {
			imageIndex[i] = lf.imageIndex[i];
			offsetX[i] = lf.offsetX[i];
			offsetY[i] = lf.offsetY[i];
			anchorX[i] = lf.anchorX[i];
			anchorY[i] = lf.anchorY[i];
			width[i] = lf.width[i];
			height[i] = lf.height[i];
        }
        for (int i = 0; i < baseRect.length; i++)
            baseRect[i] = lf.baseRect[i];
        for (int i = 0; i < baseRect.length; i++)
            rectB[i] = lf.rectB[i];
    }

    /**
     * Layout: count byte and two skipped ints. Each piece is an image-index byte and six ints.
     * Then come a flag byte, with four rectangle ints when it is positive, a second flag for rect
     * B, and one trailing skipped byte. Index bytes are signed, so only 0 to 127 address images.
     */
    public final void read(DataInputStream is) {
		try {
			this.count = is.readByte();
            is.readInt();
            is.readInt();
			this.imageIndex = new byte[this.count];
			this.offsetX = new int[this.count];
			this.offsetY = new int[this.count];
			this.anchorX = new int[this.count];
			this.anchorY = new int[this.count];
			this.width = new int[this.count];
			this.height = new int[this.count];
            for (int index = 0; index < this.count; index++) {
                this.imageIndex[index] = is.readByte();
				this.offsetX[index] = is.readInt();
				this.offsetY[index] = is.readInt();
				this.anchorX[index] = is.readInt();
				this.anchorY[index] = is.readInt();
				//宽高
				this.width[index] = is.readInt();
				this.height[index] = is.readInt();
            }
            if (is.readByte() > 0) {
                for (int index = 0; index < this.baseRect.length; index++) {
					this.baseRect[index] = is.readInt();
                }
            }
            if (is.readByte() > 0) {
                for (int index = 0; index < this.rectB.length; index++) {
					this.rectB[index] = is.readInt();
                }
            }
			is.readByte();
        } catch (IOException iOException) {
			iOException.printStackTrace();
        }
	}
	/**
	 * Mode 0 draws normally; any other mode mirrors horizontally around x. Images are loaded on
	 * first use. A failed load is logged and that image is not drawn.
	 */
	public final boolean draw(Graphics g, int x, int y, int mode) {
        // The timer starts on the first draw after a reset. Later calls reuse that start until the
        // frame completes.
        if (!this.timing) {
			this.timing = true;
			this.startTime = System.currentTimeMillis();
        }
        if (mode == 0) {
            for (int index = 0; index < this.count; index++) {
				// The clip window sits at the piece offset. Drawing the image shifted back by the
				// anchor puts image point (anchorX, anchorY) on the clip corner. For example,
				// offset 4 and anchor 30 draw the image at x-26.
				g.setClip(x + this.offsetX[index], y + this.offsetY[index],
						this.width[index], this.height[index]);
                if (null == GameData.spriteImages[this.imageIndex[index]]) {
                    try {
						GameData.spriteImages[this.imageIndex[index]] = Image
								.createImage(GameData.imagePaths[this.imageIndex[index]]);
                    } catch (IOException iOException) {
						System.out.println("差图片："
								+ GameData.imagePaths[this.imageIndex[index]]);
						iOException.printStackTrace();
						continue;
                    }
                }
                g.drawImage(GameData.spriteImages[this.imageIndex[index]], x
						+ this.offsetX[index] - this.anchorX[index], y
						+ this.offsetY[index] - this.anchorY[index],
						0);
            }
        } else {
            // 水平镜像绘制
            for (int index = 0; index < this.count; index++) {
				// Mirrors the window around x. With x 100, offsetX 4 and width 10, the normal clip
				// spans 104 to 114, and the mirrored clip spans 86 to 96.
				g.setClip(x - (this.offsetX[index] + this.width[index]), y
						+ this.offsetY[index], this.width[index],
						this.height[index]);
                if (null == GameData.spriteImages[this.imageIndex[index]]) {
                    try {
						GameData.spriteImages[this.imageIndex[index]] = Image
								.createImage(GameData.imagePaths[this.imageIndex[index]]);
                    } catch (IOException iOException) {
						System.out.println("差图片："
								+ GameData.imagePaths[this.imageIndex[index]]);
						iOException.printStackTrace();
						continue;
                    }
                }
				// Transform 2 is the MIDP horizontal mirror. The source region starts at the
				// anchor, so the same pixels as in the normal branch appear flipped. Anchor 0 is
				// treated as TOP|LEFT.
				g.drawRegion(GameData.spriteImages[this.imageIndex[index]],
						this.anchorX[index], this.anchorY[index],
						this.width[index], this.height[index],
						2,
						x - (this.offsetX[index] + this.width[index]),
						y + this.offsetY[index],
						0);
            }
        }
		// The threshold is 0 ms, so this returns true as soon as the clock has moved since the
		// timer started. It returns false only when the clock has not advanced.
		if (System.currentTimeMillis() - this.startTime > 0L) {
			this.timing = false;
            return true;
        }
        return false;
    }

	/**
	 * Returns the internal array, not a copy.
	 */
	public final int[] getBaseRect() {
		return this.baseRect;
	}

    /**
     * Mode 1 moves rect B right by its width. For example, {-20,5,10,30} becomes {-10,5,10,30},
     * written into the shared scratch array. Every other mode returns rect B itself.
     */
    public final int[] getRect(int paramInt) {
        if (paramInt == 0) {
			return this.rectB;
        }
        if (paramInt == 1) {
			this.rectScratch[0] = (this.rectB[0] + this.rectB[2]);
			this.rectScratch[1] = this.rectB[1];
			this.rectScratch[2] = this.rectB[2];
			this.rectScratch[3] = this.rectB[3];
            return this.rectScratch;
        }
		return this.rectB;
    }
}
