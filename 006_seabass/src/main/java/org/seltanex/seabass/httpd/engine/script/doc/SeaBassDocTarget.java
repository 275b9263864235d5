/*
 * Holds one doc target: a trimmed name, info and sample text plus an ordered list of parameter
 * entries. add, get, size and removeAll work on that list, and toString renders the three fields
 * followed by each entry's own text inside braces. destroy sets the list to null, so it must be
 * the last call made on an instance.
 */
package org.seltanex.seabass.httpd.engine.script.doc;

import java.util.ArrayList;
import java.util.List;

/**
 * SeaBassDocのターゲット情報.
 */
public class SeaBassDocTarget implements SeaBassDocBase {
	// パラメータ情報.
	private List<SeaBassDocParam> params = null;
	
	// データ情報名.
	private String name = null;
	
	// 情報.
	private String info = null;
	
	// サンプル情報.
	private String sample = null;
	
	/**
	 * コンストラクタ.
	 */
	public SeaBassDocTarget() {
		params = new ArrayList<SeaBassDocParam>();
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
		params = null;
		name = null;
		info = null;
		sample = null;
	}
	
	/**
	 * パラメータ情報の登録.
	 * 
	 * @param param
	 */
	public void add(SeaBassDocParam param) {
		// Null entries are skipped, so size counts only real entries and get never hands back a
		// stored null.
		if(param == null) {
			return;
		}
		params.add(param);
	}
	
	/**
	 * 対象パラメータを取得.
	 * 
	 * @param no
	 * @return
	 */
	public SeaBassDocParam get(int no) {
		// Out-of-range indexes return null instead of throwing; with two entries, get(2) and
		// get(-1) both give null.
		if(no < 0 || no >= params.size()) {
			return null;
		}
		return params.get(no);
	}
	
	/**
	 * 全削除.
	 * 
	 */
	public void removeAll() {
		params.clear();
	}
	
	/**
	 * サイズを取得.
	 * 
	 * @return
	 */
	public int size() {
		return params.size();
	}
	
	/**
	 * 宣言名の登録.
	 * 
	 * @param name
	 */
	public void setName(String name) {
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
		// Blank or null info is kept as an empty string, so getInfo returns null only before
		// setInfo has run; setSample follows the same rule.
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
	
	/**
	 * サンプルの登録.
	 * 
	 * @param sample
	 */
	public void setSample(String sample) {
		if(sample == null || (sample = sample.trim()).length() <= 0) {
			sample = "";
		}
		this.sample = sample;
	}
	
	/**
	 * サンプルの取得.
	 * 
	 * @return
	 */
	public String getSample() {
		return sample;
	}
	
	/**
	 * 文字情報に変換.
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// Entries are appended back to back with no separator, giving " [@target] { name:x info:
		// sample:" then each entry's text, then "}".
		buf.append(" [@target] {");
		buf.append(" name:").append(name)
			.append(" info:" + info).append(" sample:").append(sample);
		// パラメータ情報.
		int len = params.size();
		for(int i = 0; i < len; i ++) {
			buf.append(params.get(i).toString());
		}
		return buf.append("}").toString();
	}
}
