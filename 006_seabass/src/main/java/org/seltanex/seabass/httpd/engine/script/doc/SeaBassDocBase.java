package org.seltanex.seabass.httpd.engine.script.doc;

/**
 * SeaBassDocLib情報管理用ベース.
 */
public interface SeaBassDocBase {
	/**
	 * 情報名を設定.
	 * 
	 * @param name
	 */
	public void setName(String name);

	/**
	 * 情報名を取得.
	 * 
	 * @return
	 */
	public String getName();

	/**
	 * 情報を設定.
	 * 
	 * @param info
	 */
	public void setInfo(String info);

	/**
	 * 情報を取得.
	 * 
	 * @return
	 */
	public String getInfo();
}
