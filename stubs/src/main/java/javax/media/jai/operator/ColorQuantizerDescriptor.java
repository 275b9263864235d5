/*
 * Small stand-in for JAI (Java Advanced Imaging), written for this project.
 * JAI is served by no registry; this holds only what org.seltanex.util.image uses.
 */
package javax.media.jai.operator;

/**
 * Names of the "ColorQuantizer" algorithms. The stand-in serves every one
 * of them with a median-cut quantizer.
 */
public final class ColorQuantizerDescriptor {

    /**
     * This is a String here; JAI's constants are ColorQuantizerType objects.
     */
    public static final String NEUQUANT = "NEUQUANT";

    private ColorQuantizerDescriptor() {
    }
}
