import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's brick field. cells[column][row] holds the brick code (0 = empty), cellData the drop
 * a brick leaves when it breaks. Cell (c, r) lies at 9 + 10 * (c + columnOffset) px,
 * 15 + 5 * (r + rowOffset) px.
 */
public final class GameFlags {
	/** The playfield's walls in 1/256 px: 9..119 px across, 15..135 px down. */
	static final int			LEFT		= 2304;
	static final int			RIGHT		= 30464;
	static final int			TOP			= 3840;
	static final int			BOTTOM		= 34560;
	private static final int	CELL_W		= 2560;
	private static final int	CELL_H		= 1280;
	/** Frames between the last brick and the end of the level. */
	private static final int	EXIT_DELAY	= 30;
	public static boolean		practiceMode;
	public static boolean		locked;
	public static boolean		autoScroll;
	public static boolean		animating;
	public static boolean		dirty;
	public static int			speedLevel;
	public static int			maxSpeedLevel;
	public static int			bricksLeft;
	public static int			columns;
	public static int			rows;
	public static int			columnOffset;
	public static int			rowOffset;
	public static int			rowShift;
	public static int			exitDelay;
	public static int			targetOffset;
	public static int			currentOffset;
	public static Sprite		brickSprite;
	public static Effect		brickEffect;
	public byte[][]				cells;
	public byte[][]				cellData;
	public Image				image;

	/**
	 * Loads level n from levels.dat: columns, rows, column offset, row offset, then the cell codes
	 * and the drops, row by row. In practice mode the bricks are laid at random.
	 */
	public final void setLevel(int n) {
		if (practiceMode) {
			columns = 11;
			rows = 20;
			cells = new byte[columns][rows];
			cellData = new byte[columns][rows];
			for (int r = 2; r < 12; r++) {
				for (int c = 0; c < columns; c++) {
					if ((BlockBreakerCanvas.random.nextInt() & 3) != 0) {
						cells[c][r] = 4;
						cellData[c][r] = (byte) ((BlockBreakerCanvas.random.nextInt() & 7) == 0 ? 20 : 0);
					}
				}
			}
		} else {
			try {
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream("levels.dat"));
				in.skipBytes(BlockBreakerCanvas.levelOffsets[n]);
				byte[] head = new byte[4];
				in.readFully(head);
				columns = head[0];
				rows = head[1];
				columnOffset = head[2];
				rowOffset = head[3];
				byte[] body = new byte[columns * rows * 2];
				in.readFully(body);
				in.close();
				cells = new byte[columns][rows];
				cellData = new byte[columns][rows];
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < columns; c++) {
						cells[c][r] = body[r * columns + c];
						cellData[c][r] = body[columns * rows + r * columns + c];
					}
				}
			} catch (Exception e) {
				columns = 11;
				rows = 20;
				cells = new byte[columns][rows];
				cellData = new byte[columns][rows];
			}
		}
		count();
		maxSpeedLevel = speedLevel > 0 ? speedLevel : 1;
		locked = bricksLeft == 0;
		autoScroll = false;
		animating = false;
		dirty = false;
		rowShift = 0;
		exitDelay = EXIT_DELAY;
		targetOffset = 0;
		currentOffset = 0;
	}

	private final void count() {
		bricksLeft = 0;
		for (int c = 0; c < columns; c++) {
			for (int r = 0; r < rows; r++) {
				if (cells[c][r] != 0) {
					bricksLeft++;
				}
			}
		}
		speedLevel = bricksLeft;
	}

	/** Paints the level image (only its playfield unless full) and the bricks over it. */
	public final void draw(Graphics g, boolean full) {
		if (!full) {
			g.setClip(9, 15, 110, 120);
		}
		if (image != null) {
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 128, 160);
		Sprite.graphics = g;
		for (int c = 0; c < columns; c++) {
			for (int r = 0; r < rows; r++) {
				if (cells[c][r] != 0) {
					brickSprite.drawFrame(cells[c][r], 9 + 10 * (c + columnOffset), 15 + 5 * (r + rowOffset) + currentOffset, 0);
				}
			}
		}
	}

	/** Bounces the ball off the first brick it overlaps and breaks that brick. */
	public final void collide(Ball b) {
		int c0 = (b.x - b.radius - LEFT) / CELL_W - columnOffset;
		int c1 = (b.x + b.radius - LEFT) / CELL_W - columnOffset;
		int r0 = (b.y - b.radius - TOP - (currentOffset << 8)) / CELL_H - rowOffset;
		int r1 = (b.y + b.radius - TOP - (currentOffset << 8)) / CELL_H - rowOffset;
		for (int c = Math.max(c0, 0); c <= c1 && c < columns; c++) {
			for (int r = Math.max(r0, 0); r <= r1 && r < rows; r++) {
				if (cells[c][r] != 0) {
					int x = (c + columnOffset) * CELL_W;
					int y = (r + rowOffset) * CELL_H + (currentOffset << 8);
					// A ball in the special mode with bit 0 clear goes through bricks.
					if (b.mode == 0 || (b.mode & 1) != 0) {
						bounce(b, x, y, CELL_W, CELL_H);
					}
					breakCell(c, r);
					return;
				}
			}
		}
	}

	/** Reflects the ball off the playfield-relative box: vertically if it came from above or below. */
	private static final void bounce(Ball b, int x, int y, int w, int h) {
		if (cameVertically(b, x, w)) {
			b.dy = -b.dy;
		} else {
			b.dx = -b.dx;
		}
	}

	/** True when the ball came from above or below: its previous x overlapped the box. */
	private static final boolean cameVertically(Ball b, int x, int w) {
		int prevX = b.x - b.dx - LEFT;
		return prevX + b.radius > x && prevX - b.radius < x + w;
	}

	private final void breakCell(int c, int r) {
		int drop = cellData[c][r];
		cells[c][r] = 0;
		cellData[c][r] = 0;
		bricksLeft--;
		speedLevel = bricksLeft;
		int x = (c + columnOffset) * CELL_W + LEFT;
		int y = (r + rowOffset) * CELL_H + TOP;
		if (brickSprite != null) {
			Effect spark = new Effect(brickSprite);
			spark.setState(4);
			spark.setPosition(x, y);
			BlockBreakerCanvas.addEffect(spark);
		}
		BlockBreakerCanvas.spawnPowerup(drop, x + CELL_W / 2, y);
	}

	/** Breaks the brick at the screen point (1/256 px), if any: the gun's shots. */
	final boolean breakAt(int x, int y) {
		int c = (x - LEFT) / CELL_W - columnOffset;
		int r = (y - TOP - (currentOffset << 8)) / CELL_H - rowOffset;
		if (x < LEFT || y < TOP || c < 0 || r < 0 || c >= columns || r >= rows || cells[c][r] == 0) {
			return false;
		}
		breakCell(c, r);
		return true;
	}

	/** Bounces the ball off the playfield-relative box; true once per contact. */
	public final boolean hitsRect(Ball b, int x, int y, int w, int h) {
		int bx = b.x - LEFT;
		int by = b.y - TOP;
		if (bx + b.radius <= x || bx - b.radius >= x + w || by + b.radius <= y || by - b.radius >= y + h) {
			return false;
		}
		// The box may walk onto the ball, so a contact counts while the ball still moves into the
		// box, along the axis that bounce turns; after the bounce it moves out.
		if (cameVertically(b, x, w) ? b.dy == 0 || b.dy > 0 != by < y + h / 2
				: b.dx == 0 || b.dx > 0 != bx < x + w / 2) {
			return false;
		}
		bounce(b, x, y, w, h);
		return true;
	}

	public final byte getCell(int column, int row) {
		int c = column - columnOffset;
		int r = row - rowOffset;
		if (c < 0 || r < 0 || c >= columns || r >= rows) {
			return 0;
		}
		return cells[c][r];
	}

	/** Starts a scroll of the field by n px. */
	public final void advance(int n) {
		targetOffset += n;
	}

	public final void scrollToTarget() {
		currentOffset += targetOffset > currentOffset ? 1 : -1;
	}

	public final void animate() {
		// No brick code of the shipped levels is animated.
	}

	/** Recounts the bricks after the canvas edited the cells. */
	public final void update() {
		if (dirty) {
			count();
			dirty = false;
			rowShift = 0;
		}
	}

	/** Counts down to the level's end once the last brick is gone. */
	public final void tick() {
		if (bricksLeft == 0 && exitDelay >= 0) {
			exitDelay--;
		}
	}
}
