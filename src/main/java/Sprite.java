import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A placeholder image read from a sprite resource (one text line: width, height, hex rgb, an
 * optional palette colour index, then optionally a source row and a second hex rgb used from that
 * row down, and the word outline). Every draw fills its destination rectangle with one plain
 * colour (or only outlines it): palette[selected row][colour index] when the sprite was built with
 * a palette, otherwise the rgb of the file for the source rows drawn.
 */
public final class Sprite {
    /**
     * MIDP transform for each game transform code 0..3: none, rotate 270, mirror-rotate 180 (a
     * vertical flip) and mirror-rotate 270.
     */
    private static final int[] TRANSFORMS = {0, 6, 1, 4};

    public int width;
    public int height;
    private int rgb;
    private int colourIndex;
    private int splitRow = -1;
    private int lowerRgb;
    private boolean outline;
    private int[][] palette;
    private int row;
    private int transform;

    /**
     * mode and flag name the transformed copies and the caching a real image would need. Both
     * leave a one-colour rectangle unchanged, so they are not kept.
     */
    public Sprite(InputStream stream, int size, int mode, int[][] palette, boolean flag) {
        Vector fields = readFields(stream);
        this.width = Integer.parseInt((String) fields.elementAt(0));
        this.height = Integer.parseInt((String) fields.elementAt(1));
        this.rgb = Integer.parseInt((String) fields.elementAt(2), 16);
        if (fields.size() > 3) {
            this.colourIndex = Integer.parseInt((String) fields.elementAt(3));
        }
        for (int i = 4; i < fields.size(); i++) {
            String field = (String) fields.elementAt(i);
            if (field.equals("outline")) {
                this.outline = true;
            } else {
                this.splitRow = Integer.parseInt(field);
                this.lowerRgb = Integer.parseInt((String) fields.elementAt(++i), 16);
            }
        }
        this.palette = palette;
    }

    // The words of the resource.
    private static Vector readFields(InputStream stream) {
        Vector fields = new Vector();
        try {
            String field;
            while ((field = GameBase.readWord(stream)) != null) {
                fields.addElement(field);
            }
        } catch (IOException e) {
        }
        return fields;
    }

    /** Selects the palette row used by the next draws; ignored by sprites without a palette. */
    public void setPalette(int n) {
        this.row = n;
    }

    /** On palette sprites the frame is the palette row. */
    public void setFrame(int n) {
        setPalette(n);
    }

    /** The game transform code (0..3) used by the following region draws. */
    public void setTransform(int code) {
        this.transform = TRANSFORMS[code];
    }

    /**
     * Picks the left (0) or mirrored right (1) member of a pair. A mirrored one-colour rectangle
     * looks the same, so nothing changes.
     */
    public void setVariant(int v) {
    }

    /** The whole image with its top-left corner at x, y. */
    public void draw(Graphics g, int x, int y) {
        drawAnchored(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        drawAnchored(g, x, y, anchor);
    }

    /** The whole image placed by a MIDP anchor. */
    public void drawAnchored(Graphics g, int x, int y, int anchor) {
        drawRegionAnchored(g, x, y, 0, 0, this.width, this.height, anchor);
    }

    public void draw(Graphics g, int x, int y, int srcX, int srcY, int w, int h) {
        drawRegion(g, x, y, srcX, srcY, w, h);
    }

    /** A source rectangle with its top-left corner at x, y. */
    public void drawRegion(Graphics g, int x, int y, int srcX, int srcY, int w, int h) {
        drawRegionAnchored(g, x, y, srcX, srcY, w, h, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrame(Graphics g, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        drawRegionAnchored(g, x, y, srcX, srcY, w, h, anchor);
    }

    /**
     * A w x h source rectangle placed by a MIDP anchor. Transforms that turn the image by a
     * quarter swap its width and height.
     */
    public void drawRegionAnchored(Graphics g, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        if (this.transform >= 4) {
            int t = w;
            w = h;
            h = t;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        drawTiled(g, x, y, w, h, srcX, srcY, w, h);
    }

    public void draw(Graphics g, int x, int y, int w, int h, int srcX, int srcY, int srcW, int srcH) {
        drawTiled(g, x, y, w, h, srcX, srcY, srcW, srcH);
    }

    public void drawStretched(Graphics g, int x, int y, int w, int h, int srcX, int srcY, int srcW, int srcH) {
        drawTiled(g, x, y, w, h, srcX, srcY, srcW, srcH);
    }

    /** The whole image repeated over the rectangle. */
    public void drawTiled(Graphics g, int x, int y, int w, int h) {
        drawTiled(g, x, y, w, h, 0, 0, this.width, this.height);
    }

    /**
     * Fills the destination rectangle x, y, w, h from the source strip. A zero or negative w or h
     * draws nothing, as with Graphics.fillRect.
     */
    public void drawTiled(Graphics g, int x, int y, int w, int h, int srcX, int srcY, int srcW, int srcH) {
        int previous = g.getColor();
        g.setColor(colour(srcY));
        if (this.outline) {
            g.drawRect(x, y, w - 1, h - 1);
        } else {
            g.fillRect(x, y, w, h);
        }
        g.setColor(previous);
    }

    // The selected palette row, clamped to the rows that exist, or the rgb of the source row.
    private int colour(int srcY) {
        if (this.palette == null) {
            return this.splitRow >= 0 && srcY >= this.splitRow ? this.lowerRgb : this.rgb;
        }
        int r = this.row;
        if (r >= this.palette.length) {
            r = this.palette.length - 1;
        }
        if (r < 0) {
            r = 0;
        }
        return this.palette[r][this.colourIndex];
    }
}
