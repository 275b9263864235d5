package org.seltanex.seabass.httpd.engine.script.scripts;

/**
 * マルチMhtml処理で、親のMhtmlに情報を譲るためのクラス.
 *
 */
public interface ParentMhtml {

	/**
	 * テンプレート名を取得.
	 *
	 * @return
	 */
	public String getTemplateName();

}
