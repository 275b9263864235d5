/*
 * Small stand-in for JAI (Java Advanced Imaging), written for this project.
 * JAI is served by no registry; this holds only what org.seltanex.util.image uses.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Image format detection, on the javax.imageio readers.
 */
public abstract class ImageCodec {

    private ImageCodec() {
    }

    /**
     * Returns the lower-case names of the formats ("jpeg", "png", "gif", ...)
     * whose decoders recognise the stream; the read position is kept.
     */
    public static String[] getDecoderNames(SeekableStream src) {
        List<String> names = new ArrayList<String>();
        try {
            long pos = src.getFilePointer();
            ImageInputStream in = new MemoryCacheImageInputStream(src);
            try {
                Iterator<ImageReader> it = ImageIO.getImageReaders(in);
                while (it.hasNext()) {
                    String name = it.next().getFormatName().toLowerCase();
                    name = "tif".equals(name) ? "tiff" : name;
                    if (!names.contains(name)) {
                        names.add(name);
                    }
                }
            } finally {
                in.close();
                src.seek(pos);
            }
        } catch (IOException e) {
            // an unreadable stream has no decoder.
        }
        return names.toArray(new String[names.size()]);
    }
}
