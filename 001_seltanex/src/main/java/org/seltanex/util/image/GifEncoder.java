/*
 * Writes a BufferedImage, fixed at construction, as GIF to an output stream via ImageIO.
 */
package org.seltanex.util.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * GIF出力.
 *
 * インデックスカラー以外のイメージは、256色以内のパレットに変換して出力します.
 */
public class GifEncoder {

    /** 出力イメージ. **/
    private final BufferedImage image;

    /**
     * コンストラクタ.
     *
     * @param image
     *            出力イメージを設定.
     */
    public GifEncoder(BufferedImage image) {
        this.image = image;
    }

    /**
     * GIF形式で出力.
     *
     * @param out
     *            出力ストリームを設定.
     */
    public void write(OutputStream out) throws IOException {
        // ImageIO.write returns false when no suitable writer is found; this becomes an
        // IOException so the failure is not silent.
        if (!ImageIO.write(image, "gif", out)) {
            throw new IOException("GIF出力に失敗しました");
        }
    }
}
