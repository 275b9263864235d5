/*
 * Small stand-in for JAI (Java Advanced Imaging), written for this project.
 * JAI is served by no registry; this holds only what org.seltanex.util.image uses.
 */
package com.sun.media.jai.codec;

import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;

/**
 * PNG encoder settings: Palette for images with an IndexColorModel, else RGB.
 */
public abstract class PNGEncodeParam implements ImageEncodeParam {

    /** Returns the settings that suit the image. */
    public static PNGEncodeParam getDefaultEncodeParam(RenderedImage image) {
        if (image.getColorModel() instanceof IndexColorModel) {
            return new Palette();
        }
        // One- or two-band images get RGB here; JAI returns Gray for them.
        return new RGB();
    }

    /** Settings of a palette PNG. */
    public static class Palette extends PNGEncodeParam {

        private int[] palette;

        /** Sets the palette as flat R,G,B triples. */
        public void setPalette(int[] rgb) {
            palette = rgb.clone();
        }

        public int[] getPalette() {
            return palette;
        }
    }

    /** Settings of a true colour PNG. */
    public static class RGB extends PNGEncodeParam {
    }
}
