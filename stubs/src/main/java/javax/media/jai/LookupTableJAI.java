/*
 * Small stand-in for JAI (Java Advanced Imaging), written for this project.
 * JAI is served by no registry; this holds only what org.seltanex.util.image uses.
 */
package javax.media.jai;

/**
 * A byte lookup table: data[band][entry].
 */
public class LookupTableJAI {

    private final byte[][] data;

    public LookupTableJAI(byte[][] data) {
        this.data = data;
    }

    public byte[][] getByteData() {
        return data;
    }

    public int getNumEntries() {
        return data[0].length;
    }
}
