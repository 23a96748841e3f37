/*
 * A menu entry that draws a string, optionally after a sprite icon, and ignores every key. Menu
 * sums getHeight over its entries to decide how many fit and how far to scroll. Because isActive
 * is false, Menu draws no cursor mark beside it, and resetSelection moves past it when another
 * entry follows. wrapText turns a paragraph into a run of these lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A line of text in a menu, with an optional icon from Sprites in front of it.
 */
public class TextLine implements ActionHandler {
    private String text;
    private Font font = Menu.FONT;
    private int height;
    private boolean iconShown;
    private int icon;

    public TextLine(String text, GameApp app) {
        this.text = text;
    }

    /**
     * Splits the text at spaces and line breaks into lines that fit the screen beside the menu's
     * text offset. A word wider than the screen stands on a line of its own.
     */
    public static TextLine[] wrapText(String text, GameApp app) {
        int width = app.screen.getWidth() - Menu.TEXT_OFFSET - 2;
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // Running once past the end lets the last word, which has no separator after it, be
        // handled. For "a b": the words are "a" (0..1) and "b" (2..3), then start becomes 4 and
        // the loop stops.
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
                end++;
            }
            String word = text.substring(start, end);
            // If the line plus this word is too wide, the line is stored and the word starts the
            // next one.
            if (line.length() > 0 && Menu.FONT.stringWidth(line + " " + word) > width) {
                lines.addElement(new TextLine(line, app));
                line = word;
            } else if (word.length() > 0) {
                line = line.length() > 0 ? line + " " + word : word;
            }
            // A line break ends the current line. With "\r\n" the empty word between the two
            // characters adds no blank line, since the line is already empty.
            if (end < text.length() && text.charAt(end) != ' ' && line.length() > 0) {
                lines.addElement(new TextLine(line, app));
                line = "";
            }
            start = end + 1;
        }
        if (line.length() > 0) {
            lines.addElement(new TextLine(line, app));
        }
        TextLine[] result = new TextLine[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        // Never less than the font height plus 2, the spacing Menu gives other entries.
        return Math.max(height, font.getHeight() + 2);
    }

    public void setIcon(boolean shown, int index) {
        iconShown = shown;
        icon = index;
    }

    public String getLabel() {
        return text;
    }

    public boolean isActive() {
        return false;
    }

    public void onAction(int option) {
    }

    public void drawLabel(Graphics g, int y, int x) {
        if (iconShown && Sprites.images[icon] != null) {
            g.drawImage(Sprites.images[icon], x, y, Graphics.TOP | Graphics.LEFT);
            // The text is moved right by the icon width plus a 2-pixel gap.
            x += Sprites.images[icon].getWidth() + 2;
        }
        g.setFont(font);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
