/*
 * A board piece that sits in a Slot, slides to another slot over 200 ms, runs a small timed action
 * state machine and draws itself from sprites fetched through its LevelScreen. startAction places
 * it and sets its kind. moveTo starts a slide, which updateMove or checkMoving end once 200 ms
 * have passed, while paint or paintAt interpolate between the two slots. setState starts an
 * action, and each tickState call advances it one step and reports whether the piece is still
 * busy. actionState and stepCounter are shared by tickState and paintSprite, so each step count
 * selects both the next transition and the frame drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class Walker {
    public LevelScreen game;
    /**
     * Selects the sprite set. Only kinds 0, 1, 2, 4, 8 and 100 are drawn.
     */
    public int kind;
    /**
     * Animation column for kinds 1, 2 and 8. Each paint advances it, so the cycle speed follows
     * the paint rate rather than time.
     */
    public int frame;
    public boolean isPaused = false;
    /**
     * Picks the damaged frame at column (3 - lives) * 10, so values 0 to 3 stay on the sheet.
     * Hitting 0 at the end of action 7 turns the piece into kind 0.
     */
    public int lives;
    public int palette;
    /**
     * Copied back into palette at step 3 of action 8.
     */
    public int paletteBase;
    /**
     * Start slot of the current slide; paint interpolates from here toward tile.
     */
    public Slot prevTile;
    public Slot tile;
    public Slot target = null;
    /**
     * 1 while sliding, 0 otherwise.
     */
    public int moveState;
    private long startTime;
    /**
     * Only updateMove and checkMoving refresh it, so paint shows the position as of the last of
     * those calls.
     */
    private long elapsed;
    public boolean dirty = false;
    public boolean active = false;
    public boolean blocked = false;
    public boolean showTarget = false;
    public boolean done = false;
    /**
     * 0, 1 and 2 choose frames; for most kinds 1 and 2 share the same frame.
     */
    public int direction;
    /**
     * -1 means removed and not drawn, 0 idle, and 1 to 8 are timed actions advanced by tickState.
     */
    public int actionState = 0;
    public int stepCounter = 0;
    /**
     * Both tables are indexed by directionIndex, 0 to 11. dirFrames picks the 24-pixel arrow
     * column and dirTransforms its transform. Index 4, for example, draws column 48 with
     * transform 2.
     */
    private static int[] dirFrames = new int[]{0, 1, 2, 3, 2, 1, 0, 2, 1, 0, 1, 2};
    private static int[] dirTransforms = new int[]{0, 0, 0, 0, 2, 2, 2, 3, 3, 1, 1, 1};

    public Walker() {
    }

    public Walker(LevelScreen game) {
        this.game = game;
    }

    public final int getX() {
        return this.tile.screenX(false);
    }

    public final int getY() {
        return this.tile.screenY(false);
    }

    private int getOffsetX() {
        return this.tile.offsetX;
    }

    private int getOffsetY() {
        return this.tile.offsetY;
    }

    /**
     * Resetting frame only for kinds 1, 8 and 2 matches the kinds whose paint cycles it. Clearing
     * moveState and actionState drops any slide or action in progress.
     */
    public final void startAction(Slot slot, int kind, int palette) {
        this.tile = slot;
        this.kind = kind;
        if (kind == 1 || kind == 8 || kind == 2) {
            this.frame = 0;
        }

        this.palette = palette;
        this.moveState = 0;
        this.actionState = 0;
    }

    /**
     * Same effect as startAction.
     */
    public final void startActionAlt(Slot slot, int kind, int palette) {
        this.tile = slot;
        this.kind = kind;
        if (kind == 1 || kind == 8 || kind == 2) {
            this.frame = 0;
        }

        this.palette = palette;
        this.moveState = 0;
        this.actionState = 0;
    }

    /**
     * elapsed starts at 0, so a paint before the next update draws the piece still at prevTile.
     */
    public final void moveTo(Slot slot) {
        this.prevTile = this.tile;
        this.tile = slot;
        this.moveState = 1;
        this.startTime = LevelScreen.now;
        this.elapsed = 0L;
    }

    /**
     * Same as moveTo(Slot), except the caller supplies the start time instead of LevelScreen.now.
     */
    public final void moveTo(Slot slot, long startTime) {
        this.prevTile = this.tile;
        this.tile = slot;
        this.moveState = 1;
        this.startTime = startTime;
        this.elapsed = 0L;
    }

    /**
     * With finish true the slide ends at once. Otherwise it ends when LevelScreen.now is at least
     * 200 ms past startTime. The returned 1 means the slide is still in progress.
     */
    public final int updateMove(boolean finish) {
        if (this.moveState == 1) {
            if (finish) {
                this.moveState = 0;
            } else {
                this.elapsed = LevelScreen.now - this.startTime;
                if (this.elapsed >= 200L) {
                    this.moveState = 0;
                }
            }
        }

        return this.moveState;
    }

    /**
     * Measures against game.game.clock rather than LevelScreen.now. Returns false only on the call
     * where the 200 ms run out, and true both while sliding and when no slide was running.
     */
    public final boolean checkMoving() {
        if (this.moveState == 1) {
            this.elapsed = this.game.game.clock - this.startTime;
            if (this.elapsed >= 200L) {
                this.moveState = 0;
                return false;
            }
        }

        return true;
    }

    /**
     * Only idle (0), removed (-1) or the short action 1 can be replaced; actions 2 to 8 run to
     * their end before a new one is accepted.
     */
    public final void setState(int state, int step) {
        if (this.actionState == 0 || this.actionState == -1 || this.actionState == 1) {
            this.actionState = state;
            this.stepCounter = step;
        }
    }

    public final void resetState() {
        this.actionState = 0;
    }

    /**
     * Advances one step. simulated makes actions 3 and 5 report busy for their last steps, and
     * stops actions 7 and 8 from writing to the level.
     */
    public final boolean tickState(boolean simulated) {
        boolean busy = false;
        switch(this.actionState) {
            // Never busy. Starting at step 0, the fourth tick pushes the counter to 4 and returns
            // to idle.
            case 1:
                ++this.stepCounter;
                if (this.stepCounter > 3) {
                    this.actionState = 0;
                }
                break;
            // The counter stops at 2, and tickState never leaves this state on its own; resetState
            // does.
            case 2:
                if (this.stepCounter < 2) {
                    ++this.stepCounter;
                }
                break;
            // From step 0, ticks 1 to 3 return busy, and ticks 4 and 5 return simulated. On tick 5
            // the piece goes idle and, for kinds 1, 8 and 2, its frame resets.
            case 3:
                ++this.stepCounter;
                busy = true;
                if (this.stepCounter >= 5) {
                    this.actionState = 0;
                    if (this.kind == 1 || this.kind == 8 || this.kind == 2) {
                        this.frame = 0;
                    }
                }

                if (this.stepCounter >= 4) {
                    busy = simulated;
                }
                break;
            // On the fourth tick from step 0, the piece takes itself off its tile and enters -1,
            // which paintSprite skips.
            case 4:
                ++this.stepCounter;
                busy = true;
                if (this.stepCounter >= 4) {
                    this.actionState = -1;
                    this.tile.removeWalker(this);
                    busy = false;
                }
                break;
            // Two ticks from step 0, each returning simulated.
            case 5:
                ++this.stepCounter;
                busy = simulated;
                if (this.stepCounter > 1) {
                    this.actionState = 0;
                }
                break;
            // Two ticks from step 0, never busy.
            case 6:
                ++this.stepCounter;
                if (this.stepCounter > 1) {
                    this.actionState = 0;
                }
                break;
            // Busy for four ticks. A piece out of lives becomes kind 0, and outside simulation the
            // level's entry at index 2 in slotUnits is cleared to -1 and its cooldown is set to
            // placedCount.
            case 7:
                ++this.stepCounter;
                busy = true;
                if (this.stepCounter >= 4) {
                    this.actionState = 0;
                    if (this.lives == 0) {
                        this.kind = 0;
                        if (!simulated) {
                            this.game.slotUnits[2] = -1;
                            this.game.slotCooldowns[2] = this.game.placedCount;
                        }
                    }
                }
                break;
            // Busy for six ticks. The palette returns to paletteBase on tick 3, and tick 7 ends
            // the action and, outside simulation, calls markStarted.
            case 8:
                ++this.stepCounter;
                busy = true;
                if (this.stepCounter == 3) {
                    this.palette = this.paletteBase;
                }

                if (this.stepCounter >= 7) {
                    this.actionState = 0;
                    if (!simulated) {
                        this.game.markStarted();
                    }

                    busy = false;
                }
        }

        return busy;
    }

    /**
     * Linear slide: tile x 100, prevTile x 60 and elapsed 50 give 100 - 40 * 150 / 200 = 70.
     * Because elapsed is a long, the product is computed in long arithmetic.
     */
    public final void paint(Graphics g, boolean showArrow) {
        if (this.tile == null) {
            return;
        }
        int x = this.getX();
        int y = this.getY();
        if (this.moveState == 1) {
            x = (int)(x - (x - this.prevTile.screenX(false)) * (200L - this.elapsed) / 200L);
            y = (int)(y - (y - this.prevTile.screenY(false)) * (200L - this.elapsed) / 200L);
        }

        paintSprite(g, showArrow, x, y);
    }

    /**
     * Same interpolation as paint, but from slot offsets added to a caller-given origin, and never
     * with the target arrow.
     */
    public final void paintAt(Graphics g, int originX, int originY) {
        if (this.tile == null) {
            return;
        }
        int x = originX + this.getOffsetX();
        int y = originY + this.getOffsetY();
        if (this.moveState == 1) {
            x = (int)(x - (x - (originX + this.prevTile.offsetX)) * (200L - this.elapsed) / 200L);
            y = (int)(y - (y - (originY + this.prevTile.offsetY)) * (200L - this.elapsed) / 200L);
        }

        paintSprite(g, false, x, y);
    }

    /**
     * Draws one frame centred on (x, y). Most cells are 10 by 10 pixels, and the column is picked
     * from actionState, stepCounter, kind and direction.
     */
    private void paintSprite(Graphics g, boolean showArrow, int x, int y) {
        Sprite base = this.loadSprite(118);
        if (this.actionState == -1) {
            return;
        }
        // Step 0 shows the first cell of sprite 15. Later steps draw the piece plus a 20-pixel
        // overlay from sprite 125 at column (3 - step) * 20, so steps 1 to 3 use columns 40, 20
        // and 0, the reverse of action 8.
        if (this.actionState == 7) {
            if (this.stepCounter == 0) {
                this.loadSprite(15).drawFrame(g, x, y, 0, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }

            if (this.lives > 0) {
                Sprite damaged = this.loadSprite(119);
                damaged.setPalette(this.palette);
                damaged.drawFrame(g, x, y, (3 - this.lives) * 10, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                base.setPalette(this.palette);
                base.drawFrame(g, x, y, 0, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
            }

            this.loadSprite(125).drawFrame(g, x, y, (3 - this.stepCounter) * 20, 0, 20, 20, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // Steps 0 to 2 overlay sprite 125 at columns 0, 20 and 40, and step 3 shows sprite 15.
        // Steps 4 to 6 draw the piece at columns (6 - step) * 10, giving 20, 10 and 0.
        if (this.actionState == 8) {
            if (this.stepCounter < 3) {
                base.setPalette(this.palette);
                base.drawFrame(g, x, y, 0, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                this.loadSprite(125).drawFrame(g, x, y, this.stepCounter * 20, 0, 20, 20, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }

            if (this.stepCounter == 3) {
                this.loadSprite(15).drawFrame(g, x, y, 0, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }

            base.setPalette(this.palette);
            base.drawFrame(g, x, y, (6 - this.stepCounter) * 10, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // Steps 0, 1 and 2 draw columns 0, 1 and 2, and step 3 falls back to column 1. Pieces of
        // other kinds are not drawn during this action.
        if (this.actionState == 1) {
            int column = this.stepCounter;
            if (this.stepCounter > 2) {
                column = 1;
            }

            if (this.kind == 0) {
                base.setPalette(this.palette);
                base.drawFrame(g, x, y, column * 10, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
            }

            return;
        }
        // Step 0 draws sprite 122 whole and step 1 draws sprite 15. From step 2 the frame is
        // kind-specific: for kind 0 column (4 - step) * 10 runs 20, 10, 0, and for kind 100 column
        // (step - 2) * 12 runs 0, 12, 24.
        if (this.actionState == 3) {
            if (this.stepCounter == 0) {
                this.loadSprite(122).draw(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }

            if (this.stepCounter == 1) {
                this.loadSprite(15).drawFrame(g, x, y, 0, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }

            if (this.kind == 0) {
                base.setPalette(this.palette);
                base.drawFrame(g, x, y, (4 - this.stepCounter) * 10, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }

            if (this.kind == 100) {
                this.loadSprite(14).drawFrame(g, x, y, (this.stepCounter - 2) * 12, 0, 12, 12, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }

            if (this.kind == 4) {
                Sprite sprite = this.loadSprite(119);
                sprite.setPalette(this.palette);
                sprite.drawFrame(g, x, y, 0, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }

            if (this.kind == 1) {
                this.loadSprite(123).drawFrame(g, x, y, (this.stepCounter - 2) * 10, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }

            if (this.kind == 8) {
                this.loadSprite(126).drawFrame(g, x, y, 0, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }

            if (this.kind == 2) {
                Sprite sprite = this.loadSprite(124);
                sprite.setPalette(this.palette);
                sprite.drawFrame(g, x, y, 0, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
        } else {
            // Steps the sprite 15 strip forward one 10-pixel cell per tick.
            if (this.actionState == 4 && this.stepCounter >= 0) {
                this.loadSprite(15).drawFrame(g, x, y, this.stepCounter * 10, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }

            // Idle and action 2 use the direction-driven frames; actions 5 and 6 take the fixed
            // frames in the else branch.
            if (this.actionState != 5 && this.actionState != 6) {
                if (this.kind == 0) {
                    base.setPalette(this.palette);
                    int column = 0;
                    if (this.direction == 0) {
                        column = 0;
                    } else if (this.direction == 1 || this.direction == 2) {
                        column = 4;
                    }

                    base.drawFrame(g, x, y, column * 10, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    Sprite sprite;
                    if (this.kind == 100) {
                        this.loadSprite(14).drawFrame(g, x, y, 24, 0, 12, 12, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (this.kind == 4) {
                        sprite = this.loadSprite(119);
                        sprite.setPalette(this.palette);
                        sprite.drawFrame(g, x, y, (3 - this.lives) * 10, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        int column;
                        if (this.kind == 1) {
                            int row = 0;
                            if (this.direction == 0) {
                                row = 0;
                            } else if (this.direction == 1 || this.direction == 2) {
                                row = 2;
                            }

                            this.loadSprite(123).drawFrame(g, x, y, this.frame * 10, row * 10, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                            ++this.frame;
                            if (this.frame >= 4) {
                                this.frame = 0;
                            }
                        } else {
                            Sprite other;
                            if (this.kind == 2) {
                                // With direction 2 a kind-2 piece draws nothing and returns before
                                // the arrow.
                                if (this.direction == 2) {
                                    return;
                                }

                                sprite = this.loadSprite(124);
                                column = 0;
                                if (this.direction == 1) {
                                    column = 1;
                                } else {
                                    // Any direction other than 1 toggles frame between 0 and 1 on
                                    // each paint.
                                    ++this.frame;
                                    if (this.frame > 1) {
                                        this.frame = 0;
                                    }

                                    column = this.frame;
                                }

                                sprite.setPalette(this.palette);
                                sprite.drawFrame(g, x, y, column * 10, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (this.kind == 8) {
                                other = this.loadSprite(126);
                                // Other direction values draw nothing for kind 8.
                                if (this.direction == 0) {
                                    this.frame = 0;
                                    other.drawFrame(g, x, y, 0, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                                } else if (this.direction == 1 || this.direction == 2) {
                                    ++this.frame;
                                    if (this.frame >= 3) {
                                        this.frame = 0;
                                    }

                                    other.drawFrame(g, x, y, (2 + this.frame) * 10, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                        }
                    }
                }

                // Needs target set whenever showTarget is true. The arrow tables turn the
                // direction index into a 24-pixel column and a transform.
                if (this.showTarget && showArrow) {
                    Sprite arrow = this.loadSprite(127);
                    int dir = directionIndex(x, y, this.target.screenX(false), this.target.screenY(false));
                    if (dir != -1) {
                        arrow.setTransform(dirTransforms[dir]);
                        arrow.drawFrame(g, x, y, dirFrames[dir] * 24, 0, 24, 24, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            } else {
                // Fixed frames for actions 5 and 6: column 30 for kind 0, row 10 with a cycling
                // frame for kind 1, and column 10 for kinds 8 and 2.
                if (this.kind == 0) {
                    base.setPalette(this.palette);
                    base.drawFrame(g, x, y, 30, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }

                if (this.kind == 1) {
                    this.loadSprite(123).drawFrame(g, x, y, this.frame * 10, 10, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                    ++this.frame;
                    if (this.frame >= 4) {
                        this.frame = 0;
                    }

                    return;
                }

                if (this.kind == 8) {
                    this.loadSprite(126).drawFrame(g, x, y, 10, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }

                if (this.kind == 2) {
                    Sprite sprite = this.loadSprite(124);
                    sprite.setPalette(this.palette);
                    sprite.drawFrame(g, x, y, 10, 0, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
            }
        }
    }

    // Maps the offset from (x, y) to (targetX, targetY) onto one of 12 clock-like directions, or -1.
    private static int directionIndex(int x, int y, int targetX, int targetY) {
        // Straight lines go to 0 (target above), 6 (below or same point), 9 (left) or 3 (right).
        // Otherwise the side of the target and whether dy is at least dx choose the index, with
        // ties going to the more vertical index. A target 10 right and 4 up gives 2, which draws
        // column 48 untransformed.
        int index = -1;
        if (x == targetX) {
            if (y > targetY) {
                index = 0;
            } else {
                index = 6;
            }
        } else if (y == targetY) {
            if (x > targetX) {
                index = 9;
            } else {
                index = 3;
            }
        } else if (x < targetX) {
            int dy = Math.abs(targetY - y);
            int dx = Math.abs(targetX - x);
            if (y > targetY) {
                if (dy >= dx) {
                    index = 1;
                } else if (dy < dx) {
                    index = 2;
                }
            } else if (dy >= dx) {
                index = 5;
            } else if (dy < dx) {
                index = 4;
            }
        } else if (x > targetX) {
            int dy = Math.abs(targetY - y);
            int dx = Math.abs(targetX - x);
            if (y > targetY) {
                if (dy >= dx) {
                    index = 11;
                } else if (dy < dx) {
                    index = 10;
                }
            } else if (dy >= dx) {
                index = 7;
            } else if (dy < dx) {
                index = 8;
            }
        }

        return index;
    }

    /**
     * Looks the sprite up by id through the level's game on every call.
     */
    private Sprite loadSprite(int id) {
        return this.game.game.getSprite(id);
    }
}
