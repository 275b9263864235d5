/*
 * Offers static helpers, with no instances, that move images between streams and BufferedImage
 * using JAI. readImage decodes a stream, getImageFormat names its decoder, and writeImage encodes
 * to JPEG, PNG or GIF after flattening 32-bit images. convertImage rescales by area averaging.
 * decColorImage reduces colors by building a palette with the NeuQuant quantizer and mapping
 * pixels to it with error diffusion. Indexed images are expanded to RGB before quantizing or JPEG
 * output, and both reading paths first wrap their input as a SeekableStream.
 */
package org.seltanex.util.image;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.MemoryCacheSeekableStream;
import com.sun.media.jai.codec.PNGEncodeParam;
import com.sun.media.jai.codec.PNGEncodeParam.Palette;
import com.sun.media.jai.codec.SeekableStream;

import gnu.trove.THashSet;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ColorQuantizerDescriptor;
import javax.media.jai.operator.EncodeDescriptor;

/**
 * イメージ変換.
 *
 */
public class BaseImageConvertor {

    /** 最大色数. **/
    public static final int MAX_COLOR = 255;

    /** JPEG変換定義. **/
    private static final String[] FORMAT_JPEG = {"jpeg", "jpg"};

    /** PNG変換定義. **/
    private static final String FORMAT_PNG = "png";

    /** GIF変換定義. **/
    private static final String FORMAT_GIF = "gif";

    /** JPEG圧縮時の最低値. **/
    private static final double MIN_RATE = 0d;

    /** JPEG圧縮時の最大値. **/
    private static final double MAX_RATE = 1d;

    // Lookup文字.
    private static final String LOOKUP = "Lookup";

    // error文字.
    private static final String ERROR_DIFFUSION = "ErrorDiffusion";

    // palptte文字.
    private static final String DIFFUSION_PARAM =
        "colorMap";

    /**
     * コンストラクタ.
     *
     */
    private BaseImageConvertor() {
    }

    /**
     * ストリームからイメージに読み込み.
     *
     * @param in
     *            イメージ元のストリームを設定します.
     * @return BufferedImage
     *            読み込んだイメージが返されます.
     */
    public static final BufferedImage readImage(InputStream in)
        throws IOException {
        SeekableStream seekable = null;
        RenderedOp jai = null;
        BufferedImage ret = null;
        try {

            // ストリームをSeekableStreamへ変換.
            seekable = getSeekableStream(in);

            // RenderOp[stream]で読み込み.
            jai = JAI.create("stream", seekable);

            // seekableStream側はクローズ.
            seekable.close();
            // Nulling the reference stops the finally block from closing it again; if the caller
            // passed a SeekableStream, getSeekableStream returned that same object, so the
            // caller's stream is the one closed.
            seekable = null;

            // システム上のイメージバッファに変換.
            ret = convertJaiToImage(jai);
            jai = null;

        } catch (IOException io) {
            throw io;
        } catch (Exception e) {
            // Any other failure, such as one from JAI, is rethrown as an IOException carrying only
            // the message, so the cause's type and stack trace are not kept.
            throw new IOException(e.getMessage());
        } finally {
            // The stream is still non-null here only when an error came before the normal close;
            // errors from this close are ignored so that the first error propagates.
            if (seekable != null) {
                try {
                    seekable.close();
                } catch (Exception ee) {
                }
            }
            seekable = null;
            jai = null;
        }
        return ret;
    }

    /**
     * ストリームからイメージフォーマットを取得.
     *
     * @param in
     *            イメージ元のストリームを設定します.
     * @return String
     *            イメージフォーマットが返されます.
     */
    public static final String getImageFormat(InputStream in) {
        String[] fmt = null;
        SeekableStream seekable = null;
        String ret;
        try {
            // ストリームをSeekableStreamへ変換.
            seekable = getSeekableStream(in);

            // フォーマットを取得.
            fmt = ImageCodec.getDecoderNames(seekable);

            // seekableStream側はクローズ.
            seekable.close();
            seekable = null;

            // 取得できたら...
            if (fmt != null && fmt.length > 0) {
                // Several decoders may accept the stream, and the first name in the codec's list
                // is returned; any exception, or no match, gives null instead of throwing.
                ret = fmt[0];
            } else {
                ret = null;
            }
        } catch (Exception e) {
            ret = null;
        } finally {
            if (seekable != null) {
                try {
                    seekable.close();
                } catch (Exception ee) {
                }
            }
            seekable = null;
            fmt = null;
        }
        return ret;
    }

    /**
     * 指定イメージをストリームに出力.
     *
     * @param out
     *            出力ストリームを設定.
     * @param image
     *            出力イメージを設定.
     * @param fmt
     *            出力フォーマットを設定.
     * @param rate
     *            jpegの場合の圧縮率を設定.
     *            jpeg以外の場合は無視されます.
     */
    public static final void writeImage(
        OutputStream out, BufferedImage image,
        String fmt, double rate) throws IOException {
        // fmtチェック.
        if (out == null || image == null || fmt == null ||
            fmt.length() <= 0) {
            // The check runs before trimming, so a format made only of spaces passes here and is
            // rejected later as an unsupported format.
            throw new IOException("指定引数は不正です");
        }
        // フォーマットを小文字変換.
        fmt = fmt.trim().toLowerCase();

        // イメージを調整.
        image = convertTrimImage(image);

        // JPEG処理.
        if (FORMAT_JPEG[0].equals(fmt) || FORMAT_JPEG[1].equals(fmt)) {
            // Quality is clamped to the range 0 to 1, so 1.5 is written as 1.0 and -0.2 as 0.0;
            // png and gif ignore rate.
            if (rate <= MIN_RATE) {
                rate = MIN_RATE;
            } else if (rate >= MAX_RATE) {
                rate = MAX_RATE;
            }
            writeJPEG(out, image, rate);
        }
        // PNGの場合.
        else if (FORMAT_PNG.equals(fmt)) {
            writePNG(out, image);
        }
        // GIFの場合.
        else if (FORMAT_GIF.equals(fmt)) {
            writeGIF(out, image);
        }
        // 上記以外の場合.
        else {
            // Matching happens after trimming and lower-casing, so "JPG " is accepted while bmp
            // throws.
            throw new IOException("指定フォーマット(" + fmt + ")は対象外です");
        }
    }

    /**
     * イメージをリサイズする.
     *
     * @param image
     *            元のイメージを設定.
     * @param width
     *            リサイズするwidthを設定.
     * @param heigth
     *            リサイズするheightを設定.
     * @return BufferedImage
     *            リサイズされたイメージが返されます.
     */
    public static final BufferedImage convertImage(
        BufferedImage image, int width, int heigth) {
        Image temp = null;
        Graphics graph = null;
        final BufferedImage ret;
        // Returns null rather than throwing for a missing image or a non-positive size; width and
        // height are used as given, so the aspect ratio is kept only if the caller keeps it.
        if (image == null ||
            width <= 0 || heigth <= 0) {
            return null;
        }
        // The AWT scale filter averages the source pixels that cover each target pixel.
        temp = Toolkit.getDefaultToolkit().createImage(
            new FilteredImageSource(image.getSource(),
                new AreaAveragingScaleFilter(width, heigth)));

        // bufferedImageへ変換.
        ret = new BufferedImage(width, heigth,
            BufferedImage.TYPE_3BYTE_BGR);
        // The target is 3-byte BGR, so any alpha in the source is not kept.
        graph = ret.getGraphics();
        graph.drawImage(temp, 0, 0, null);
        graph.dispose();
        temp = null;
        graph = null;
        return ret;
    }

    /**
     * カラー減色.
     *
     * @param image
     *            変換対象のイメージを設定.
     *            変換元イメージが、減色に満たない場合、現在のイメージが返ります.
     * @param col
     *            減色値を設定.
     * @return BufferedImage
     *            変換されたイメージが返されます.
     */
    public static final BufferedImage decColorImage(
        BufferedImage image, int col)
        throws IOException {
        final BufferedImage ret;
        final IndexColorModel colorModel;
        // 減色チェックする.
        if (image.getColorModel() instanceof IndexColorModel) {
            // 現在のカラーマップを取得.
            colorModel = (IndexColorModel)image.getColorModel();
            // 使用色を取得.
            final int useColor = getUseColor(colorModel);
            // 変換対象のカラーモードが32未満の場合.
            if (colorModel.getMapSize() < 32) {
                // Palettes below 32 entries are always requantized, but never to more colors than
                // the palette holds distinctly: 16 entries with 10 distinct colors and col 64 give
                // col 10.
                if (useColor < col) {
                    col = useColor;
                }
                ret = convertIndex(convertRGB(image), col);
            }
            // 現在使用してる色が、指定の減色した色よりも多い場合.
            else if (useColor > col) {
                // A palette of 32 or more entries is requantized only when its distinct colors
                // exceed col; with 200 distinct colors and col 64 it is reduced, while with 50 the
                // same image object is returned.
                ret = convertIndex(convertRGB(image), col);
            }
            // 方法は異なるが、現在のイメージの方がサイズ的に少ないので、変換しない.
            else {
                ret = image;
            }
        } else {
            // 元の色が、現在の色以上にある場合.
            ret = convertTrimImage(image);
            // Non-indexed images are first flattened if they are 32-bit; a result of 24 bits or
            // more is quantized, while smaller direct-color images come back unchanged whatever
            // col is.
            if (ret.getColorModel().getPixelSize() >= 24) {
                return convertIndex(ret, col);
            }
        }
        return ret;
    }

    /**
     * JPEG出力.
     *
     * @param out
     *            出力ストリームを設定.
     * @param image
     *            出力イメージを設定.
     * @param rate
     *            jpegの場合の圧縮率を設定.
     */
    private static final void writeJPEG(
        OutputStream out, BufferedImage image,
        double rate) throws IOException {
        JPEGEncodeParam jpegeparam = null;
        PlanarImage jaiimage = null;

        // JAI-ImageIOを使用して処理.
        image = convertRGB(image);
        // convertRGB has already run, so an indexed image reaches the encoder as RGB bands rather
        // than as palette indices.
        jpegeparam = new JPEGEncodeParam();
        // The double quality is narrowed to float; writeImage has already clamped it to the range
        // 0 to 1.
        jpegeparam.setQuality((float)rate);
        jaiimage = PlanarImage.wrapRenderedImage(image);
        JAI.create("encode", jaiimage, out, FORMAT_JPEG[0], jpegeparam);
        jpegeparam = null;
        jaiimage = null;
        out.flush();
    }

    /**
     * PNG出力.
     *
     * @param out
     *            出力ストリームを設定.
     * @param image
     *            出力イメージを設定.
     */
    private static final void writePNG(
        OutputStream out, BufferedImage image)
        throws IOException {
        byte[] data = null;
        int[] model = null;
        ColorModel colorModel = null;
        IndexColorModel iColor = null;
        int i, j, k;
        ByteArrayOutputStream bo = null;
        Palette pal = null;
        PNGEncodeParam param = null;
        try {
            // 現在のカラーモデルが存在する場合.
            if ((colorModel = image.getColorModel()) instanceof IndexColorModel) {
                // カラーモデルを取得.
                iColor = (IndexColorModel)colorModel;
                // パレットマップを設定.
                model = new int[iColor.getMapSize() * 3];
                // Flattens the palette into red, green and blue triples in index order, as
                // setPalette takes them: a 4-entry map gives 12 ints, with entry 1 at positions 3
                // to 5.
                for (i = 0, j = 0, k = model.length; i < k; i += 3, j++) {
                    model[i] = iColor.getRed(j);
                    model[i + 1] = iColor.getGreen(j);
                    model[i + 2] = iColor.getBlue(j);
                }
                // 使用しないのでデリーと.
                iColor = null;

                // パレットを生成.
                pal = (Palette)(PNGEncodeParam.getDefaultEncodeParam(image));
                // The cast on the line above depends on getDefaultEncodeParam returning a Palette
                // for an indexed image; a ClassCastException there is not wrapped, because only
                // IOException is caught.
                pal.setPalette(model);
                model = null;

                // 出力.
                bo = new ByteArrayOutputStream();
                // Encoding goes into a memory buffer first, so out receives the whole PNG in a
                // single write and gets nothing if the encode throws.
                EncodeDescriptor.create(image, bo, "png", pal, null);

                pal = null;
            } else {
                // パレットなしPNGとして出力.
                param = PNGEncodeParam.getDefaultEncodeParam(image);
                // Direct-color images get the encoder's default parameters and no palette.
                bo = new ByteArrayOutputStream();
                EncodeDescriptor.create(image, bo, "png", param, null);
                param = null;
            }

            // 生成されたストリームを出力.
            data = bo.toByteArray();
            bo.close();
            bo = null;

            out.write(data);
            out.flush();
            data = null;

        } catch (IOException io) {
            throw io;
        } finally {
            // The buffer is still non-null here only when an exception came before the normal
            // close; errors from this close are ignored.
            if (bo != null) {
                try {
                    bo.close();
                } catch (Exception e) {
                }
            }
            data = null;
            model = null;
            colorModel = null;
            iColor = null;
            bo = null;
            pal = null;
            param = null;
        }
    }

    /**
     * GIF出力.
     *
     * @param out
     *            出力ストリームを設定.
     * @param image
     *            出力イメージを設定.
     */
    private static final void writeGIF(
        OutputStream out, BufferedImage image)
        throws IOException {
        GifEncoder gif = null;
        try {
            // GifEncoderを使用してGIF出力.
            gif = new GifEncoder(image);
            gif.write(out);
            out.flush();
        } catch (IOException io) {
            throw io;
        } catch (Exception e) {
            // Non-IO failures from the encoder are rethrown as an IOException carrying only the
            // message.
            throw new IOException(e.getMessage());
        } finally {
            gif = null;
        }
    }

    /**
     * 指定色でindex画像に変換を行う.
     *
     * jaiのRGB画像をINDEX画像に変換します.
     *
     * @param image
     *            対象のRGB画像を設定.
     * @param col
     *            設定する色数を設定.
     * @return getRenderedBufferedImage
     *            対象の画像がCOL色数のINDEX画像で出力されます.
     *
     */
    private static final BufferedImage convertIndex(
        BufferedImage image, int col) {
        ColorModel colorModel = null;
        LookupTableJAI lookup = null;
        ParameterBlockJAI param = null;
        PlanarImage work = null;

        // -----------------------------------------
        // ErrorDiffusionにより、COL色の適切な配色でINDEX化を行う.
        // -----------------------------------------

        // COL色時のカラーモデルを取得.
        colorModel = getDecPalette(image, col);
        // COL色時のパレットを取得.
        lookup = getLookupTable(colorModel);
        // JAIを使用して色変換イメージを生成.
        param = new ParameterBlockJAI(ERROR_DIFFUSION);
        param.addSource(image);
        param.setParameter(DIFFUSION_PARAM, lookup);

        work = JAI.create(ERROR_DIFFUSION, param, null);
        // Rendering with colorModel gives an indexed BufferedImage whose palette matches the
        // lookup table built from that same model, so the indices produced by ErrorDiffusion point
        // at the right colors.
        image = work.getAsBufferedImage(work.getBounds(), colorModel);
        return image;
    }

    /**
     * 指定したカラーモデルで最適なパレット配色を取得する.
     *
     * 指定した画像と減色色数から最適なパレット配色を取得します.
     *
     * @param image
     *            対象のRGB画像を設定.
     * @param col
     *            設定する色数を設定.
     * @return ColorModel
     *            指定の色数のパレット配色が設定されたカラーモデルが返されます.
     */
    private static ColorModel getDecPalette(BufferedImage image, int col) {
        byte[] reds = null;
        byte[] greens = null;
        byte[] blues = null;
        byte[][] data = null;
        LookupTableJAI lookup = null;
        ParameterBlockJAI param = null;
        PlanarImage plan = null;
        int size;
        int i;
        int max;

        // -------------------------------
        // JAIを使用して色数の配色を決定する、カラーマップを取得.
        // -------------------------------

        // パラメータ設定.
        param = new ParameterBlockJAI("ColorQuantizer");
        param.addSource(image);
        param.setParameter("quantizationAlgorithm",
            ColorQuantizerDescriptor.NEUQUANT);
        // NEUQUANT may return fewer entries than maxColorNum, which is held to MAX_COLOR.
        param.setParameter("maxColorNum", Math.min(col, MAX_COLOR));

        // 色数を取得.
        plan = JAI.create("ColorQuantizer", param, null);
        lookup = (LookupTableJAI)plan.getProperty("LUT");
        data = lookup.getByteData();
        size = lookup.getNumEntries();

        // index形式で作成処理.
        max = getColor(size);
        reds = new byte[max];
        greens = new byte[max];
        blues = new byte[max];

        // カラー情報を取得.
        for (i = 0; i < size; i++) {
            reds[i] = data[0][i];
            greens[i] = data[1][i];
            blues[i] = data[2][i];
        }
        // ColorModelの作成を行う.
        return new IndexColorModel(getBits(max), max, reds, greens, blues);
    }

    /**
     * Index画像をRGB画像に変換.
     *
     * @param image
     *            対象のindex画像を設定.
     * @return BufferedImage
     *            取得されたRGB画像が返されます.
     */
    private static final BufferedImage convertRGB(BufferedImage image) {
        byte[][] data = null;
        LookupTableJAI lut = null;
        IndexColorModel color = null;
        int col;
        BufferedImage ret;
        // カラーモデルがINDEX画像の場合.
        if (image.getColorModel() instanceof IndexColorModel) {
            // カラーモデルを取得.
            color = (IndexColorModel)image.getColorModel();
            // An indexed image is expanded by a Lookup operation that replaces each index with its
            // palette's red, green and blue values, giving a 3-band image; alpha in the palette is
            // not carried over.
            col = color.getMapSize();
            // 各カラー情報を抽出.
            data = new byte[3][col];
            color.getReds(data[0]);
            color.getGreens(data[1]);
            color.getBlues(data[2]);
            // 抽出したカラー情報をlookupTableに設定する.
            lut = new LookupTableJAI(data);
            // lookup処理でRGB画像に変換.
            ret = JAI.create(LOOKUP, image, lut).getAsBufferedImage();
        } else {
            // Direct-color images are returned as the same object, not copied.
            ret = image;
        }
        return ret;
    }

    /**
     * カラービットが32bit以上の場合、
     * 自動的にRGB画像に変換します.
     *
     * @param image
     *            変換するイメージを設定.
     * @return BufferedImage
     *            変換したイメージが返されます.
     *            ただし、32bit未満の場合は、渡されたイメージが
     *            そのまま返ります.
     */
    private static final BufferedImage convertTrimImage(
        BufferedImage image) {
        Graphics g;
        BufferedImage after;
        // 色サイズが32以上の場合のみ変換する.
        if (image.getColorModel().getPixelSize() >= 32) {
            // Only pixels of 32 bits or more, such as ARGB, are redrawn into a new 3-byte BGR
            // image, which drops the alpha channel.
            after = new BufferedImage(
                image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_3BYTE_BGR);
            g = after.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
            g = null;
        } else {
            // そのまま返す.
            after = image;
        }
        return after;
    }

    /**
     * Index色から実際の使用色を取得.
     *
     * @param model
     *            対象のIndexColorModelを設定.
     * @return int
     *            使用されてる色が返されます.
     */
    private static final int getUseColor(IndexColorModel model) {
        Set<Integer> set = null;
        int i;
        int size = model.getMapSize();
        int col;
        set = new THashSet<Integer>(size);
        for (i = 0; i < size; i++) {
            // Packs each entry as 0xRRGGBB so the set counts distinct colors and ignores alpha:
            // two entries that are both (255, 0, 0) count once, as 0xFF0000.
            col = (model.getRed(i) << 16) & 0x00FF0000;
            col |= (model.getGreen(i) << 8) & 0x0000FF00;
            col |= (model.getBlue(i)) & 0x000000FF;
            set.add(new Integer(col));
        }
        return set.size();
    }

    /**
     * LookupTableを取得.
     *
     * @param model
     *            対象のカラーモデルを設定.
     * @return LookupTabeJAI
     *            取得されたテーブルが返されます.
     */
    private static final LookupTableJAI getLookupTable(ColorModel model) {
        byte[][] data = null;
        // The model must be an IndexColorModel or the cast throws; the table has three rows, for
        // red, green and blue, indexed by palette entry.
        int size = ((IndexColorModel)model).getMapSize();
        data = new byte[3][size];
        for (int i = 0; i < size; i++) {
            data[0][i] = (byte)model.getRed(i);
            data[1][i] = (byte)model.getGreen(i);
            data[2][i] = (byte)model.getBlue(i);
        }
        return new LookupTableJAI(data);
    }

    /**
     * 指定カラーを1,2,4,8,16,32,64,128,255の色に整える.
     * @param col
     *            カラー値を設定.
     * @return int
     *            カラー値が返されます.
     */
    private static int getColor(int col) {
        // Rounds up to the next power of two up to 128 and anything above 128 to 255: 33 gives 64,
        // 3 gives 4, and 0 or 1 gives 1.
        if (col > 128) {
            return 0x000000FF;
        } else if (col > 64) {
            return 0x00000080;
        } else if (col > 32) {
            return 0x00000040;
        } else if (col > 16) {
            return 0x00000020;
        } else if (col > 8) {
            return 0x00000010;
        } else if (col > 4) {
            return 0x00000008;
        } else if (col > 2) {
            return 0x00000004;
        } else if (col == 2) {
            return 0x00000002;
        } else {
            return 0x00000001;
        }
    }

    /**
     * 指定色数に対する必要BIT数を取得.
     *
     * @param col
     *            色数を設定します(全フリまで).
     * @return int
     *            Bit数が返されます.
     */
    private static int getBits(int col) {
        // Gives the bits needed to index col palette entries: 128 needs 7, 255 needs 8, and 1 or 2
        // need 1.
        if (col > 128) {
            return 8;
        } else if (col > 64) {
            return 7;
        } else if (col > 32) {
            return 6;
        } else if (col > 16) {
            return 5;
        } else if (col > 8) {
            return 4;
        } else if (col > 4) {
            return 3;
        } else if (col > 2) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * get as BufferedImage from RenderedOP
     *
     * RenderedOP laImg object to get
     * @return BufferedImage get from laImg
     */
    private static final BufferedImage convertJaiToImage(RenderedOp laImg) {
        // A null op gives null instead of an exception; otherwise the op is rendered into a
        // BufferedImage.
        if (laImg != null) {
            return laImg.getAsBufferedImage();
        }
        return null;
    }

    /**
     * get valid SeekableStream
     *
     *
     * @return SeekableStream valid SeekableStream
     */
    private static final SeekableStream getSeekableStream(InputStream inStr)
        throws Exception {
        SeekableStream stream;

        // An existing SeekableStream is reused as is; any other stream is wrapped in a
        // MemoryCacheSeekableStream, which keeps the bytes it has read in memory so the decoder
        // can seek back over them.
        if (inStr instanceof SeekableStream) {
            stream = (SeekableStream)inStr;
        } else {
            stream = new MemoryCacheSeekableStream(inStr);
        }
        return stream;
    }
}
