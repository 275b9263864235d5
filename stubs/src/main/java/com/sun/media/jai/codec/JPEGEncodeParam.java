/*
 * Small stand-in for JAI (Java Advanced Imaging), written for this project.
 * JAI is served by no registry; this holds only what org.seltanex.util.image uses.
 */
package com.sun.media.jai.codec;

/**
 * JPEG encoder settings: the quality, 0.0 (smallest) to 1.0 (best).
 */
public class JPEGEncodeParam implements ImageEncodeParam {

    private float quality = 0.75f;

    public void setQuality(float quality) {
        this.quality = quality;
    }

    public float getQuality() {
        return quality;
    }
}
