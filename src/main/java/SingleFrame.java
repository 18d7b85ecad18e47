/*
 * Draws one rectangle cut from a shared frameImages image: read loads seven ints, and draw clips
 * to a window and shifts the image so the wanted region shows through it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SingleFrame {

	private int imageIndex;
	private int originX;
	private int originY;
	private int offsetX;
	private int offsetY;
	private int clipWidth;
	private int clipHeight;

	public SingleFrame() {
	}

	/**
	 * Reads the seven ints in field order.
	 */
	public final void read(DataInputStream paramDataInputStream) {
        try {
			this.imageIndex = paramDataInputStream.readInt();
			this.originX = paramDataInputStream.readInt();
			this.originY = paramDataInputStream.readInt();
			this.offsetX = paramDataInputStream.readInt();
			this.offsetY = paramDataInputStream.readInt();
			this.clipWidth = paramDataInputStream.readInt();
			this.clipHeight = paramDataInputStream.readInt();
        } catch (IOException localIOException) {
			localIOException.printStackTrace();
        }
	}

    public final void draw(Graphics graphics, int x, int y) {
		// Example: x 10, originX 5, offsetX 20. The clip starts at 15 and the image is drawn at
		// -5, so image column 20 lands at 15. The clip is left set after drawing.
		graphics.setClip(x + this.originX, y + this.originY, this.clipWidth,
				this.clipHeight);
		graphics.drawImage(GameData.frameImages[this.imageIndex],
				x + this.originX - this.offsetX, y + this.originY
						- this.offsetY,
				0);
    }

}
