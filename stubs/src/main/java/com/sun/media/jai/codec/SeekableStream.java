/*
 * Small stand-in for JAI (Java Advanced Imaging), written for this project.
 * JAI is served by no registry; this holds only what org.seltanex.util.image uses.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose read position can be moved.
 */
public abstract class SeekableStream extends InputStream {

    /** Moves the read position to pos bytes from the start. */
    public abstract void seek(long pos) throws IOException;

    /** Returns the read position. */
    public abstract long getFilePointer() throws IOException;
}
