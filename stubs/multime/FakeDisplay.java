// Stand-in for the bundler runtime's display lookup: hands on to the MIDP Display.
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FakeDisplay {
    public static Display getDisplay(MIDlet midlet) {
        return Display.getDisplay(midlet);
    }
}
