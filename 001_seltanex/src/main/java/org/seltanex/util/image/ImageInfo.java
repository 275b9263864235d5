package org.seltanex.util.image;

import java.awt.image.BufferedImage;

/**
 * イメージ情報.
 *
 */
public class ImageInfo {
	
	/** 画像情報. **/
	private BufferedImage image = null;
	
	/**
	 * コンストラクタ.
	 *
	 */
	public ImageInfo() {
	}
	
	/**
	 * コンストラクタ.
	 *
	 * @param image
	 * 			イメージを設定します.
	 */
	public ImageInfo(BufferedImage image) {
		this.setImage(image);
	}
	
	/**
	 * 情報のクリア.
	 *
	 */
	public void clear() {
		image = null;
	}
	
	/**
	 * イメージの設定.
	 *
	 * @param image
	 * 			イメージを設定します.
	 */
	public void setImage(BufferedImage image) {
		this.image = image;
	}
	
	/**
	 * イメージの取得.
	 * 
	 * @return BufferedImage イメージが返されます.
	 */
	public BufferedImage getImage() {
		return image;
	}
	
	/**
	 * 横幅の取得.
	 *
	 * @return int 横幅が返されます.
	 */
	public int getWidth() {
		// Returns -1 rather than throwing when no image is held.
		if(image == null) {
			return -1;
		}
		return image.getWidth();
	}
	
	/**
	 * 縦幅の取得.
	 *
	 * @return int 縦幅が返されます.
	 */
	public int getHeight() {
		if(image == null) {
			return -1;
		}
		return image.getHeight();
	}

	/**
	 * 使用情報チェック.
	 *
	 * @return boolean [true]の場合、情報が使用されます.
	 */
	public boolean isUse() {
		// A null image means unused. ImageConvertor refuses to save or convert such an info.
		return image != null;
	}
}
