import javax.microedition.lcdui.Graphics;

/**
 * One place on a Board that can hold a unit (Walker): a column (spoke) and a row (ring) of the
 * wheel. Holds the occupant, finds where the occupant rolls next and counts same-colour groups.
 * A Slot made with Slot(x, y) has no board; it is a fixed point of the tutorial picture.
 */
public final class Slot {
    /** Walkers whose screen y is this close to a line slot are on its line. */
    private static final int LINE_REACH = 5;

    public Board board;
    public int index;
    public int type;
    public int mark;
    public int offset;
    public int offsetX;
    public int offsetY;
    public boolean visited;
    public boolean busy;
    int row;
    Slot[] links = new Slot[0];
    Walker occupant;
    int logicalX;
    int logicalY;
    private boolean rolled;
    private int markTime;

    public Slot(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    Slot(Board board, int index, int column, int row, int type) {
        this.board = board;
        this.index = index;
        this.offset = column;
        this.row = row;
        this.type = type;
    }

    /**
     * Offset from the board centre. logical: at the board's rotation, which gravity uses; else
     * where the slot is shown, which follows a turn in progress.
     */
    public int offsetX(boolean logical) {
        if (this.board == null) {
            return this.offsetX;
        }
        if (logical || !this.board.turning) {
            return this.logicalX;
        }
        return this.board.shownOffset(this, true);
    }

    public int offsetY(boolean logical) {
        if (this.board == null) {
            return this.offsetY;
        }
        if (logical || !this.board.turning) {
            return this.logicalY;
        }
        return this.board.shownOffset(this, false);
    }

    public int screenX(boolean logical) {
        return (this.board == null ? 0 : this.board.x) + this.offsetX(logical);
    }

    public int screenY(boolean logical) {
        return (this.board == null ? 0 : this.board.y) + this.offsetY(logical);
    }

    /** A walker that arrives by rolling (moveState 2) has moved since it appeared. */
    public void reserve(Walker walker) {
        this.occupant = walker;
        if (walker.moveState == 2) {
            walker.isPaused = true;
            this.rolled = true;
        }
    }

    public void release(Walker walker) {
        if (this.occupant == walker) {
            this.occupant = null;
            this.rolled = false;
        }
    }

    public void removeWalker(Walker walker) {
        if (this.occupant == walker) {
            this.occupant = null;
        }
    }

    /** The free linked slot lowest on screen, at least 2 px below this one, or null. */
    public Slot findTarget() {
        Slot[] near = new Slot[5];
        int count = this.board.neighbours(this, near);
        Slot best = null;
        int bestY = this.screenY(true) + 1;
        for (int i = 0; i < count; ++i) {
            Slot next = near[i];
            int y = next.screenY(true);
            if (next.type >= 0 && next.occupant == null && y > bestY && !next.claimed()) {
                best = next;
                bestY = y;
            }
        }
        return best;
    }

    /** True if a walker is about to move here (it chose this slot but has not reserved it). */
    private boolean claimed() {
        Walker[] units = this.board.game.units;
        for (int i = 0; i < units.length; ++i) {
            if (units[i].moveState == 2 && units[i].target == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Size of the linked group of units of this colour that holds this slot; jokers (kind 1)
     * join any colour. With record, a group of 3 or more is queued as the game's current group
     * and shown matched; a smaller one drops a matched pose it no longer has.
     */
    public int countAt(int palette, boolean record) {
        Slot[] found = Board.fillBuffer();
        Slot[] near = new Slot[5];
        int count = 0;
        this.visited = true;
        found[count++] = this;
        for (int i = 0; i < count; ++i) {
            int n = found[i].board.neighbours(found[i], near);
            for (int k = 0; k < n; ++k) {
                Slot next = near[k];
                Walker w = next.occupant;
                if (!next.visited && w != null
                        && (w.kind == 1 || (w.kind == 0 || w.kind == 2) && w.palette == palette)) {
                    next.visited = true;
                    found[count++] = next;
                }
            }
        }
        LevelScreen game = this.board.game;
        for (int i = 0; i < count; ++i) {
            found[i].visited = false;
            Walker w = found[i].occupant;
            if (!record || w == null) {
                continue;
            }
            if (count >= 3) {
                game.queueUnit(w);
                w.dirty = true;
                if (w.direction != 1) {
                    if (w.direction != 3) {
                        LevelScreen.boardChanged = true;
                        w.setState(5, 0);
                    }
                    w.direction = 1;
                }
            } else if (w.kind != 1 && w.direction == 1) {
                w.setState(6, 0);
                w.direction = 0;
            }
        }
        return count;
    }

    /**
     * For the kind-8 unit here: every plain unit of each colour it touches joins the current
     * group. Returns the number of those colours.
     */
    public int countMatched() {
        Slot[] near = new Slot[5];
        int count = this.board.neighbours(this, near);
        LevelScreen game = this.board.game;
        int seen = 0;
        int colours = 0;
        for (int i = 0; i < count; ++i) {
            Walker w = near[i].occupant;
            if (w != null && w.kind == 0 && w.palette >= 0 && (seen & 1 << w.palette) == 0) {
                seen |= 1 << w.palette;
                game.queueUnitsOfColor(w.palette);
                ++colours;
            }
        }
        if (colours > 0) {
            game.groupKinds[game.groupIndex] = 1;
        }
        return colours;
    }

    /** Queues every unit but kind 2 on the screen line through this slot. */
    public void markLine() {
        LevelScreen game = this.board.game;
        int y = this.screenY(false);
        for (int i = 0; i < game.units.length; ++i) {
            Walker w = game.units[i];
            if (w.direction != 2 && w.kind != 2 && w.tile != null) {
                int dy = w.tile.screenY(false) - y;
                if (dy >= -LINE_REACH && dy <= LINE_REACH) {
                    game.queueUnit(w);
                }
            }
        }
    }

    /** True while the unit here has rolled in and not yet paid for it (finishMove). */
    public boolean canMove() {
        return this.rolled;
    }

    public void finishMove() {
        this.rolled = false;
    }

    /** Moves the unit here one row outward, if that slot is free. */
    public void shiftForward(int fromX, int fromY, int axis) {
        this.shift(1);
    }

    /** Moves the unit here one row inward, if that slot is free. */
    public void shiftBack(int fromX, int fromY, int axis) {
        this.shift(-1);
    }

    private void shift(int step) {
        int to = this.row + step;
        Walker w = this.occupant;
        if (w == null || to < 0 || to >= this.board.height) {
            return;
        }
        Slot next = this.board.grid[this.offset][to];
        if (next == null || next.occupant != null) {
            return;
        }
        this.release(w);
        next.reserve(w);
        w.moveTo(next);
        w.active = true;
    }

    /** Mark 1 is a short highlight; it ends by itself after a few frames. */
    public void setMark(int mark) {
        this.mark = mark;
        this.markTime = mark == 1 ? 4 : 0;
        this.busy = mark == 1;
    }

    public void update() {
        if (this.markTime > 0) {
            --this.markTime;
            if (this.markTime == 0) {
                this.mark = 0;
                this.busy = false;
            }
        }
    }

    public void drawFront(Graphics g) {
        if (this.mark == 1) {
            g.setColor(0xffffff);
            g.drawRect(this.screenX(false) - 6, this.screenY(false) - 6, 12, 12);
        }
    }
}
