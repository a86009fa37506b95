/** An animated instance of a sprite: explosions, sparks, the catcher, falling power-up icons. */
public final class Effect {
	/** Frames a one-shot effect lasts before it is finished. */
	private static final int	LIFETIME	= 24;
	public Sprite				sprite;
	public int					counter;
	public boolean				finished;
	public boolean				added;
	private int					x;
	private int					y;
	private int					state;

	public Effect(Sprite sprite) {
		this.sprite = sprite;
	}

	/** Selects the frame; setting the current state again leaves the animation running. */
	public final void setState(int state) {
		this.state = state;
		finished = false;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Draws the current frame at the position (1/256 px) and advances the animation. */
	public final void update(int dx, int dy, int phase, boolean draw, boolean flip) {
		if (draw) {
			sprite.drawFrame(state, x >> 8, y >> 8, 0);
		}
		if (++counter >= LIFETIME) {
			finished = true;
		}
	}
}
