import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A game font read from a font resource (one text line: MIDP font size and style). It draws with
 * the system font of that size and style, in colour 0 of the palette row chosen with setPalette,
 * and places text by its own anchoring, which also allows VCENTER.
 */
public final class TextRenderer {
    public int height;
    private Font font;
    private int[][] palette;
    private int[] sets;
    private int row;

    /** sets lists the palette rows this font may use; the first one is used until setPalette. */
    public TextRenderer(InputStream stream, int[][] palette, int[] sets) {
        int size = Font.SIZE_MEDIUM;
        int style = Font.STYLE_PLAIN;
        try {
            size = Integer.parseInt(GameBase.readWord(stream));
            style = Integer.parseInt(GameBase.readWord(stream));
        } catch (IOException e) {
            // A stream that fails leaves the default font.
        }
        this.font = Font.getFont(Font.FACE_SYSTEM, style, size);
        this.height = this.font.getHeight();
        this.palette = palette;
        this.sets = sets;
        this.row = sets[0];
    }

    /** Selects palette row p for the next draws; a row not in the font's set gives its first row. */
    public void setPalette(int p) {
        this.row = this.sets[0];
        for (int i = 0; i < this.sets.length; i++) {
            if (this.sets[i] == p) {
                this.row = p;
            }
        }
    }

    public int stringWidth(String s) {
        return this.font.stringWidth(s);
    }

    /** Draws s placed by a MIDP anchor (LEFT, HCENTER or RIGHT with TOP, VCENTER or BOTTOM). */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.height;
        }
        int previousColour = g.getColor();
        Font previousFont = g.getFont();
        g.setColor(this.palette == null ? 0xffffff : this.palette[this.row][0]);
        g.setFont(this.font);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setFont(previousFont);
        g.setColor(previousColour);
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking at spaces and at '\n'. A word wider
     * than maxWidth gets a line of its own.
     */
    public String[] wrap(String text, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c != ' ' && c != '\n') {
                continue;
            }
            String word = text.substring(start, i);
            start = i + 1;
            if (word.length() > 0) {
                if (line.length() > 0 && stringWidth(line.toString()) + this.font.charWidth(' ') + stringWidth(word) > maxWidth) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
