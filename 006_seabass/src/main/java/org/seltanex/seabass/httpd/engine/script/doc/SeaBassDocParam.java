/*
 * Holds one parameter's name and info. setName rejects null or blank text with
 * IllegalArgumentException and stores it trimmed, setInfo stores blank text as an empty string,
 * and destroy, also run from finalize, clears both fields.
 */
package org.seltanex.seabass.httpd.engine.script.doc;

/**
 * ドキュメント用パラメータ.
 */
public class SeaBassDocParam implements SeaBassDocBase {
	private String name = null;
	private String info = null;

	/**
	 * コンストラクタ.
	 */
	public SeaBassDocParam() {
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/** 廃棄処理. **/
	public void destroy() {
		name = null;
		info = null;
	}

	@Override
	public void setName(String name) {
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("カテゴリ名が設定されていません");
		}
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setInfo(String info) {
		// info is never null after this call, even for blank input, and a non-null info is what
		// lets the parser's exitStack close this param at the next @info.
		if (info == null || (info = info.trim()).length() <= 0) {
			info = "";
		}
		this.info = info;
	}

	@Override
	public String getInfo() {
		return info;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(" [@param] {");
		buf.append(" name:").append(name).append(" info:").append(info);
		return buf.append("}").toString();
	}

}
