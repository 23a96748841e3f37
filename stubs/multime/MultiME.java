// Stand-in for the bundler runtime that loads the game's classes. Each call hands on to MIDP;
// the key string names the calling class inside the bundle and selects nothing here.
package multime;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MultiME {
    public static void classLoaded(String key) {
    }

    /**
     * Resources are looked up in the MIDlet's own bundle, whatever class the caller names (callers
     * pass classes such as String or Object that belong to the platform).
     */
    public static InputStream getResourceAsStream(Class cls, String name, String key) {
        return MultiME.class.getResourceAsStream(name);
    }

    public static RecordStore openRecordStore(String name, boolean create, String key)
            throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static String[] listRecordStores(String key) {
        return RecordStore.listRecordStores();
    }

    public static Image createImage(String name, String key) throws IOException {
        return Image.createImage(name);
    }
}
