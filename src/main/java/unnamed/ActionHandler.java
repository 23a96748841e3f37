package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An entry of a Menu. onAction gets 1 for fire, 2 for right and 3 for left.
 */
public interface ActionHandler {
    String getLabel();

    boolean isActive();

    void onAction(int option);

    void drawLabel(Graphics g, int y, int x);
}
