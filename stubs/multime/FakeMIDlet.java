// Stand-in for the bundler runtime's MIDlet base class: the game's MIDlet is a plain MIDP MIDlet.
package multime;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet {
}
