/*
 * Small stand-in for JAI (Java Advanced Imaging), written for this project.
 * JAI is served by no registry; this holds only what org.seltanex.util.image uses.
 */
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.OutputStream;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import com.sun.media.jai.codec.ImageEncodeParam;

/**
 * The "encode" operation: writes an image to a stream.
 */
public final class EncodeDescriptor {

    private EncodeDescriptor() {
    }

    public static RenderedOp create(RenderedImage source, OutputStream out,
        String format, ImageEncodeParam param, RenderingHints hints) {
        return JAI.create("encode", new ParameterBlock().addSource(source)
            .add(out).add(format).add(param), hints);
    }
}
