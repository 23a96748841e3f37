package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A titled list of entries with a cursor. Entries that do not fit are scrolled into view as the
 * cursor moves. Given name bytes, the menu edits them instead: left and right pick a letter, up
 * and down change it, fire returns to the parent.
 */
public class Menu {
    public static final Font TITLE_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final int TEXT_OFFSET = 10;
    public int textOffset = TEXT_OFFSET;
    String title;
    private GameApp app;
    private Menu parent;
    private byte[] nameInput;
    Vector items = new Vector();
    int selected;
    private int first;

    public Menu(String title, GameApp app, Menu parent, byte[] nameInput) {
        this.title = title;
        this.app = app;
        this.parent = parent;
        this.nameInput = nameInput;
    }

    public void addItem(ActionHandler item) {
        items.addElement(item);
    }

    public void clear() {
        items.removeAllElements();
        resetSelection();
    }

    public Menu getParent() {
        return parent;
    }

    /**
     * The menu that a link opened this one from becomes its parent.
     */
    public void setContent(Menu parent) {
        this.parent = parent;
    }

    /**
     * Puts the cursor on the first entry that can be chosen, or on the first letter of a name.
     */
    public void resetSelection() {
        first = 0;
        selected = 0;
        while (nameInput == null && selected < items.size() - 1 && !item(selected).isActive()) {
            selected++;
        }
    }

    public void setSelectedIndex(int index) {
        if (index >= 0 && index < items.size()) {
            selected = index;
        }
    }

    public byte[] getInputBytes() {
        return nameInput;
    }

    public void moveUp() {
        if (nameInput != null) {
            nameInput[selected] = (byte) (nameInput[selected] == 'A' ? 'Z' : nameInput[selected] - 1);
        } else if (selected > 0) {
            selected--;
        }
    }

    public void moveDown() {
        if (nameInput != null) {
            nameInput[selected] = (byte) (nameInput[selected] == 'Z' ? 'A' : nameInput[selected] + 1);
        } else if (selected < items.size() - 1) {
            selected++;
        }
    }

    /**
     * 1 is fire, 2 right and 3 left; the selected entry handles them.
     */
    public void handleAction(int option) {
        if (nameInput != null) {
            if (option == 1) {
                app.menu.setMenu(parent, false);
            } else {
                selected = Math.max(0, Math.min(nameInput.length - 1, selected + (option == 2 ? 1 : -1)));
            }
        } else if (selected < items.size()) {
            item(selected).onAction(option);
        }
    }

    public void paint(Graphics g) {
        int width = app.screen.getWidth();
        int height = app.screen.getHeight();
        g.setColor(0);
        g.setFont(TITLE_FONT);
        g.drawString(title, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
        int top = TITLE_FONT.getHeight() + 6;
        g.setFont(FONT);
        if (nameInput != null) {
            for (int i = 0; i < nameInput.length; i++) {
                int x = width / 2 + (i - 1) * 16;
                g.drawChar((char) nameInput[i], x, top, Graphics.TOP | Graphics.HCENTER);
                if (i == selected) {
                    g.drawLine(x - 5, top + FONT.getHeight(), x + 5, top + FONT.getHeight());
                }
            }
            return;
        }
        if (selected < first) {
            first = selected;
        }
        while (first < selected && top + heightOf(first, selected + 1) > height) {
            first++;
        }
        int y = top;
        for (int i = first; i < items.size() && y + heightOf(i, i + 1) <= height; i++) {
            ActionHandler item = item(i);
            g.setColor(0);
            g.setFont(FONT);
            if (i == selected && item.isActive()) {
                g.drawString(">", 2, y, Graphics.TOP | Graphics.LEFT);
            }
            item.drawLabel(g, y, textOffset);
            y += heightOf(i, i + 1);
        }
    }

    private ActionHandler item(int index) {
        return (ActionHandler) items.elementAt(index);
    }

    private int heightOf(int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += item(i) instanceof TextLine ? ((TextLine) item(i)).getHeight() : FONT.getHeight() + 2;
        }
        return sum;
    }
}
