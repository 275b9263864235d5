/*
 * Looks up tag-library definitions by tag name across the files of the taglib directory, and tells
 * whether an attribute is an HTML event handler. The single shared instance keeps no per-call
 * state. Each getConfig call lists the directory again, so files added later are found.
 */
package org.seltanex.seabass.httpd.engine.script.taglib;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.seltanex.conf.Config;
import org.seltanex.seabass.SeaBassDef;
import org.seltanex.util.FileUtil;

/**
 * タグライブラリ定義.
 * taglib/ 配下の定義ファイル(ini形式)を読み込みます. セクション名がタグ名で、
 * キー[function], [notPrint], [$属性名=引数位置], [$etc]を持ちます.
 */
public class DefineTagLib {
	/** イベント属性. **/
	private static final Set<String> EVENTS = new HashSet<String>(Arrays.asList("onabort", "onblur", "onchange",
			"onclick", "ondblclick", "onerror", "onfocus", "onkeydown", "onkeypress", "onkeyup", "onload",
			"onmousedown", "onmousemove", "onmouseout", "onmouseover", "onmouseup", "onreset", "onresize",
			"onselect", "onsubmit", "onunload"));

	/** シングルトン. **/
	private static final DefineTagLib SNGL = new DefineTagLib();

	/**
	 * インスタンスを取得.
	 *
	 * @return DefineTagLib インスタンスが返されます.
	 */
	public static final DefineTagLib getInstance() {
		return SNGL;
	}

	private DefineTagLib() {
	}

	/**
	 * 指定タグの定義を取得.
	 *
	 * @param tag
	 *            対象のタグ名を設定します.
	 * @return Config 定義情報が返されます. 存在しない場合は null が返されます.
	 * @throws Exception
	 *             例外.
	 */
	public Config getConfig(String tag) throws Exception {
		if (tag == null || (tag = tag.trim()).length() <= 0) {
			return null;
		}
		final String dir = FileUtil.getFullPath(SeaBassDef.DIRECTORY_TAGLIB) + FileUtil.FILE_SPACE;
		final String[] files = FileUtil.getList(dir);
		if (files == null) {
			return null;
		}
		// Sorting by file name fixes the lookup order: when several files define the same tag, the
		// alphabetically first one wins.
		Arrays.sort(files);
		Config conf;
		for (int i = 0; i < files.length; i++) {
			// Listed entries that FileUtil.isFileExists rejects are skipped.
			if (!FileUtil.isFileExists(dir + files[i])) {
				continue;
			}
			// ファイル更新時のみ再読み込み.
			conf = Config.readByCache(dir + files[i]);
			if (conf.isSection(tag)) {
				return conf;
			}
		}
		return null;
	}

	/**
	 * イベント属性かチェック.
	 *
	 * @param attr
	 *            属性名を設定します.
	 * @return boolean [true]の場合はイベント属性です.
	 */
	public boolean isEvent(String attr) {
		// Matching ignores case, so "onClick" counts as an event; a null name does not.
		return attr != null && EVENTS.contains(attr.toLowerCase());
	}
}
