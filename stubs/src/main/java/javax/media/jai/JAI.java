/*
 * Small stand-in for JAI (Java Advanced Imaging), written for this project.
 * JAI is served by no registry; this holds only what org.seltanex.util.image uses.
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.PNGEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

/**
 * Runs the operations "stream", "encode", "Lookup", "ColorQuantizer" and
 * "ErrorDiffusion" at once, on java.awt.image and javax.imageio.
 */
public final class JAI {

    private JAI() {
    }

    public static RenderedOp create(String op, Object param) {
        return create(op, new ParameterBlock().add(param), null);
    }

    public static RenderedOp create(String op, RenderedImage src, Object param) {
        return create(op, new ParameterBlock().addSource(src).add(param), null);
    }

    public static RenderedOp create(String op, RenderedImage src,
        Object p1, Object p2, Object p3) {
        return create(op, new ParameterBlock().addSource(src).add(p1).add(p2).add(p3), null);
    }

    /** Runs the operation; hints are not used. */
    public static RenderedOp create(String op, ParameterBlock pb, RenderingHints hints) {
        BufferedImage src = pb.getNumSources() > 0 ?
            PlanarImage.wrapRenderedImage((RenderedImage)pb.getSource(0)).getAsBufferedImage() : null;
        if ("stream".equalsIgnoreCase(op)) {
            return stream((SeekableStream)pb.getObjectParameter(0));
        } else if ("encode".equalsIgnoreCase(op)) {
            return encode(src, (OutputStream)pb.getObjectParameter(0),
                (String)pb.getObjectParameter(1), (ImageEncodeParam)pb.getObjectParameter(2));
        } else if ("Lookup".equalsIgnoreCase(op)) {
            return lookup(src, (LookupTableJAI)pb.getObjectParameter(0));
        } else if ("ColorQuantizer".equalsIgnoreCase(op)) {
            // Only maxColorNum is read: the algorithm, upperBound, roi and period parameters are
            // ignored, so NEUQUANT and every other algorithm get median cut, and a plain
            // ParameterBlock fails this cast, whereas JAI also takes parameters by index and
            // honours each of them.
            Object max = ((ParameterBlockJAI)pb).getObjectParameter("maxColorNum");
            LookupTableJAI lut = medianCut(src, max == null ? 256 : (Integer)max);
            RenderedOp ret = diffuse(src, lut, false);
            ret.setProperty("LUT", lut);
            return ret;
        } else if ("ErrorDiffusion".equalsIgnoreCase(op)) {
            // The errorKernel parameter is ignored and Floyd-Steinberg is always used, while JAI
            // uses the kernel it is given and only defaults to Floyd-Steinberg; a plain
            // ParameterBlock again fails the cast.
            return diffuse(src, (LookupTableJAI)((ParameterBlockJAI)pb).getObjectParameter("colorMap"), true);
        }
        throw new IllegalArgumentException("JAI.create: unknown operation " + op);
    }

    // decodes the stream with the first javax.imageio reader that knows it.
    private static RenderedOp stream(SeekableStream in) {
        BufferedImage image;
        try {
            image = ImageIO.read(new MemoryCacheImageInputStream(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (image == null) {
            throw new IllegalArgumentException("stream: no decoder recognises the data");
        }
        return new RenderedOp(image);
    }

    private static RenderedOp encode(BufferedImage src, OutputStream out,
        String format, ImageEncodeParam param) {
        // The encoder is the first javax.imageio writer for the format name rather than one of
        // JAI's own codecs, so only formats with an installed javax.imageio writer are accepted.
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(format);
        if (!it.hasNext()) {
            throw new IllegalArgumentException("encode: no encoder for " + format);
        }
        BufferedImage image = src;
        int[] pal = param instanceof PNGEncodeParam.Palette ?
            ((PNGEncodeParam.Palette)param).getPalette() : null;
        if (pal != null && src.getColorModel() instanceof IndexColorModel) {
            // the palette of the settings replaces that of the image.
            byte[][] rgb = new byte[3][pal.length / 3];
            for (int i = 0; i < pal.length - 2; i += 3) {
                rgb[0][i / 3] = (byte)pal[i];
                rgb[1][i / 3] = (byte)pal[i + 1];
                rgb[2][i / 3] = (byte)pal[i + 2];
            }
            image = new BufferedImage(new IndexColorModel(src.getColorModel().getPixelSize(),
                rgb[0].length, rgb[0], rgb[1], rgb[2]), src.getRaster(), false, null);
        }
        ImageWriter writer = it.next();
        try {
            ImageWriteParam wp = writer.getDefaultWriteParam();
            if (param instanceof JPEGEncodeParam) {
                wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                wp.setCompressionQuality(((JPEGEncodeParam)param).getQuality());
            }
            ImageOutputStream ios = new MemoryCacheImageOutputStream(out);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), wp);
            ios.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            writer.dispose();
        }
        return new RenderedOp(src);
    }

    // maps the indices of band 0 through the first three bands of the table to RGB.
    private static RenderedOp lookup(BufferedImage src, LookupTableJAI table) {
        byte[][] t = table.getByteData();
        int w = src.getWidth();
        int h = src.getHeight();
        // The result always has three byte bands built from band 0 of the source and the first
        // three table bands, with no table offset, whereas JAI's Lookup gives as many bands as the
        // table has for a one-band source and maps each band of a multi-band source; a table of
        // fewer than three bands throws here.
        BufferedImage ret = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        Raster in = src.getRaster();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = in.getSample(x, y, 0);
                ret.setRGB(x, y, (t[0][i] & 0xFF) << 16 | (t[1][i] & 0xFF) << 8 | (t[2][i] & 0xFF));
            }
        }
        return new RenderedOp(ret);
    }

    // median cut over a 5-bit-per-channel histogram; a box colour is the mean of its pixels.
    private static LookupTableJAI medianCut(BufferedImage src, int max) {
        int[] count = new int[1 << 15];
        long[][] sum = new long[3][1 << 15];
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                int c = src.getRGB(x, y);
                int bin = (c >> 9 & 0x7C00) | (c >> 6 & 0x3E0) | (c >> 3 & 0x1F);
                count[bin]++;
                sum[0][bin] += c >> 16 & 0xFF;
                sum[1][bin] += c >> 8 & 0xFF;
                sum[2][bin] += c & 0xFF;
            }
        }
        int n = 0;
        int[] bins = new int[count.length];
        for (int i = 0; i < count.length; i++) {
            if (count[i] > 0) {
                bins[n++] = i;
            }
        }
        List<int[]> boxes = new ArrayList<int[]>();
        boxes.add(new int[] {0, n});
        while (boxes.size() < max) {
            // the box with the widest channel is cut at its weighted median.
            int best = -1;
            int shift = 0;
            int range = 0;
            for (int b = 0; b < boxes.size(); b++) {
                for (int s = 0; s <= 10; s += 5) {
                    int lo = 31;
                    int hi = 0;
                    for (int i = boxes.get(b)[0]; i < boxes.get(b)[1]; i++) {
                        lo = Math.min(lo, bins[i] >> s & 31);
                        hi = Math.max(hi, bins[i] >> s & 31);
                    }
                    if (hi - lo > range) {
                        best = b;
                        shift = s;
                        range = hi - lo;
                    }
                }
            }
            if (best < 0) {
                break;
            }
            int from = boxes.get(best)[0];
            int to = boxes.get(best)[1];
            for (int i = from; i < to; i++) {
                bins[i] |= (bins[i] >> shift & 31) << 15;
            }
            Arrays.sort(bins, from, to);
            long total = 0;
            for (int i = from; i < to; i++) {
                bins[i] &= 0x7FFF;
                total += count[bins[i]];
            }
            int cut = to - 1;
            long acc = 0;
            for (int i = from; i < to - 1; i++) {
                acc += count[bins[i]];
                if (acc * 2 >= total) {
                    cut = i + 1;
                    break;
                }
            }
            boxes.set(best, new int[] {from, cut});
            boxes.add(new int[] {cut, to});
        }
        byte[][] lut = new byte[3][boxes.size()];
        for (int b = 0; b < boxes.size(); b++) {
            long total = 0;
            long[] s = new long[3];
            for (int i = boxes.get(b)[0]; i < boxes.get(b)[1]; i++) {
                total += count[bins[i]];
                for (int k = 0; k < 3; k++) {
                    s[k] += sum[k][bins[i]];
                }
            }
            for (int k = 0; total > 0 && k < 3; k++) {
                lut[k][b] = (byte)((s[k] + total / 2) / total);
            }
        }
        return new LookupTableJAI(lut);
    }

    // maps each pixel to its nearest table colour; with dither, Floyd-Steinberg spreads the error.
    private static RenderedOp diffuse(BufferedImage src, LookupTableJAI table, boolean dither) {
        byte[][] t = table.getByteData();
        int n = table.getNumEntries();
        int w = src.getWidth();
        int h = src.getHeight();
        WritableRaster out = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, 1, null);
        float[][] cur = new float[3][w + 2];
        float[][] next = new float[3][w + 2];
        float[] c = new float[3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y);
                for (int k = 0; k < 3; k++) {
                    c[k] = Math.max(0f, Math.min(255f, (rgb >> (16 - 8 * k) & 0xFF) + cur[k][x + 1]));
                }
                int best = 0;
                float dist = Float.MAX_VALUE;
                for (int i = 0; i < n; i++) {
                    float d = 0;
                    for (int k = 0; k < 3; k++) {
                        float e = c[k] - (t[k][i] & 0xFF);
                        d += e * e;
                    }
                    if (d < dist) {
                        dist = d;
                        best = i;
                    }
                }
                out.setSample(x, y, 0, best);
                for (int k = 0; dither && k < 3; k++) {
                    float e = c[k] - (t[k][best] & 0xFF);
                    cur[k][x + 2] += e * 7 / 16;
                    next[k][x] += e * 3 / 16;
                    next[k][x + 1] += e * 5 / 16;
                    next[k][x + 2] += e / 16;
                }
            }
            float[][] swap = cur;
            cur = next;
            next = swap;
            for (int k = 0; k < 3; k++) {
                Arrays.fill(next[k], 0f);
            }
        }
        IndexColorModel cm = new IndexColorModel(8, n, t[0], t[1], t[2]);
        return new RenderedOp(new BufferedImage(cm, out, false, null));
    }
}
