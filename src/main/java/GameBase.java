import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Engine base of the game screen: a full-screen GameCanvas with a game thread that runs init()
 * once and then a frame loop (queued keys and posted commands into handleEvent, event 3 each
 * frame, update(), paint into the off-screen buffer), a resource cache filled from the package
 * table /pk and the items /r/<id>, record-store access and soft-key labels.
 *
 * The subclass overrides paint(Graphics), so a system repaint of this canvas would run the game's
 * paint on the screen instead of showing the buffer. The canvas that is shown is therefore the
 * inner View: it shows the buffer (GameCanvas's own paint) with the labels over it, and hands its
 * keys back here.
 */
public class GameBase extends GameCanvas {
    public static int screenWidth;
    public static int screenHeight;
    public static final int keyUp = -1;
    public static final int keyDown = -2;
    public static final int keyLeft = -3;
    public static final int keyRight = -4;
    /** The right soft key: loading cancel, pause menu in play, back/exit in menus. */
    public static final int softKeyRight = -7;

    /** Game time in milliseconds, taken at the start of each frame. */
    public long clock;
    public int frameCounter;

    /** Package number -> int[] {id, type, id, type, ...}, read once from /pk. */
    private static Hashtable packages;
    private final Hashtable cache = new Hashtable();

    private final Object lock = new Object();
    private final Graphics gfx;
    private View view;
    private volatile boolean running = true;
    private volatile boolean paused;
    private int period = 50;
    /** Events {Integer id, Integer param, data}; the first batch of them belong to this frame. */
    private final Vector events = new Vector();
    private int batch;
    /** Deferred items {id, type}, their number for the bar, how many are done. */
    private final Vector queue = new Vector();
    private boolean loading;
    private int count;
    private int loaded;
    private String leftKey;
    private String rightKey;

    public GameBase() {
        super(false);
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        gfx = getGraphics();
    }

    // Hooks, overridden by the game.

    public void init() {
    }

    public void update() {
    }

    public void handleEvent(int id, int param, Object data) {
    }

    public void pause() {
    }

    public void leave() {
    }

    public void destroy() {
    }

    /** Builds the object cached for one item; null caches nothing. */
    public Object loadResource(InputStream stream, int id, int size, int type) {
        try {
            switch (type) {
                case 2:
                    return new Sprite(stream, size, 0, null, false);
                case 3:
                    return new TextRenderer(stream, getPalette(0), new int[] {0, 1, 2, 3});
                case 4:
                    return readPalette(stream);
                case 5:
                    return new StringTable(stream);
            }
        } catch (Exception e) {
        }
        return null;
    }

    // Life cycle and frame loop.

    protected void showNotify() {
        if (view == null) {
            view = new View();
            Display.getDisplay(RollIt.instance).setCurrent(view);
            new Thread(view).start();
        }
    }

    public void setFrameRate(int fps) {
        period = 1000 / fps;
    }

    public void suspend() {
        synchronized (lock) {
            paused = true;
            pause();
        }
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            leave();
        }
    }

    /** Ends the frame loop; the game thread then calls destroy(). */
    public void exitApp() {
        running = false;
    }

    /** Paints the current state into the buffer and has it shown, e.g. while init() works. */
    public void requestRepaint() {
        synchronized (lock) {
            paint(gfx);
        }
        view.repaint();
    }

    private void loop() {
        clock = System.currentTimeMillis();
        init();
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                synchronized (lock) {
                    frame(start);
                }
                if (running) {
                    view.repaint();
                    view.serviceRepaints();
                }
            }
            long wait = period - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        destroy();
    }

    private void frame(long now) {
        clock = now;
        frameCounter++;
        if (loading) {
            if (!queue.isEmpty()) {
                int[] item = (int[]) queue.elementAt(0);
                queue.removeElementAt(0);
                loadItem(item[0], item[1]);
                loaded++;
                int percent = count > 0 ? loaded * 100 / count : 100;
                handleEvent(4, percent < 100 ? percent : 100, null);
            }
            if (queue.isEmpty()) {
                loading = false;
                handleEvent(6, 0, null);
            }
        }
        batch = events.size();
        while (batch > 0 && running) {
            Object[] e;
            synchronized (events) {
                e = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
                batch--;
            }
            handleEvent(((Integer) e[0]).intValue(), ((Integer) e[1]).intValue(), e[2]);
        }
        if (running) {
            handleEvent(3, 0, null);
        }
        if (running) {
            update();
            paint(gfx);
        }
    }

    // Events.

    /**
     * Queues an event (commands use ids >= 100, keys 0 and 1). The frame loop hands it to
     * handleEvent on the game thread after the caller has returned, never inside the caller.
     */
    public void postCommand(int id, int param, Object data) {
        events.addElement(new Object[] {new Integer(id), new Integer(param), data});
    }

    protected void keyPressed(int keyCode) {
        postCommand(0, convertKey(keyCode), null);
    }

    protected void keyReleased(int keyCode) {
        postCommand(1, convertKey(keyCode), null);
    }

    /** Forgets the key events not yet dispatched. */
    public void clearKeys() {
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (((Integer) ((Object[]) events.elementAt(i))[0]).intValue() < 2) {
                    events.removeElementAt(i);
                    if (i < batch) {
                        batch--;
                    }
                }
            }
        }
    }

    /** Only the soft and fire codes some phones send (-20..-22) are converted. */
    private static int convertKey(int keyCode) {
        return keyCode <= -20 && keyCode >= -22 ? RollIt.minisoyoKeyConvert(keyCode) : keyCode;
    }

    public int getGameAction(int keyCode) {
        return RollIt.minisoyoGameAction(keyCode);
    }

    public void setLeftSoftKey(String label) {
        leftKey = label;
    }

    public void setRightSoftKey(String label) {
        rightKey = label;
    }

    // Resources.

    /** Loads package pkg's items now (no events), or queues them for the frame loop. */
    public void loadResource(int pkg, boolean now) {
        int[] items = items(pkg);
        for (int i = 0; i + 1 < items.length; i += 2) {
            if (now) {
                loadItem(items[i], items[i + 1]);
            } else {
                queue.addElement(new int[] {items[i], items[i + 1]});
            }
        }
        if (!now) {
            loading = true;
        }
    }

    public void unloadResource(int pkg) {
        int[] items = items(pkg);
        for (int i = 0; i < items.length; i += 2) {
            cache.remove(new Integer(items[i]));
        }
    }

    /** Starts a new deferred batch of count items (the 100 % of the progress events). */
    public void setStyle(int count) {
        this.count = count;
        loaded = 0;
        loading = false;
        queue.removeAllElements();
    }

    private void loadItem(int id, int type) {
        byte[] bytes;
        try {
            InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/r/").append(id).toString());
            bytes = readAll(in);
            in.close();
        } catch (IOException e) {
            return;
        }
        Object res = loadResource(new ByteArrayInputStream(bytes), id, bytes.length, type);
        if (res != null) {
            cache.put(new Integer(id), res);
        }
    }

    private int[] items(int pkg) {
        if (packages == null) {
            packages = new Hashtable();
            try {
                InputStream in = getClass().getResourceAsStream("/pk");
                byte[] text = readAll(in);
                in.close();
                int start = 0;
                for (int i = 0; i <= text.length; i++) {
                    if (i == text.length || text[i] == '\n') {
                        int[] line = parseInts(text, start, i, 10);
                        if (line.length > 0 && text[start] != '#') {
                            int[] rest = new int[line.length - 1];
                            System.arraycopy(line, 1, rest, 0, rest.length);
                            packages.put(new Integer(line[0]), rest);
                        }
                        start = i + 1;
                    }
                }
            } catch (IOException e) {
            }
        }
        int[] items = (int[]) packages.get(new Integer(pkg));
        return items != null ? items : new int[0];
    }

    /** The whitespace separated numbers of text[from..to) in this radix, up to a '#'. */
    private static int[] parseInts(byte[] text, int from, int to, int radix) {
        int[] values = new int[to - from];
        int n = 0;
        int i = from;
        while (i < to) {
            if (text[i] <= ' ') {
                i++;
                continue;
            }
            int j = i;
            while (j < to && text[j] > ' ') {
                j++;
            }
            if (text[i] == '#') {
                break;
            }
            values[n++] = Integer.parseInt(new String(text, i, j - i), radix);
            i = j;
        }
        int[] result = new int[n];
        System.arraycopy(values, 0, result, 0, n);
        return result;
    }

    /** One palette per line, colours as hex RGB separated by spaces. */
    private static int[][] readPalette(InputStream in) throws IOException {
        byte[] text = readAll(in);
        Vector rows = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length; i++) {
            if (i == text.length || text[i] == '\n') {
                int[] colours = parseInts(text, start, i, 16);
                if (colours.length > 0) {
                    rows.addElement(colours);
                }
                start = i + 1;
            }
        }
        int[][] palette = new int[rows.size()][];
        rows.copyInto(palette);
        return palette;
    }

    /** The next whitespace-separated word, skipping '#' comments; null at the end. */
    public static String readWord(InputStream in) throws IOException {
        StringBuffer word = new StringBuffer();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '#') {
                while ((c = in.read()) != -1 && c != '\n') {
                }
            }
            if (c == -1 || c <= ' ') {
                if (word.length() > 0) {
                    return word.toString();
                }
            } else {
                word.append((char) c);
            }
        }
        return word.length() > 0 ? word.toString() : null;
    }

    /** Every byte left in the stream. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Nothing else is kept: unloadResource already drops the items of unloaded packages. */
    public static void freeCaches() {
    }

    public Object getResource(int id) {
        return cache.get(new Integer(id));
    }

    public Sprite getSprite(int id) {
        return (Sprite) getResource(id);
    }

    public TextRenderer getFont(int id) {
        return (TextRenderer) getResource(id);
    }

    public int[][] getPalette(int id) {
        return (int[][]) getResource(id);
    }

    public StringTable getText(int id) {
        return (StringTable) getResource(id);
    }

    /** The id to play resource id with, or -1 when it is not loaded. */
    public Object getSoundId(int id) {
        return new Integer(getResource(id) != null ? id : -1);
    }

    // Records: one record in a store named name.

    /** The record, or null when there is none. */
    public static byte[] readRecord(String name) throws RecordStoreException {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } finally {
            rs.closeRecordStore();
        }
    }

    public static void writeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The canvas on screen: the buffer with the soft-key labels over it; runs the game thread. */
    private final class View extends Canvas implements Runnable {
        View() {
            setFullScreenMode(true);
        }

        public void run() {
            loop();
        }

        protected void paint(Graphics g) {
            synchronized (lock) {
                // GameCanvas's paint draws the off-screen buffer.
                GameBase.super.paint(g);
            }
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            label(g, leftKey, 2, Graphics.BOTTOM | Graphics.LEFT);
            label(g, rightKey, screenWidth - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }

        private void label(Graphics g, String s, int x, int anchor) {
            if (s != null && s.length() > 0) {
                g.setColor(0x000000);
                g.drawString(s, x + 1, screenHeight - 1, anchor);
                g.setColor(0xffffff);
                g.drawString(s, x, screenHeight - 2, anchor);
            }
        }

        protected void keyPressed(int keyCode) {
            GameBase.this.keyPressed(keyCode);
        }

        protected void keyReleased(int keyCode) {
            GameBase.this.keyReleased(keyCode);
        }
    }
}
