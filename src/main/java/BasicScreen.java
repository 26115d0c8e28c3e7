import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the menu and overlay screens. A screen is one numbered state built of items in a tree
 * under root: containers, labels, images, colour boxes, selectable text items, scrolling text
 * areas and custom items that the subclass draws and handles. An item is addressed by its index,
 * which every add method returns. Positions are absolute screen coordinates; moving a container
 * moves everything inside it. BasicScreen keeps the cursor on the text items, turns key events
 * into menu events for handleKeyEvent and draws every visible item on each paint.
 */
public class BasicScreen {
   // item kinds; a custom item keeps the type its creator gave it
   private static final int CONTAINER = 1;
   private static final int LABEL = 2;
   private static final int IMAGE = 3;
   private static final int TILED_IMAGE = 4;
   private static final int IMAGE_REGION = 5;
   private static final int COLOR_BOX = 6;
   private static final int TEXT_ITEM = 7;
   private static final int TEXT_AREA = 8;

   // item flags
   private static final int VISIBLE = 1;
   private static final int ENABLED = 2;
   private static final int PINNED = 4;       // placed with setPosition: left out of stacking and fitting
   private static final int CUSTOM = 8;
   private static final int FIT_WIDTH = 16;   // container width follows its content
   private static final int FIT_HEIGHT = 32;
   private static final int HAS_LAYOUT_X = 64;
   private static final int HAS_LAYOUT_Y = 128;
   private static final int STACKED = 256;    // setSpacing was called
   private static final int HORIZONTAL = 512;

   // slots of an item record
   private static final int TYPE = 0;
   private static final int PARENT = 1;
   private static final int X = 2;
   private static final int Y = 3;
   private static final int W = 4;
   private static final int H = 5;
   private static final int ID = 6;
   private static final int FLAGS = 7;
   private static final int LAYOUT_X = 8;     // start ref, end ref, start margin, end margin, fraction
   private static final int LAYOUT_Y = 13;    // the same on the vertical axis
   private static final int MARGIN = 18;      // left, top, right, bottom
   private static final int SPACING = 22;
   private static final int RES = 23;         // font id, or sprite id of an image
   private static final int ARG = 24;         // colour of a label or text area, rgb of a box, frame of an image
   private static final int MAX_WIDTH = 25;   // label: wrap width, -1 = one line
   private static final int ANCHOR_H = 26;    // label: text alignment, 0 = start, 128 = centre, 256 = end
   private static final int ANCHOR_V = 27;
   private static final int SOURCE = 25;      // image region: source x, y, width, height
   private static final int LINE_HEIGHT = 25; // text area
   private static final int SCROLL = 26;      // text area: first line shown
   private static final int CUSTOM_FLAGS = 25;
   private static final int RECORD_SIZE = 29;

   // custom item flag: the item gets key presses and releases through handleItemEvent
   private static final int TAKES_KEYS = 4;

   private static final int LEFT_SOFT_KEY = -6;

   public int currentState = -1;
   protected int root;
   protected int cursorIdx = -1;
   protected int[][] selectorStyles = new int[0][];

   private final GameBase owner;
   private final Vector items = new Vector();
   private final Vector itemObjects = new Vector();
   private final Vector history = new Vector();

   public BasicScreen(GameScreen game) {
      this.owner = game;
   }

   // ---- styles ----

   /**
    * Adds a style for text items and returns its number. The row holds the arguments in this
    * order; drawSelector reads the sprite and the three widths, text items draw their text with
    * fontId and colour.
    */
   public int createStyle(int spriteId, int frame, int fontId, int colour, int leftWidth, int middleWidth, int rightWidth) {
      int count = this.selectorStyles.length;
      int[][] styles = new int[count + 1][];
      System.arraycopy(this.selectorStyles, 0, styles, 0, count);
      styles[count] = new int[]{spriteId, frame, fontId, colour, leftWidth, middleWidth, rightWidth};
      this.selectorStyles = styles;
      return count;
   }

   /** Draws the background of a text item in the given style. The subclass supplies it. */
   public void drawSelector(Graphics g, int style, int x, int y, int width) {
   }

   // ---- states ----

   /** Drops all items, creates a full-screen root and has the subclass build state through event 30. */
   public void setState(int state) {
      this.items.removeAllElements();
      this.itemObjects.removeAllElements();
      this.cursorIdx = -1;
      this.root = this.add(CONTAINER, -1, GameBase.screenWidth, GameBase.screenHeight, null);
      this.currentState = state;
      this.handleKeyEvent(30, state);
   }

   /** Remembers the current state and cursor as the way back. */
   public void saveState() {
      this.history.addElement(new int[]{this.currentState, this.cursorIdx});
   }

   /** Rebuilds the state last saved and puts the cursor back where it was. */
   public void goBack() {
      int[] entry = (int[])this.history.lastElement();
      this.history.removeElementAt(this.history.size() - 1);
      this.setState(entry[0]);
      this.setCursor(entry[1]);
   }

   /** Forgets every saved way back; the screens entered after it have their own back target. */
   public void resetHover() {
      this.history.removeAllElements();
   }

   /** Puts the cursor on an item without sending event 38. A negative index is ignored. */
   public void setCursor(int index) {
      if (index >= 0) {
         this.cursorIdx = index;
      }
   }

   // ---- creating items ----

   /** A container; a width or height of 0 follows the content. */
   public int addContainer(int parent, int w, int h) {
      int item = this.add(CONTAINER, parent, w, h, null);
      int[] r = this.record(item);
      if (w == 0) {
         r[FLAGS] |= FIT_WIDTH;
      }
      if (h == 0) {
         r[FLAGS] |= FIT_HEIGHT;
      }
      return item;
   }

   /** A label. With maxWidth > 0 the text is wrapped to that width, otherwise it is one line. */
   public int addLabel(int parent, String text, int fontId, int colour, int maxWidth) {
      int item = this.add(LABEL, parent, 0, 0, null);
      int[] r = this.record(item);
      r[RES] = fontId;
      r[ARG] = colour;
      r[MAX_WIDTH] = maxWidth;
      this.setLabelLines(item, text);
      return item;
   }

   /** A sprite shown whole. */
   public int addImage(int parent, int spriteId) {
      Sprite sprite = this.owner.getSprite(spriteId);
      int item = this.add(IMAGE, parent, sprite.width, sprite.height, null);
      this.record(item)[RES] = spriteId;
      return item;
   }

   /** A sprite tiled over w x h. */
   public int addStretchedImage(int parent, int spriteId, int w, int h) {
      int item = this.add(TILED_IMAGE, parent, w, h, null);
      this.record(item)[RES] = spriteId;
      return item;
   }

   /** The region (srcX, srcY, srcW, srcH) of a sprite, tiled over w x h. */
   public int addImageRegion(int parent, int spriteId, int w, int h, int srcX, int srcY, int srcW, int srcH) {
      int item = this.add(IMAGE_REGION, parent, w, h, null);
      int[] r = this.record(item);
      r[RES] = spriteId;
      r[SOURCE] = srcX;
      r[SOURCE + 1] = srcY;
      r[SOURCE + 2] = srcW;
      r[SOURCE + 3] = srcH;
      return item;
   }

   /** A filled rectangle. */
   public int addColorBox(int parent, int w, int h, int rgb) {
      int item = this.add(COLOR_BOX, parent, w, h, null);
      this.record(item)[ARG] = rgb;
      return item;
   }

   /**
    * A selectable entry with an id. Its data is {text, focused style, normal style, disabled
    * style} with the styles as Integer, read on every draw. It is as tall as the tallest font or
    * sprite of its styles. The first selectable entry of a screen gets the cursor.
    */
   public int addTextItem(int parent, int id, int w, String text, int focusedStyle, int normalStyle, int disabledStyle) {
      int h = Math.max(this.styleHeight(focusedStyle), Math.max(this.styleHeight(normalStyle), this.styleHeight(disabledStyle)));
      Object[] data = new Object[]{text, new Integer(focusedStyle), new Integer(normalStyle), new Integer(disabledStyle)};
      int item = this.add(TEXT_ITEM, parent, w, h, data);
      this.record(item)[ID] = id;
      if (this.cursorIdx < 0) {
         this.cursorIdx = item;
      }
      return item;
   }

   /**
    * A box of ready-wrapped lines, centred, lineHeight apart, in the given font and colour. Up
    * and down scroll it a line at a time (handleItemInput). The arguments a to f are not used.
    */
   public int addTextArea(int parent, int w, int h, String[] lines, int lineHeight, int a, int fontId, int colour, int b, int c, int d, int e, int f) {
      int item = this.add(TEXT_AREA, parent, w, h, lines);
      int[] r = this.record(item);
      r[RES] = fontId;
      r[ARG] = colour;
      r[LINE_HEIGHT] = lineHeight;
      return item;
   }

   /**
    * An item of the subclass's own type, drawn by drawCustomItem and given the frame event 3
    * through handleItemEvent; with flag 4 it also gets key presses and releases there first.
    */
   public int addCustomItem(int type, int parent, int w, int h, int flags, Object data) {
      int item = this.add(type, parent, w, h, data);
      int[] r = this.record(item);
      r[FLAGS] |= CUSTOM;
      r[CUSTOM_FLAGS] = flags;
      return item;
   }

   // ---- changing items ----

   /** Replaces a label's text, wrapped again to its width. */
   public void setLabelText(int item, String text) {
      this.setLabelLines(item, text);
   }

   /** Replaces the text of a text item. */
   public void setItemText(int item, String text) {
      ((Object[])this.itemData(item))[0] = text;
   }

   /** Chooses the sprite frame of an image. */
   public void setImageFrame(int item, int frame) {
      this.record(item)[ARG] = frame;
   }

   /** Hidden items and everything inside them are not drawn. */
   public void setVisible(int item, boolean visible) {
      this.setFlag(item, VISIBLE, visible);
   }

   /** A disabled text item draws in its disabled style and the cursor skips it. */
   public void setEnabled(int item, boolean enabled) {
      this.setFlag(item, ENABLED, enabled);
   }

   /** Alignment of a label's text in its box: 0 = start, 128 = centre, 256 = end. */
   public void setAnchor(int item, int horizontal, int vertical) {
      int[] r = this.record(item);
      r[ANCHOR_H] = horizontal;
      r[ANCHOR_V] = vertical;
   }

   // ---- layout ----

   /**
    * Inner padding of a container. The content moves with the top-left padding and a container
    * that follows its content is fitted again.
    */
   public void setMargins(int container, int left, int top, int right, int bottom) {
      int[] r = this.record(container);
      int dx = left - r[MARGIN];
      int dy = top - r[MARGIN + 1];
      for (int i = container + 1; i < this.items.size(); i++) {
         if (this.record(i)[PARENT] == container) {
            this.shift(i, dx, dy);
         }
      }
      r[MARGIN] = left;
      r[MARGIN + 1] = top;
      r[MARGIN + 2] = right;
      r[MARGIN + 3] = bottom;
      this.fit(container);
   }

   /**
    * Lines the children up in a row (horizontal) or a column, in the order they were added.
    * gap >= 0: that many pixels apart, and the container follows the content along the line.
    * -1: spread evenly over the container. -2: packed, and the container shrinks to the content
    * both ways. The second value is not used; callers pass the same one. Items placed with
    * setPosition stay where they are.
    */
   public void setSpacing(int container, int gap, int gap2, boolean horizontal) {
      int[] r = this.record(container);
      r[SPACING] = gap;
      r[FLAGS] |= STACKED;
      if (horizontal) {
         r[FLAGS] |= HORIZONTAL;
      } else {
         r[FLAGS] &= ~HORIZONTAL;
      }
      if (gap == -2) {
         r[FLAGS] |= FIT_WIDTH | FIT_HEIGHT;
      } else if (gap >= 0) {
         r[FLAGS] |= horizontal ? FIT_WIDTH : FIT_HEIGHT;
      }
      this.stack(container);
   }

   /**
    * Places an item horizontally between the left edge of startRef (plus startMargin) and the
    * right edge of endRef (minus endMargin), inside their padding. With both refs, fraction
    * 0..256 says where (0 = left, 128 = centred); with one ref (-1 for the other) the item is
    * put against it. The fourth argument is not used. The rule is kept for updateLayout.
    */
   public void layoutX(int item, int startRef, int endRef, int unused, int startMargin, int endMargin, int fraction) {
      this.setLayout(item, LAYOUT_X, HAS_LAYOUT_X, startRef, endRef, startMargin, endMargin, fraction);
   }

   /** As layoutX, on the vertical axis. */
   public void layoutY(int item, int startRef, int endRef, int unused, int startMargin, int endMargin, int fraction) {
      this.setLayout(item, LAYOUT_Y, HAS_LAYOUT_Y, startRef, endRef, startMargin, endMargin, fraction);
   }

   /**
    * Puts an item (with its content) at screen position x, y and keeps it there: its layout
    * rules are dropped and its container neither stacks it nor grows for it.
    */
   public void setPosition(int item, int x, int y) {
      int[] r = this.record(item);
      r[FLAGS] = (r[FLAGS] | PINNED) & ~(HAS_LAYOUT_X | HAS_LAYOUT_Y);
      this.moveItem(item, x, y);
   }

   /** Moves an item (with its content) to screen position x, y; its layout rules stay. */
   public void moveItem(int item, int x, int y) {
      int[] r = this.record(item);
      this.shift(item, x - r[X], y - r[Y]);
   }

   /** Gives an item a fixed size. */
   public void setSize(int item, int w, int h) {
      int[] r = this.record(item);
      r[W] = w;
      r[H] = h;
      r[FLAGS] &= ~(FIT_WIDTH | FIT_HEIGHT);
   }

   /** Applies every kept layout rule and spacing again, parents before children. */
   public void updateLayout() {
      for (int i = 0; i < this.items.size(); i++) {
         int[] r = this.record(i);
         if ((r[FLAGS] & HAS_LAYOUT_X) != 0) {
            this.applyLayout(i, LAYOUT_X);
         }
         if ((r[FLAGS] & HAS_LAYOUT_Y) != 0) {
            this.applyLayout(i, LAYOUT_Y);
         }
         if ((r[FLAGS] & STACKED) != 0) {
            this.stack(i);
         }
      }
   }

   // ---- queries ----

   /** Index of the first item with this id, or -1. */
   public int indexOfItem(int id) {
      for (int i = 0; i < this.items.size(); i++) {
         if (this.record(i)[ID] == id) {
            return i;
         }
      }
      return -1;
   }

   /** Id of a text item; -1 for every other item. */
   public int itemIdAt(int index) {
      return this.record(index)[ID];
   }

   /** The type given to addCustomItem, or the built-in kind. */
   public int itemTypeOf(int index) {
      return this.record(index)[TYPE];
   }

   /** Data of a custom item, the Object[] of a text item, the lines of a label or text area. */
   public Object itemData(int index) {
      return this.itemObjects.elementAt(index);
   }

   public int itemX(int index) {
      return this.record(index)[X];
   }

   public int itemY(int index) {
      return this.record(index)[Y];
   }

   /** The same as itemX: positions are kept on the screen. */
   public int itemScreenX(int index) {
      return this.itemX(index);
   }

   /** The same as itemY: positions are kept on the screen. */
   public int itemScreenY(int index) {
      return this.itemY(index);
   }

   public int itemWidth(int index) {
      return this.record(index)[W];
   }

   public int itemHeight(int index) {
      return this.record(index)[H];
   }

   // ---- events ----

   /**
    * Raw events: 0 key pressed and 1 key released (param = key code), 3 once per frame. Custom
    * items with flag 4 and text areas see keys first and may consume them. Then: up/down move the
    * cursor over the enabled, visible text items (wrapping) and send 38; fire, '5' or the left
    * soft key send 20 with the cursor item's id, or 31 when there is nothing to choose; left and
    * right send 21 and 22 with the id; the right soft key sends 32. Event 3 goes to every custom
    * item and then to handleKeyEvent. Other events are ignored.
    */
   public void handleEvent(int event, int param, Object data) {
      if (event == 3) {
         for (int i = 0; i < this.items.size(); i++) {
            if ((this.record(i)[FLAGS] & CUSTOM) != 0) {
               this.handleItemEvent(i, event, param, data);
            }
         }
         this.handleKeyEvent(3, param);
         return;
      }
      if (event != 0 && event != 1) {
         return;
      }
      for (int i = 0; i < this.items.size(); i++) {
         int[] r = this.record(i);
         if ((r[FLAGS] & CUSTOM) != 0) {
            if ((r[CUSTOM_FLAGS] & TAKES_KEYS) != 0 && this.handleItemEvent(i, event, param, data)) {
               return;
            }
         } else if (r[TYPE] == TEXT_AREA && this.handleItemInput(i, event, param, data)) {
            return;
         }
      }
      if (event == 1) {
         return;
      }
      int action = this.owner.getGameAction(param);
      int id = this.cursorIdx >= 0 ? this.itemIdAt(this.cursorIdx) : -1;
      if (param == GameBase.softKeyRight) {
         this.handleKeyEvent(32, id);
      } else if (param == LEFT_SOFT_KEY || action == Canvas.FIRE) {
         this.handleKeyEvent(this.cursorIdx >= 0 ? 20 : 31, id);
      } else if (action == Canvas.UP || action == Canvas.DOWN) {
         this.moveCursor(action == Canvas.UP ? -1 : 1);
      } else if (this.cursorIdx >= 0 && (action == Canvas.LEFT || action == Canvas.RIGHT)) {
         this.handleKeyEvent(action == Canvas.LEFT ? 21 : 22, id);
      }
   }

   /**
    * Menu events for the subclass: 30 build state value, 20 chosen, 21 left, 22 right (value =
    * item id), 38 cursor moved, 31 continue, 32 back, 3 frame.
    */
   public void handleKeyEvent(int event, int value) {
   }

   /** Raw events for a custom item; true when it used the event. */
   public boolean handleItemEvent(int item, int event, int key, Object data) {
      return false;
   }

   /** Key events for a built-in item: a text area scrolls on up and down. */
   public boolean handleItemInput(int item, int event, int key, Object data) {
      if (event != 0) {
         return false;
      }
      int action = this.owner.getGameAction(key);
      if (action != Canvas.UP && action != Canvas.DOWN) {
         return false;
      }
      int[] r = this.record(item);
      int last = ((String[])this.itemData(item)).length - r[H] / r[LINE_HEIGHT];
      int line = r[SCROLL] + (action == Canvas.DOWN ? 1 : -1);
      if (line > last) {
         line = last;
      }
      if (line < 0) {
         line = 0;
      }
      r[SCROLL] = line;
      return true;
   }

   // ---- drawing ----

   /** Draws every visible item, containers before their content, through drawItem. */
   public void paint(Graphics g) {
      int count = this.items.size();
      boolean[] shown = new boolean[count];
      for (int i = 0; i < count; i++) {
         int[] r = this.record(i);
         shown[i] = (r[FLAGS] & VISIBLE) != 0 && (r[PARENT] < 0 || shown[r[PARENT]]);
         if (shown[i]) {
            this.drawItem(g, i);
         }
      }
   }

   /** paint draws every item each time, so there is nothing to mark. */
   public void repaintItem(int index) {
   }

   /** paint draws every item each time, so there is nothing to mark. */
   public void refresh() {
   }

   /** Draws one item; custom items go to drawCustomItem. */
   public void drawItem(Graphics g, int i) {
      int[] r = this.record(i);
      int x = r[X];
      int y = r[Y];
      int w = r[W];
      int h = r[H];
      if ((r[FLAGS] & CUSTOM) != 0) {
         this.drawCustomItem(g, i);
         return;
      }
      switch (r[TYPE]) {
         case LABEL: {
            TextRenderer font = this.owner.getFont(r[RES]);
            String[] lines = (String[])this.itemData(i);
            font.setPalette(r[ARG]);
            int lineY = y + (h - lines.length * font.height) * r[ANCHOR_V] / 256;
            for (int k = 0; k < lines.length; k++) {
               int lineX = x + (w - font.stringWidth(lines[k])) * r[ANCHOR_H] / 256;
               font.drawString(g, lines[k], lineX, lineY, Graphics.TOP | Graphics.LEFT);
               lineY += font.height;
            }
            break;
         }
         case IMAGE: {
            Sprite sprite = this.owner.getSprite(r[RES]);
            sprite.setFrame(r[ARG]);
            sprite.draw(g, x, y);
            break;
         }
         case TILED_IMAGE: {
            Sprite sprite = this.owner.getSprite(r[RES]);
            sprite.setFrame(r[ARG]);
            sprite.drawTiled(g, x, y, w, h);
            break;
         }
         case IMAGE_REGION: {
            Sprite sprite = this.owner.getSprite(r[RES]);
            sprite.setFrame(r[ARG]);
            sprite.drawTiled(g, x, y, w, h, r[SOURCE], r[SOURCE + 1], r[SOURCE + 2], r[SOURCE + 3]);
            break;
         }
         case COLOR_BOX:
            g.setColor(r[ARG]);
            g.fillRect(x, y, w, h);
            break;
         case TEXT_ITEM: {
            Object[] data = (Object[])this.itemData(i);
            int slot = (r[FLAGS] & ENABLED) == 0 ? 3 : (i == this.cursorIdx ? 1 : 2);
            int style = ((Integer)data[slot]).intValue();
            this.drawSelector(g, style, x, y, w);
            TextRenderer font = this.owner.getFont(this.selectorStyles[style][2]);
            font.setPalette(this.selectorStyles[style][3]);
            font.drawString(g, (String)data[0], x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
            break;
         }
         case TEXT_AREA: {
            String[] lines = (String[])this.itemData(i);
            TextRenderer font = this.owner.getFont(r[RES]);
            font.setPalette(r[ARG]);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.clipRect(x, y, w, h);
            int lineY = y;
            for (int k = r[SCROLL]; k < lines.length && lineY < y + h; k++) {
               font.drawString(g, lines[k], x + w / 2, lineY, Graphics.TOP | Graphics.HCENTER);
               lineY += r[LINE_HEIGHT];
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            break;
         }
         default:
            break;
      }
   }

   /** Draws a custom item. The subclass supplies it. */
   public void drawCustomItem(Graphics g, int item) {
   }

   // ---- private helpers ----

   private int[] record(int index) {
      return (int[])this.items.elementAt(index);
   }

   /** A new item at the content origin of its parent; the parent is fitted again. */
   private int add(int type, int parent, int w, int h, Object data) {
      int[] r = new int[RECORD_SIZE];
      r[TYPE] = type;
      r[PARENT] = parent;
      r[W] = w;
      r[H] = h;
      r[ID] = -1;
      r[FLAGS] = VISIBLE | ENABLED;
      if (parent >= 0) {
         int[] p = this.record(parent);
         r[X] = p[X] + p[MARGIN];
         r[Y] = p[Y] + p[MARGIN + 1];
      }
      this.items.addElement(r);
      this.itemObjects.addElement(data);
      if (parent >= 0) {
         this.fit(parent);
      }
      return this.items.size() - 1;
   }

   private void setFlag(int item, int flag, boolean on) {
      int[] r = this.record(item);
      if (on) {
         r[FLAGS] |= flag;
      } else {
         r[FLAGS] &= ~flag;
      }
   }

   private int styleHeight(int style) {
      int[] row = this.selectorStyles[style];
      int h = this.owner.getFont(row[2]).height;
      if (row[0] != -1) {
         h = Math.max(h, this.owner.getSprite(row[0]).height);
      }
      return h;
   }

   private void setLabelLines(int item, String text) {
      int[] r = this.record(item);
      TextRenderer font = this.owner.getFont(r[RES]);
      String[] lines;
      if (r[MAX_WIDTH] > 0) {
         lines = font.wrap(text, r[MAX_WIDTH]);
         r[W] = r[MAX_WIDTH];
      } else {
         lines = new String[]{text};
         r[W] = font.stringWidth(text);
      }
      r[H] = lines.length * font.height;
      this.itemObjects.setElementAt(lines, item);
      this.fit(r[PARENT]);
   }

   private boolean isSelectable(int i) {
      int[] r = this.record(i);
      return r[TYPE] == TEXT_ITEM && (r[FLAGS] & (CUSTOM | VISIBLE | ENABLED)) == (VISIBLE | ENABLED);
   }

   private void moveCursor(int step) {
      int count = this.items.size();
      int i = this.cursorIdx;
      for (int n = 0; n < count; n++) {
         i += step;
         if (i >= count) {
            i = 0;
         } else if (i < 0) {
            i = count - 1;
         }
         if (this.isSelectable(i)) {
            if (i != this.cursorIdx) {
               this.cursorIdx = i;
               this.handleKeyEvent(38, this.itemIdAt(i));
            }
            return;
         }
      }
   }

   /** Moves an item and everything inside it. */
   private void shift(int item, int dx, int dy) {
      if (dx == 0 && dy == 0) {
         return;
      }
      for (int i = item; i < this.items.size(); i++) {
         if (i == item || this.isInside(i, item)) {
            int[] r = this.record(i);
            r[X] += dx;
            r[Y] += dy;
         }
      }
   }

   private boolean isInside(int item, int container) {
      for (int p = this.record(item)[PARENT]; p >= 0; p = this.record(p)[PARENT]) {
         if (p == container) {
            return true;
         }
      }
      return false;
   }

   private void setLayout(int item, int slot, int flag, int startRef, int endRef, int startMargin, int endMargin, int fraction) {
      int[] r = this.record(item);
      r[slot] = startRef;
      r[slot + 1] = endRef;
      r[slot + 2] = startMargin;
      r[slot + 3] = endMargin;
      r[slot + 4] = fraction;
      r[FLAGS] |= flag;
      this.applyLayout(item, slot);
   }

   private void applyLayout(int item, int slot) {
      int[] r = this.record(item);
      int axis = slot == LAYOUT_X ? 0 : 1;
      int startRef = r[slot];
      int endRef = r[slot + 1];
      int size = r[W + axis];
      int low = 0;
      int high = 0;
      if (startRef >= 0) {
         int[] s = this.record(startRef);
         low = s[X + axis] + s[MARGIN + axis] + r[slot + 2];
      }
      if (endRef >= 0) {
         int[] e = this.record(endRef);
         high = e[X + axis] + e[W + axis] - e[MARGIN + 2 + axis] - r[slot + 3];
      }
      int pos;
      if (startRef >= 0 && endRef >= 0 && r[slot + 4] >= 0) {
         pos = low + (high - low - size) * r[slot + 4] / 256;
      } else if (startRef >= 0) {
         pos = low;
      } else {
         pos = high - size;
      }
      this.shift(item, axis == 0 ? pos - r[X] : 0, axis == 1 ? pos - r[Y] : 0);
   }

   /** Lines up the children of a container that has spacing, then fits the container. */
   private void stack(int container) {
      int[] c = this.record(container);
      int axis = (c[FLAGS] & HORIZONTAL) != 0 ? 0 : 1;
      int count = 0;
      int total = 0;
      for (int i = container + 1; i < this.items.size(); i++) {
         int[] r = this.record(i);
         if (r[PARENT] == container && (r[FLAGS] & PINNED) == 0) {
            count++;
            total += r[W + axis];
         }
      }
      int gap = c[SPACING];
      int pos = c[X + axis] + c[MARGIN + axis];
      if (gap == -1) {
         int room = c[W + axis] - c[MARGIN + axis] - c[MARGIN + 2 + axis];
         gap = (room - total) / (count + 1);
         pos += gap;
      } else if (gap < 0) {
         gap = 0;
      }
      for (int i = container + 1; i < this.items.size(); i++) {
         int[] r = this.record(i);
         if (r[PARENT] == container && (r[FLAGS] & PINNED) == 0) {
            // the line decides this axis from now on
            r[FLAGS] &= ~(axis == 0 ? HAS_LAYOUT_X : HAS_LAYOUT_Y);
            this.shift(i, axis == 0 ? pos - r[X] : 0, axis == 1 ? pos - r[Y] : 0);
            pos += r[W + axis] + gap;
         }
      }
      this.fit(container);
   }

   /** Resizes a container that follows its content, and so on up the tree. */
   private void fit(int container) {
      for (int c = container; c >= 0; c = this.record(c)[PARENT]) {
         int[] r = this.record(c);
         if ((r[FLAGS] & (FIT_WIDTH | FIT_HEIGHT)) == 0) {
            continue;
         }
         int left = r[X] + r[MARGIN];
         int top = r[Y] + r[MARGIN + 1];
         int right = 0;
         int bottom = 0;
         for (int i = c + 1; i < this.items.size(); i++) {
            int[] child = this.record(i);
            if (child[PARENT] == c && (child[FLAGS] & PINNED) == 0) {
               right = Math.max(right, child[X] + child[W] - left);
               bottom = Math.max(bottom, child[Y] + child[H] - top);
            }
         }
         if ((r[FLAGS] & FIT_WIDTH) != 0) {
            r[W] = r[MARGIN] + right + r[MARGIN + 2];
         }
         if ((r[FLAGS] & FIT_HEIGHT) != 0) {
            r[H] = r[MARGIN + 1] + bottom + r[MARGIN + 3];
         }
      }
   }
}
