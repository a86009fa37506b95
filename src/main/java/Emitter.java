/** A falling power-up item. */
public final class Emitter {
	/** Fall speed, 1 px per frame. */
	private static final int	FALL	= 256;
	public int					kind;
	public int					x;
	public int					y;
	public Effect				sprite;

	public Emitter(Sprite sprite) {
		this.sprite = new Effect(sprite);
	}

	public final boolean isExpired() {
		return y > GameFlags.BOTTOM;
	}

	public final boolean hitsPaddle(Paddle p) {
		int f = kind % (sprite.sprite.frameSizes.length / 4) * 4;
		return collides(x, y, sprite.sprite.frameSizes[f], sprite.sprite.frameSizes[f + 1], p);
	}

	public final void update(boolean advance) {
		if (advance) {
			y += FALL;
		}
		sprite.setPosition(x, y);
		sprite.update(0, 0, 0, true, false);
	}

	/** Whether the box at (x, y), 1/256 px, of w x h px overlaps the paddle. */
	public static final boolean collides(int x, int y, int w, int h, Paddle p) {
		return x < p.right() && x + (w << 8) > p.left() && y < p.y + Paddle.HEIGHT && y + (h << 8) > p.y;
	}
}
