package org.seltanex.report;

public class CellStyleBean {
	private String name = null;
	private int startX = -1;
	private int startY = -1;
	private int width = -1;
	private int height = -1;

	/**
	 * コンストラクタ.
	 */
	private CellStyleBean() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 * @param startXPos
	 * @param startYPos
	 * @param width
	 * @param height
	 * @throws Exception
	 */
	public CellStyleBean(String name, final int startXPos, final int startYPos, final int width,
			final int height) throws Exception {
		// name is trimmed before it is stored, so "  a " and "a" give the same name.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("セルスタイル名は不正です");
		} else if (startXPos <= -1 || startXPos > 0xffff || startYPos <= -1 || startYPos > 0xffff) {
			throw new IllegalArgumentException("開始ポジションが不正です");
		} else if (width <= -1 || width > 0xffff || height <= -1 || height > 0xffff) {
			throw new IllegalArgumentException("コピー範囲が不正です");
		}
		this.name = name;
		this.width = width;
		this.height = height;
		this.startX = startXPos;
		this.startY = startYPos;
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 * @param startXPos
	 * @param startYPos
	 * @param width
	 * @param height
	 * @throws Exception
	 */
	public CellStyleBean(final String name, final String startXPos, final int startYPos, final int width,
			final int height) throws Exception {
		this(name, ExcelUtil.getPosAz(startXPos), startYPos, width, height);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 * @param startXPos
	 * @param startYPos
	 * @param width
	 * @param height
	 * @throws Exception
	 */
	public CellStyleBean(final String name, final String startXPos, final int startYPos, final String width,
			final int height) throws Exception {
		this(name, ExcelUtil.getPosAz(startXPos), startYPos, ExcelUtil.getPosAz(width), height);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 * @param startXPos
	 * @param startYPos
	 * @param width
	 * @param height
	 * @throws Exception
	 */
	public CellStyleBean(final String name, final int startXPos, final int startYPos, final String width,
			final int height) throws Exception {
		this(name, startXPos, startYPos, ExcelUtil.getPosAz(width), height);
	}

	/**
	 * セルスタイルの横幅を取得.
	 * 
	 * @return
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * セルスタイルの縦幅を取得.
	 * 
	 * @return
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * セルスタイルの開始Xポジションを取得.
	 * 
	 * @return
	 */
	public int getStartX() {
		return startX;
	}

	/**
	 * セルスタイルの開始Yポジションを取得.
	 * 
	 * @return
	 */
	public int getStartY() {
		return startY;
	}

	/**
	 * 名前を取得.
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}
}
