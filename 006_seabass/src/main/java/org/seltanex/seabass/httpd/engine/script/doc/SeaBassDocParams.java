/*
 * Holds a declaration name and an info text for one doc entry: setName trims and rejects blank
 * names, setInfo trims and stores blank or null input as an empty string, and destroy clears both
 * fields.
 */
package org.seltanex.seabass.httpd.engine.script.doc;

/**
 * SeaBassDocのパラメータ情報.
 */
public class SeaBassDocParams implements SeaBassDocBase {
	// 宣言名.
	private String name = null;
	
	// 情報.
	private String info = null;
	
	/**
	 * コンストラクタ.
	 */
	public SeaBassDocParams() {
	}
	
	/**
	 * ファイナライズ.
	 * 
	 */
	protected void finalize() throws Exception {
		destroy();
	}
	
	/**
	 * 破棄.
	 * 
	 */
	public void destroy() {
		name = null;
		info = null;
	}
	
	/**
	 * 宣言名の登録.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		// The trimmed value is reassigned before the length test, so "  x " stores "x", while
		// null, empty or all-whitespace input throws.
		if(name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("カテゴリ名が設定されていません");
		}
		this.name = name;
	}
	
	/**
	 * 宣言名の取得.
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 情報の登録.
	 * 
	 * @param info
	 */
	public void setInfo(String info) {
		if(info == null || (info = info.trim()).length() <= 0) {
			info = "";
		}
		this.info = info;
	}
	
	/**
	 * 情報の取得.
	 * 
	 * @return
	 */
	public String getInfo() {
		return info;
	}
}
