package unnamed;

/**
 * One body point of the vehicle: six state slots (two physics slots, three scratch slots and the
 * drawing snapshot), its collision radius and size type, inverse mass and spin factor.
 */
public class Limb {
    public GameTimerTask[] states = new GameTimerTask[6];
    public int radius;
    public int type;
    public int invMass;
    public int spinFactor;

    public Limb() {
        for (int i = 0; i < 6; i++) {
            states[i] = new GameTimerTask();
        }
    }

    public void reset() {
        for (int i = 0; i < 6; i++) {
            states[i].reset();
        }
        radius = 0;
        type = 0;
        invMass = 0;
        spinFactor = 0;
    }
}
