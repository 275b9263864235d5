/*
 * Small stand-in for JAI (Java Advanced Imaging), written for this project.
 * JAI is served by no registry; this holds only what org.seltanex.util.image uses.
 */
package com.sun.media.jai.codec;

/**
 * Settings handed to an image encoder.
 */
public interface ImageEncodeParam {
}
