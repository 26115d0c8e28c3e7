import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game board: a wheel of slots centred on the screen. Its columns are spokes, one per
 * rotation step (width), and its rows are rings from the hub outward (height). The player turns
 * the wheel one column at a time; units then roll under gravity to lower free slots linked to
 * theirs: along a spoke, along the cross ring to the next spoke, and over the bridge ring to the
 * partner board (the outer ring of board type 6).
 *
 * Layout (readLayout) is plain text: "keyword values..." with '#' comments. Keywords: columns,
 * rows, radii (one radius per row), angle (spoke offset in half columns), start and variant
 * (rotation after prepare and prepareVariant), cross and bridge (row, -1 for none), rowoffset,
 * sort (count, then the columns slotAt fills per group), sprite (tile sprite id), colors
 * (background, lines, tiles; hex), slots (count, then "column row type" in index order).
 */
public final class Board {
    /** Tables read by GameScreen.loadAllData; the board does not use them. */
    public static int[] tileIds;
    public static int[] rowLengths;
    public static int[] layerMasks;
    public static int[] exitTiles;
    public static int[] startTiles;
    public static int[] colorIds;
    public static int[] moveCosts;
    public static int[] spawnTiles;
    public static int[] bonusTiles;
    public static int[] holeTiles;
    public static int[] wallTiles;
    public static int[] doorTiles;
    public static int[] switchTiles;
    public static int[] portalTiles;
    public static int[][] rowFlags;
    public static int[][] colFlags;
    public static int[][] tileFlags;
    public static int[][] tileStates;
    public static int[][] tileGroups;
    public static int[][] tileLinks;
    public static int[][] tileTimers;
    public static int[][] tileHeights;
    public static int[][] tileAnims;
    public static int[][] tileLayers;
    public static int[][] tileMasks;
    public static int[][] tileSpeeds;
    public static int[][] tileCounts;
    public static int[][] tileSeeds;
    public static int[][] tileOffsets;
    public static int[][] tileOrders;
    public static int[][] tileIndices;
    public static int[][] tileWeights;
    public static int[][] tileBonus;

    private static final long TURN_TIME = 150L;
    private static final long SCRAMBLE_TIME = 2000L;
    private static Slot[] fill = new Slot[0];

    public LevelScreen game;
    public int type;
    public Slot[] slots = new Slot[0];
    public int width = 1;
    public int height = 1;
    public int rotation;
    public int rowOffset;
    /** -1 while the colours scramble (mode 2), 2 while turning, else 0. */
    public int phase;
    public long stamp;
    public Board partner;
    int x;
    int y;
    Slot[][] grid = new Slot[0][];
    boolean turning;
    private int[] radii = new int[0];
    private int halfStep;
    private int startRotation;
    private int variantRotation;
    private int[] crossRows = new int[0];
    private int[] ringLinks = new int[0];
    private int bridgeRow = -1;
    private int[] sortColumns = new int[0];
    private int spriteId = -1;
    private int backColor;
    private int lineColor;
    private int tileColor;
    private int pending;
    private int turnDir;
    private long turnStart;
    private long phaseStart = -1L;
    private int spawnCursor;

    public Board(LevelScreen game, int type) {
        this.game = game;
        this.type = type;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setPhase(int phase) {
        this.phase = phase;
        this.phaseStart = -1L;
    }

    /** Queues one step counter-clockwise: the bottom of the wheel moves right. */
    public void turnRight() {
        --this.pending;
        this.game.tapPending = true;
    }

    /** Queues one step clockwise: the bottom of the wheel moves left. */
    public void turnLeft() {
        ++this.pending;
        this.game.tapPending = true;
    }

    /**
     * Runs every tick in states 1, 3 and 19. State 1: starts a queued turn (state 3). State 3:
     * ends the turn after TURN_TIME (or at once without animate); a turn still queued starts
     * once the units have stopped rolling, else state 2 lets the units settle. State 19: ends
     * the colour scramble of mode 2 after SCRAMBLE_TIME.
     */
    public void flush(boolean animate) {
        LevelScreen ls = this.game;
        long now = LevelScreen.now;
        if (ls.state == 19) {
            if (ls.primaryBoard == this) {
                if (this.phaseStart == -1L) {
                    this.phaseStart = now;
                }
                if (!animate || now - this.phaseStart >= SCRAMBLE_TIME) {
                    this.setPhase(0);
                    ls.markStarted();
                }
            }
        } else if (ls.state == 1) {
            if (this.pending != 0 && !this.turning) {
                this.startTurn();
                ls.selectTime = now;
                ls.state = 3;
            }
        } else if (ls.state == 3) {
            if (this.turning && (!animate || now - this.turnStart >= TURN_TIME)) {
                this.turning = false;
                this.phase = 0;
                this.rotation = (this.rotation + this.turnDir + this.width) % this.width;
                this.turnDir = 0;
                this.updatePositions();
            }
            if (this.pending != 0 && !this.turning && (this.partner == null || !this.partner.turning)
                    && this.settled()) {
                this.startTurn();
            }
            if (!this.busy() && (this.partner == null || !this.partner.busy())) {
                ls.state = 2;
                ls.stateStart = -2L;
            }
        }
    }

    private void startTurn() {
        this.turnDir = this.pending > 0 ? 1 : -1;
        this.pending -= this.turnDir;
        this.turning = true;
        this.turnStart = LevelScreen.now;
        this.phase = 2;
    }

    private boolean busy() {
        return this.turning || this.pending != 0;
    }

    /** True when no unit on the board moves or is about to. */
    private boolean settled() {
        Walker[] units = this.game.units;
        for (int i = 0; i < units.length; ++i) {
            Walker w = units[i];
            if (w.direction != 2 && (w.moveState != 0 || w.tile.findTarget() != null)) {
                return false;
            }
        }
        return true;
    }

    /** Empties every slot and restarts the spawn order. */
    public void reset() {
        for (int i = 0; i < this.slots.length; ++i) {
            Slot s = this.slots[i];
            s.occupant = null;
            s.setMark(0);
            s.visited = false;
            s.finishMove();
        }
        this.spawnCursor = 0;
    }

    /** Drops queued turns, a turn in progress and the phase. */
    public void clear() {
        this.pending = 0;
        this.turning = false;
        this.turnDir = 0;
        this.setPhase(0);
    }

    public void prepare() {
        this.rotation = this.startRotation;
        this.clear();
        this.updatePositions();
    }

    public void prepareVariant() {
        this.rotation = this.variantRotation;
        this.clear();
        this.updatePositions();
    }

    public boolean isUsable(Slot slot) {
        return slot.type >= 0;
    }

    /** A free usable slot picked at random, or null. */
    public Slot nextFreeSlot() {
        int free = 0;
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i].type >= 0 && this.slots[i].occupant == null) {
                ++free;
            }
        }
        if (free == 0) {
            return null;
        }
        int pick = GameScreen.randomInt(free);
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i].type >= 0 && this.slots[i].occupant == null && pick-- == 0) {
                return this.slots[i];
            }
        }
        return null;
    }

    /** The usable slots in index order, one per call after reset; then null. */
    public Slot nextSpawnSlot() {
        while (this.spawnCursor < this.slots.length) {
            Slot s = this.slots[this.spawnCursor++];
            if (s.type >= 0) {
                return s;
            }
        }
        return null;
    }

    public int unitCapacity() {
        int count = 0;
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i].type >= 0) {
                ++count;
            }
        }
        return count;
    }

    /** The lowest free slot of the column that holds colour group `group` when sorted. */
    public Slot slotAt(int group) {
        int column = this.sortColumns.length > 0 ? this.sortColumns[group % this.sortColumns.length]
                : group % this.width;
        Slot best = null;
        for (int r = 0; r < this.height; ++r) {
            Slot s = this.grid[column][r];
            if (s != null && s.type >= 0 && s.occupant == null
                    && (best == null || s.screenY(true) > best.screenY(true))) {
                best = s;
            }
        }
        return best;
    }

    public Slot slotByIndex(int index) {
        return this.slots[index];
    }

    /** Linked slots of `s`, the bridge to the partner board included; returns their number. */
    int neighbours(Slot s, Slot[] out) {
        int count = 0;
        for (int i = 0; i < s.links.length; ++i) {
            out[count++] = s.links[i];
        }
        Board other = this.partner;
        if (other != null && s.row == this.bridgeRow && other.bridgeRow >= 0 && other.width == this.width) {
            int column = (s.offset + this.rotation - other.rotation + 2 * this.width) % this.width;
            Slot next = other.grid[column][other.bridgeRow];
            if (next != null) {
                out[count++] = next;
            }
        }
        return count;
    }

    /** Flood-fill buffer large enough for every slot of every board. */
    static Slot[] fillBuffer() {
        return fill;
    }

    /** Offset from the centre where `s` is shown during a turn. */
    int shownOffset(Slot s, boolean wantX) {
        long elapsed = LevelScreen.now - this.turnStart;
        if (elapsed > TURN_TIME) {
            elapsed = TURN_TIME;
        }
        double step = this.rotation + (double) (this.turnDir * elapsed) / TURN_TIME;
        return this.place(s, step, wantX);
    }

    private int place(Slot s, double step, boolean wantX) {
        double angle = Math.PI * (2 * (s.offset + step) + this.halfStep) / this.width;
        double r = this.radii[s.row];
        double v = wantX ? r * Math.sin(angle) : -r * Math.cos(angle);
        return (int) Math.floor(v + 0.5);
    }

    private void updatePositions() {
        for (int i = 0; i < this.slots.length; ++i) {
            Slot s = this.slots[i];
            s.logicalX = this.place(s, this.rotation, true);
            s.logicalY = this.place(s, this.rotation, false);
        }
    }

    private int extent() {
        return this.radii.length == 0 ? 0 : this.radii[this.radii.length - 1] + 8;
    }

    /**
     * Draws the wheel: its background (the primary board covers the partner's too, leaving the
     * hub free), the spokes and cross ring, and one tile per slot.
     */
    public void paint(Graphics g) {
        if (this.radii.length == 0) {
            return;
        }
        if (this.game.primaryBoard == this) {
            int e = this.extent();
            if (this.partner != null && this.partner.extent() > e) {
                e = this.partner.extent();
            }
            int h = (int) (this.radii[0] * Math.cos(Math.PI / this.width) * 0.7071) - 5;
            if (h < 0) {
                h = 0;
            }
            g.setColor(this.backColor);
            g.fillRect(this.x - e, this.y - e, 2 * e, e - h);
            g.fillRect(this.x - e, this.y + h, 2 * e, e - h);
            g.fillRect(this.x - e, this.y - h, e - h, 2 * h);
            g.fillRect(this.x + h, this.y - h, e - h, 2 * h);
        }
        g.setColor(this.lineColor);
        for (int i = 0; i < this.slots.length; ++i) {
            Slot s = this.slots[i];
            for (int k = 0; k < s.links.length; ++k) {
                Slot next = s.links[k];
                if (next.index > s.index) {
                    g.drawLine(s.screenX(false), s.screenY(false), next.screenX(false), next.screenY(false));
                }
            }
        }
        Sprite tile = this.spriteId >= 0 ? this.game.game.getSprite(this.spriteId) : null;
        for (int i = 0; i < this.slots.length; ++i) {
            Slot s = this.slots[i];
            if (s.type < 0) {
                continue;
            }
            if (tile != null) {
                tile.drawAnchored(g, s.screenX(false), s.screenY(false), 3);
            } else {
                g.setColor(this.tileColor);
                g.fillRect(s.screenX(false) - 6, s.screenY(false) - 6, 12, 12);
            }
        }
    }

    /** Rotation, scramble phase and each slot's unit (kind, colour, lives, moved). */
    public void save(DataOutputStream out) throws IOException {
        out.writeByte(this.rotation);
        out.writeBoolean(this.phase == -1);
        out.writeByte(this.slots.length);
        for (int i = 0; i < this.slots.length; ++i) {
            Walker w = this.slots[i].occupant;
            if (w == null) {
                out.writeByte(-1);
            } else {
                out.writeByte(w.kind);
                out.writeByte(w.palette);
                out.writeByte(w.lives);
                out.writeBoolean(w.isPaused);
            }
        }
    }

    /** Reads what save wrote; each saved unit is the LevelScreen's next unit (nextUnit). */
    public void load(DataInputStream in) throws IOException {
        this.clear();
        this.rotation = in.readByte();
        if (in.readBoolean()) {
            this.phase = -1;
        }
        int count = in.readByte();
        for (int i = 0; i < count; ++i) {
            int kind = in.readByte();
            if (kind == -1) {
                continue;
            }
            Slot s = this.slots[i];
            Walker w = this.game.nextUnit();
            w.startAction(s, kind, in.readByte());
            w.lives = in.readByte();
            w.isPaused = in.readBoolean();
            w.direction = 0;
            s.reserve(w);
            int special = kind == 1 ? 0 : kind == 2 ? 1 : kind == 4 ? 2 : kind == 8 ? 3 : -1;
            if (special != -1) {
                this.game.slotUnits[special] = this.game.unitCursor - 1;
            }
        }
        this.updatePositions();
    }

    public void dispose() {
        this.slots = new Slot[0];
        this.grid = new Slot[0][];
        this.partner = null;
    }

    /** Reads a layout (format in the class comment) and rebuilds the slots from it. */
    public void readLayout(InputStream in) {
        int[] cells = new int[0];
        try {
            String word;
            while ((word = GameBase.readWord(in)) != null) {
                if (word.equals("columns")) {
                    this.width = number(in);
                } else if (word.equals("rows")) {
                    this.height = number(in);
                } else if (word.equals("radii")) {
                    this.radii = numbers(in, this.height);
                } else if (word.equals("angle")) {
                    this.halfStep = number(in);
                } else if (word.equals("start")) {
                    this.startRotation = number(in);
                } else if (word.equals("variant")) {
                    this.variantRotation = number(in);
                } else if (word.equals("cross")) {
                    this.crossRows = numbers(in, number(in));
                } else if (word.equals("links")) {
                    this.ringLinks = numbers(in, 2 * number(in));
                } else if (word.equals("bridge")) {
                    this.bridgeRow = number(in);
                } else if (word.equals("rowoffset")) {
                    this.rowOffset = number(in);
                } else if (word.equals("sort")) {
                    this.sortColumns = numbers(in, number(in));
                } else if (word.equals("sprite")) {
                    this.spriteId = number(in);
                } else if (word.equals("colors")) {
                    this.backColor = Integer.parseInt(GameBase.readWord(in), 16);
                    this.lineColor = Integer.parseInt(GameBase.readWord(in), 16);
                    this.tileColor = Integer.parseInt(GameBase.readWord(in), 16);
                } else if (word.equals("slots")) {
                    cells = numbers(in, 3 * number(in));
                }
            }
        } catch (IOException e) {
        }
        this.build(cells);
    }

    private void build(int[] cells) {
        this.grid = new Slot[this.width][this.height];
        this.slots = new Slot[cells.length / 3];
        for (int i = 0; i < this.slots.length; ++i) {
            Slot s = new Slot(this, i, cells[3 * i], cells[3 * i + 1], cells[3 * i + 2]);
            this.slots[i] = s;
            this.grid[s.offset][s.row] = s;
        }
        Slot[] near = new Slot[4];
        for (int i = 0; i < this.slots.length; ++i) {
            Slot s = this.slots[i];
            int count = 0;
            if (s.type >= 0) {
                count = this.link(near, count, s.offset, s.row - 1);
                count = this.link(near, count, s.offset, s.row + 1);
                int left = (s.offset + this.width - 1) % this.width;
                if (this.crosses(s.row, left)) {
                    count = this.link(near, count, left, s.row);
                }
                if (this.crosses(s.row, s.offset)) {
                    count = this.link(near, count, (s.offset + 1) % this.width, s.row);
                }
            }
            s.links = new Slot[count];
            System.arraycopy(near, 0, s.links, 0, count);
        }
        int total = this.slots.length + (this.partner == null ? 0 : this.partner.slots.length);
        if (fill.length < total) {
            fill = new Slot[total];
        }
        this.spawnCursor = 0;
        this.rotation = this.startRotation;
        this.clear();
        this.updatePositions();
    }

    /** True if the ring `row` links `column` to the next column. */
    private boolean crosses(int row, int column) {
        for (int i = 0; i < this.crossRows.length; ++i) {
            if (this.crossRows[i] == row) {
                return true;
            }
        }
        for (int i = 0; i < this.ringLinks.length; i += 2) {
            if (this.ringLinks[i] == row && this.ringLinks[i + 1] == column) {
                return true;
            }
        }
        return false;
    }

    private int link(Slot[] near, int count, int column, int row) {
        if (row >= 0 && row < this.height) {
            Slot s = this.grid[column][row];
            if (s != null && s.type >= 0) {
                near[count++] = s;
            }
        }
        return count;
    }

    private static int[] numbers(InputStream in, int count) throws IOException {
        int[] values = new int[count];
        for (int i = 0; i < count; ++i) {
            values[i] = number(in);
        }
        return values;
    }

    private static int number(InputStream in) throws IOException {
        return Integer.parseInt(GameBase.readWord(in));
    }
}
