/*
 * Holds one documentation category: a name, an info text, the base name of the sdoc file it came
 * from, and its targets in the order they were added. setName needs non-blank text and stores it
 * trimmed, while setInfo turns null or blank text into an empty string. destroy, also run from
 * finalize, sets every field to null; after that, add, get, size, removeAll and toString cannot be
 * used because the list is null.
 */
package org.seltanex.seabass.httpd.engine.script.doc;

import java.util.ArrayList;
import java.util.List;

/**
 * ドキュメント用カテゴリ.
 */
public class SeaBassDocCategory implements SeaBassDocBase {
	// 対象のtaglib.
	private List<SeaBassDocTarget> taglibs = null;
	// カテゴリ名を設定.
	private String name = null;
	// カテゴリ情報を設定.
	private String info = null;
	// カテゴリファイル名を設定.
	private String fileName = null;

	/**
	 * コンストラクタ.
	 */
	public SeaBassDocCategory() {
		taglibs = new ArrayList<SeaBassDocTarget>();
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/** 廃棄処理. **/
	public void destroy() {
		taglibs = null;
		name = null;
		info = null;
		fileName = null;
	}

	/**
	 * コマンドタグ情報を追加.
	 * 
	 * @param tagLib
	 *            対象の情報を設定.
	 */
	public void add(final SeaBassDocTarget tagLib) {
		if (tagLib == null) {
			return;
		}
		// Null targets are skipped; the same target added twice appears twice.
		taglibs.add(tagLib);
	}

	/**
	 * コマンドタグ情報を取得.
	 * 
	 * @param no
	 *            対象のno位置を設定します.
	 * @return SeaBassDocTarget 対象の情報が返されます.
	 */
	public SeaBassDocTarget get(final int no) {
		// An index outside 0 to size-1 returns null instead of throwing.
		if (no < 0 || no >= taglibs.size()) {
			return null;
		}
		return taglibs.get(no);
	}

	/**
	 * 登録データを全て削除します.
	 */
	public void removeAll() {
		taglibs.clear();
	}

	/**
	 * 登録件数を取得.
	 * 
	 * @return int 登録件数が返されます.
	 */
	public int size() {
		return taglibs.size();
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
		if (info == null || (info = info.trim()).length() <= 0) {
			info = "";
		}
		this.info = info;
	}

	@Override
	public String getInfo() {
		return info;
	}

	/**
	 * カテゴリファイル名を設定.
	 * 
	 * @param name
	 */
	public void setFileName(String name) {
		this.fileName = name;
	}

	/**
	 * カテゴリファイル名を取得.
	 * 
	 * @return
	 */
	public String getFileName() {
		return fileName;
	}

	@Override
	public String toString() {
		// Prints the category's own fields, then each target's toString in order, all inside
		// braces.
		StringBuilder buf = new StringBuilder();
		buf.append(" [@category] {");
		buf.append(" fileName:").append(fileName).append(" name:").append(name)
				.append(" info:").append(info);
		int len = taglibs.size();
		for (int i = 0; i < len; i++) {
			buf.append(taglibs.get(i).toString());
		}
		return buf.append("}").toString();
	}

}
