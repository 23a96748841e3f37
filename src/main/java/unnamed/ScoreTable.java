package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.MultiME;

/**
 * The three best times of one track for each bike, with the three-letter names that set them.
 * Each track keeps them in a record store named by its difficulty and track number, which is
 * created when the first time is saved. Times are in hundredths of a second; 0 marks a free place.
 */
public class ScoreTable {
    private static final int BIKES = 4;
    private static final int PLACES = 3;
    private long[][] times = new long[BIKES][PLACES];
    private byte[][][] names = new byte[BIKES][PLACES][3];
    private String storeName;

    public void load(int difficulty, int track) {
        unload();
        storeName = "" + difficulty + track;
        try {
            RecordStore store = MultiME.openRecordStore(storeName, false, "ScoreTable");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int bike = 0; bike < BIKES; bike++) {
                for (int place = 0; place < PLACES; place++) {
                    times[bike][place] = in.readLong();
                    in.readFully(names[bike][place]);
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // No time was saved for this track yet.
        } catch (IOException e) {
        }
    }

    /**
     * The place, 0 to 2, that the time would take for the bike, or -1 when it takes none.
     */
    public int getPlace(int bike, long time) {
        for (int place = 0; place < PLACES; place++) {
            if (times[bike][place] == 0 || time < times[bike][place]) {
                return place;
            }
        }
        return -1;
    }

    public void addRecord(int bike, byte[] name, long time) {
        int place = getPlace(bike, time);
        if (place < 0) {
            return;
        }
        for (int i = PLACES - 1; i > place; i--) {
            times[bike][i] = times[bike][i - 1];
            names[bike][i] = names[bike][i - 1];
        }
        times[bike][place] = time;
        names[bike][place] = new byte[] {name[0], name[1], name[2]};
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int bike = 0; bike < BIKES; bike++) {
                for (int place = 0; place < PLACES; place++) {
                    out.writeLong(times[bike][place]);
                    out.write(names[bike][place]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = MultiME.openRecordStore(storeName, true, "ScoreTable");
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
    }

    /**
     * One line per taken place, " NAME mm:ss.hh"; free places are null.
     */
    public String[] getRecords(int bike) {
        String[] lines = new String[PLACES];
        for (int place = 0; place < PLACES; place++) {
            if (times[bike][place] != 0) {
                lines[place] = " " + new String(names[bike][place]) + " " + formatTime(times[bike][place]);
            }
        }
        return lines;
    }

    public static String formatTime(long time) {
        long seconds = time / 100;
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60 + "." + (time % 100 < 10 ? "0" : "") + time % 100;
    }

    public void unload() {
        times = new long[BIKES][PLACES];
        names = new byte[BIKES][PLACES][3];
        storeName = null;
    }

    /**
     * Deletes the stores of every track, those whose names begin with a digit.
     */
    public void clearAll() {
        unload();
        String[] stores = MultiME.listRecordStores("ScoreTable");
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (Character.isDigit(stores[i].charAt(0))) {
                try {
                    RecordStore.deleteRecordStore(stores[i]);
                } catch (RecordStoreException e) {
                }
            }
        }
    }
}
