package org.seltanex.util.image;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * イメージ変換系クラス.
 *
 */
public class ImageConvertor {
	
	/** jpegデフォルトの画質. **/
	private static final int DEFAULT_RATE = 75;
	
	/** jpeg最小画質. **/
	private static final int MIN_RATE = 35;
	
	/** jpeg最大画質. **/
	private static final int MAX_RATE = 100;
	
	/** デフォルトタイプ. **/
	private static final String DEFAULT_TYPE = "JPEG";
	
	/** 保存時のイメージ形式にjpegを設定. **/
	public static final String JPEG_TYPE = "JPEG";
	
	/** 保存時のイメージ形式にgifを設定. **/
	public static final String GIF_TYPE = "GIF";
	
	/** 保存時のイメージ形式にpngを設定. **/
	public static final String PNG_TYPE = "PNG";
	
	/**
	 * コンストラクタは使用不可.
	 */
	private ImageConvertor() {
	}
	
	/**
	 * イメージファイルをロード.
	 *
	 * @param name
	 *            ファイル名が設定されます.
	 * @return ImageInfo イメージ情報が setup されます.
	 * @exception IOException
	 *                IO例外.
	 */
	public final static ImageInfo loadImage(String name)
		throws IOException {
		// 引数のチェック.
		if(name == null || (name = name.trim()).length() <= 0) {
			throw new IOException("指定ファイル名は不正です");
		}
		// ロード対象ファイル名を格納.
		BufferedInputStream stream = new BufferedInputStream(
			new FileInputStream(name));
		// stream is set to null only after a successful close, so the finally block closes it only
		// when loading failed. A failure in that second close is swallowed so the original
		// exception is the one thrown.
		try {
			ImageInfo ret = loadImage(stream);
			stream.close();
			stream = null;
			return ret;
		} catch (IOException io) {
			throw io;
		} finally {
			// エラーがあった場合のみクローズ.
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ee) {
				}
			}
		}
	}
	
	/**
	 * イメージファイルをロード.
	 *
	 * @param stream
	 *            ロード対象のストリームが設定されます.
	 * @return ImageInfo イメージ情報が setup されます.
	 * @exception IOException
	 *                IO例外.
	 */
	public final static ImageInfo loadImage(InputStream stream) 
		throws IOException {
		// 引数のチェック.
		if(stream == null) {
			throw new IOException("指定ストリーム条件は不正です");
		}
		// This method does not close the caller's stream. A null result from the reader becomes an
		// IOException, so a returned ImageInfo always holds an image.
		BufferedImage image = BaseImageConvertor.readImage(stream);
		if(image != null) {
			return new ImageInfo(image);
		}
		throw new IOException("イメージのロードに失敗しました");
	}
	

	
	/**
	 * イメージ情報を保存.
	 *
	 * @param info
	 *            セーブ対象のイメージ情報を設定します.
	 * @param name
	 *            セーブ対象のファイル名を設定します.
	 * @param newNmat
	 *            新しい保存フォーマットを設定します.[jpeg, gif, png].
	 * @param rate
	 *            画像を保存する場合の画質を設定します.35～100までの画質設定値になります.
	 *            -1を設定した場合はデフォルトの画質になります.
	 * @exception IOException
	 *                IO例外.
	 */
	public final static void saveImage(ImageInfo info, String name,
		String newNmat, int rate) throws IOException {
		// 画像情報が存在しない場合.
		if (info == null || info.isUse() == false) {
			throw new IOException("セーブ対象のイメージ情報は存在しません");
		}
		// セーブ対象ファイル名のチェック.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IOException("指定ファイル名は不正です");
		}
		// FileOutputStream creates or truncates the file before encoding starts, so a failed
		// encode can leave an empty or partial file.
		BufferedOutputStream out =
			new BufferedOutputStream(new FileOutputStream(name));
		try {
			ImageConvertor.saveImage(info, out, newNmat, rate);
			// Same close-once pattern as loadImage: out becomes null after a clean close, so
			// finally closes it only on error.
			out.close();
			out = null;
		} catch (IOException io) {
			throw io;
		} finally {
			// エラーがあった場合のみクローズ.
			if (out != null) {
				try {
					out.close();
				} catch (Exception ee) {
				}
			}
		}
	}
	
	/**
	 * イメージ情報を保存.
	 *
	 * @param info
	 *            セーブ対象のイメージ情報を設定します.
	 * @param out
	 *            セーブ出力ストリームを設定します.
	 * @param newNmat
	 *            新しい保存フォーマットを設定します.[jpeg, gif, png].
	 * @param rate
	 *            画像を保存する場合の画質を設定します.35～100までの画質設定値になります.
	 *            -1を設定した場合はデフォルトの画質になります.
	 * @exception IOException
	 *                IO例外.
	 */
	public final static void saveImage(ImageInfo info, OutputStream out,
		String newNmat, int rate) throws IOException {
		// 画像情報が存在しない場合.
		if (info == null || info.isUse() == false) {
			throw new IOException("セーブ対象のイメージ情報は存在しません");
		}
		// 出力ストリームのチェック.
		if (out == null) {
			throw new IOException("指定ストリームは不正です");
		}
		// A null or blank format falls back to JPEG. Any other value is passed on trimmed but
		// otherwise unchecked.
		if (newNmat == null || (newNmat = newNmat.trim()).length() <= 0) {
			newNmat = DEFAULT_TYPE;
		}
		// rate処理.
		if (rate == -1) {
			// Here -1 means 75. Every other value is clamped into 35..100, so 0, -2 or 20 become
			// 35 and 150 becomes 100.
			rate = DEFAULT_RATE;
		} else if (rate <= MIN_RATE) {
			rate = MIN_RATE;
		} else if (rate >= MAX_RATE) {
			rate = MAX_RATE;
		}
		try {
			BufferedImage image = info.getImage();
			if (image == null) {
				throw new IOException("セーブ対象のイメージ情報は存在しません");
			}
			// The encoder takes quality as a fraction, e.g. rate 75 gives 0.75.
			double rateDouble = ((double) rate / 100D);
			BaseImageConvertor.writeImage(out, image, newNmat, rateDouble);
			// The stream is flushed but not closed; the caller keeps ownership of it.
			out.flush();
		} catch (IOException io) {
			throw io;
		}
	}
	
	/**
	 * イメージ情報を変換.
	 *
	 * @param info
	 *            変換対象のイメージ情報を設定します.
	 * @param width
	 *            幅が設定されます.
	 * @param height
	 *            高さが設定されます.
	 * @param decColor
	 *            カラー数を設定します.[0 or 0未満]を設定した場合は、 色の数は圧縮されません.
	 * @exception IOException
	 *                IO例外.
	 */
	public final static void convert(ImageInfo info, int width, int height,
		int decColor) throws IOException {
		// 画像情報が存在しない場合.
		if (info == null || info.isUse() == false) {
			throw new IOException("セーブ対象のイメージ情報は存在しません");
		}
		try {
			// info is changed in place. Resizing happens only when width or height differs, and
			// neither value is range-checked here.
			BufferedImage image = info.getImage();
			// イメージが存在しない場合.
			if (image == null) {
				throw new IOException("対象のイメージ情報は存在しません");
			}
			// サイズが変化している場合.
			if (image.getWidth() != width || image.getHeight() != height) {
				// 最適化イメージ作成.
				image = BaseImageConvertor.convertImage(image, width, height);
			}
			// カラー数を指定した場合は、カラー数の圧縮を行う.
			if (decColor > 0) {
				// A decColor of 0 or less leaves the colours untouched.
				image = BaseImageConvertor.decColorImage(image, decColor);
			}
			// イメージ情報を変更.
			info.setImage(image);
		} catch (IOException io) {
			throw io;
		}
	}

}
