import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite from a bank loaded into Sprite.data. A record is: frame count, variant count, then
 * per frame width, height, x offset, y offset (offsets signed), then per variant an RGB colour.
 * Each frame is drawn as a box in the variant's colour; text is drawn with the device font.
 */
public final class Sprite {
	public static Graphics	graphics;
	public static byte[]	data;
	public int				variant;
	public int				frame;
	public int[]			frameSizes;
	private int[]			colors;

	public Sprite(int offset) {
		int frames = data[offset] & 0xFF;
		int variants = data[offset + 1] & 0xFF;
		frameSizes = new int[frames * 4];
		int p = offset + 2;
		for (int i = 0; i < frames * 4; i++) {
			frameSizes[i] = (i & 3) < 2 ? data[p++] & 0xFF : data[p++];
		}
		colors = new int[variants];
		for (int i = 0; i < variants; i++, p += 3) {
			colors[i] = (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | data[p + 2] & 0xFF;
		}
	}

	public final void drawFrame(int frame, int x, int y, int flags) {
		int f = frame % (frameSizes.length / 4) * 4;
		graphics.setColor(colors[variant % colors.length]);
		graphics.fillRect(x + frameSizes[f + 2], y + frameSizes[f + 3], frameSizes[f], frameSizes[f + 1]);
	}

	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setColor(colors[variant % colors.length]);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(text, x, y, anchor | Graphics.TOP);
	}

	public final int width() {
		return frameSizes[frame * 4];
	}

	public final int height() {
		return frameSizes[frame * 4 + 1];
	}

	public static final void resetAll() {
		// Drawing goes to the screen again after an offscreen paint; the canvas sets the target
		// at the start of every frame, so there is nothing to undo here.
	}
}
