import javax.microedition.lcdui.Graphics;

/**
 * A paddle: the player's at the bottom, the opponent's at the top. x is the centre, y the top
 * edge, both in 1/256 px. mode holds the flag bits, pendingMode the requested ones.
 */
public final class Paddle {
	/** Thickness, 4 px. */
	public static final int		HEIGHT	= 1024;
	/** The player's row, 124 px. */
	private static final int	ROW		= 31744;
	/** Horizontal step per frame, 3 px. */
	private static final int	STEP	= 768;
	/** Frames the destroyed state lasts. */
	private static final int	RESPAWN	= 40;
	/** Gun shot speed, 4 px per frame upwards. */
	private static final int	SHOT	= 1024;
	public static int			ammo;
	public static int[]			shotX;
	public static int[]			shotY;
	public static int[]			shotKind;
	public static int[]			shotTarget;
	public static boolean		launched;
	public static boolean		messageActive;
	public int					x		= 16384;
	public int					y		= ROW;
	public int					width;
	public int					velocity;
	public int					timer;
	public int					mode	= 1;
	public int					pendingMode	= 1;
	public int					sizeLevel	= 2;
	public Ball					heldBall;
	public boolean				hit;
	public int					bounceOffset;
	public int					bounceDir;
	public boolean				laserOn;
	public boolean				magnetOn;
	private int					homeY	= ROW;

	public Paddle() {
		width = BlockBreakerCanvas.paddleWidths[sizeLevel] << 8;
	}

	/** Clears the state shared by all paddles: no gun, no shots, no status line. */
	public static final void reset() {
		ammo = 0;
		launched = false;
		messageActive = false;
	}

	public final void setFlags(int flags) {
		if ((flags & 0x2000) != 0) {
			pendingMode = pendingMode & ~1 | 0x2000;
		} else if ((flags & (32 | 64 | 2048 | 256 | 4096 | 128 | 1024 | 512)) != 0) {
			// The canvas has already set sizeLevel; update() moves the width towards it.
		} else if (flags == 1) {
			mode = 1;
			pendingMode = 1;
		} else {
			mode |= flags;
			pendingMode |= flags;
			if ((flags & 0x10) != 0) {
				ammo = 20;
			}
		}
	}

	public final void update() {
		if ((pendingMode & 0x2000) != 0 && (mode & 0x2000) == 0) {
			mode = 0x2000;
			timer = RESPAWN;
			heldBall = null;
		}
		if ((mode & 0x2000) != 0) {
			if (timer > 0 && --timer == 0) {
				y = homeY;
			}
		} else {
			homeY = y;
		}
		int target = BlockBreakerCanvas.paddleWidths[sizeLevel] << 8;
		if (width < target) {
			width = Math.min(target, width + 256);
		} else if (width > target) {
			width = Math.max(target, width - 256);
		}
		if (heldBall != null) {
			heldBall.x = x + heldBall.dx;
			heldBall.y = y - heldBall.radius;
		}
		if (bounceOffset != 0) {
			bounceOffset += bounceDir;
		}
		// The shots are shared: the player's paddle moves them.
		if (this == BlockBreakerCanvas.paddle) {
			updateShots();
		}
		velocity = 0;
	}

	/** Moves the gun shots up and lets them break the first brick they meet. */
	private final void updateShots() {
		if (shotKind == null) {
			return;
		}
		GameFlags field = BlockBreakerCanvas.level;
		for (int i = 0; i < 4; i++) {
			if (shotKind[i] < 0) {
				continue;
			}
			shotY[i] -= SHOT;
			if (shotY[i] < GameFlags.TOP) {
				shotKind[i] = -1;
			} else if (field != null && field.breakAt(shotX[i], shotY[i])) {
				shotKind[i] = -1;
			}
		}
	}

	public final void draw(Graphics g, boolean top) {
		g.setColor((mode & 0x2000) != 0 ? 0x808080 : top ? 0xFF8000 : 0x40C0FF);
		g.fillRect((x - width / 2) >> 8, (y >> 8) + (top ? -bounceOffset : bounceOffset), width >> 8, HEIGHT >> 8);
		if (shotKind != null && !top) {
			g.setColor(0xFFFF00);
			for (int i = 0; i < 4; i++) {
				if (shotKind[i] >= 0) {
					g.fillRect(shotX[i] >> 8, shotY[i] >> 8, 1, 3);
				}
			}
		}
	}

	public final void move(boolean right) {
		velocity = right ? STEP : -STEP;
		x += velocity;
		if (x - width / 2 < GameFlags.LEFT) {
			x = GameFlags.LEFT + width / 2;
		}
		if (x + width / 2 > GameFlags.RIGHT) {
			x = GameFlags.RIGHT - width / 2;
		}
	}

	/** Fires a gun shot from the paddle's centre while the gun is on and has ammunition. */
	public final void launch() {
		if ((mode & 0x10) == 0 || ammo == 0 || shotKind == null) {
			return;
		}
		for (int i = 0; i < 4; i++) {
			if (shotKind[i] < 0) {
				shotX[i] = x;
				shotY[i] = y;
				shotKind[i] = 0;
				shotTarget[i] = 0;
				ammo--;
				return;
			}
		}
	}

	/** Launches the held ball, sideways by its offset on the paddle. */
	public final void release() {
		Ball ball = heldBall;
		if (ball == null) {
			return;
		}
		heldBall = null;
		ball.dy = 0;
		ball.bounce(ball.dx, velocity >> 1, true);
	}

	public final int getTop() {
		return y;
	}

	public final int left() {
		return x - width / 2;
	}

	public final int right() {
		return x + width / 2;
	}
}
