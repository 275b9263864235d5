/*
 * Small stand-in for JAI (Java Advanced Imaging), written for this project.
 * JAI is served by no registry; this holds only what org.seltanex.util.image uses.
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;
import java.util.HashMap;
import java.util.Map;

/**
 * A ParameterBlock whose parameters are set by name.
 */
public class ParameterBlockJAI extends ParameterBlock {

    private final Map<String, Object> named = new HashMap<String, Object>();

    /** The operation name is not checked; JAI.create takes the name it runs. */
    public ParameterBlockJAI(String operation) {
    }

    public ParameterBlockJAI setParameter(String name, Object value) {
        named.put(name.toLowerCase(), value);
        return this;
    }

    public ParameterBlockJAI setParameter(String name, int value) {
        return setParameter(name, Integer.valueOf(value));
    }

    public Object getObjectParameter(String name) {
        // An unset name gives null here, where JAI gives the operation's default.
        return named.get(name.toLowerCase());
    }
}
