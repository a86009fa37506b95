import javax.microedition.lcdui.Graphics;

/** A ball: centre and velocity in 1/256 px. */
public final class Ball {
	public int					x;
	public int					y;
	public int					dx;
	public int					dy;
	public int					speed;
	public int					radius	= 768;
	public int					lastStep;
	public boolean				caught;
	public boolean				belowPaddle;
	public boolean				sticky;
	/** Special ball: bit 0 set makes a big ball, clear a ball that goes through bricks. */
	public int					mode;
	/** Frames the special mode lasts. */
	public int					modeFrames;
	public int					speedOffset;
	private int					appliedSpeed;

	public Ball(int x, int y, int dx, int speed) {
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.speed = speed;
		appliedSpeed = speed;
	}

	public Ball(Ball src) {
		this(src.x, src.y, src.dx, src.speed);
		dy = src.dy;
		speedOffset = src.speedOffset;
		mode = src.mode;
		modeFrames = src.modeFrames;
		radius = src.radius;
	}

	public final void move() {
		if (speed + speedOffset != appliedSpeed) {
			applySpeed();
		}
		if (mode != 0 && --modeFrames <= 0) {
			mode = 0;
		}
		radius = mode != 0 && (mode & 1) != 0 ? 1280 : 768;
		lastStep = dy;
		x += dx;
		y += dy;
		if (x - radius < GameFlags.LEFT) {
			x = GameFlags.LEFT + radius;
			dx = Math.abs(dx);
		}
		if (x + radius > GameFlags.RIGHT) {
			x = GameFlags.RIGHT - radius;
			dx = -Math.abs(dx);
		}
		if (y - radius < GameFlags.TOP) {
			y = GameFlags.TOP + radius;
			dy = Math.abs(dy);
		}
	}

	public final boolean hits(Paddle p) {
		return x + radius > p.left() && x - radius < p.right() && y + radius > p.y && y - radius < p.y + Paddle.HEIGHT;
	}

	/** Bounces off a paddle: newDx plus spin sideways, up or down by the rest of the speed. */
	public final boolean bounce(int newDx, int spin, boolean up) {
		if (up ? dy < 0 : dy > 0) {
			return false;
		}
		dx = newDx + spin;
		dy = up ? -1 : 1;
		applySpeed();
		return true;
	}

	public final void draw(Graphics g) {
		g.setColor(mode != 0 ? 0xFF4040 : 0xFFFFFF);
		g.fillArc((x - radius) >> 8, (y - radius) >> 8, radius >> 7, radius >> 7, 0, 360);
	}

	/** Scales the velocity to speed plus speedOffset, with at most 15/16 of it sideways. */
	public final void applySpeed() {
		int total = speed + speedOffset;
		if (total < 256) {
			total = 256;
		}
		appliedSpeed = speed + speedOffset;
		int limit = total * 15 / 16;
		if (dx > limit) {
			dx = limit;
		}
		if (dx < -limit) {
			dx = -limit;
		}
		int vertical = BlockBreakerCanvas.isqrt(total * total - dx * dx);
		dy = dy < 0 ? -vertical : vertical;
	}

	/** Clears the per-contact state of a copied ball. */
	public final void reset() {
		caught = false;
		belowPaddle = false;
	}
}
