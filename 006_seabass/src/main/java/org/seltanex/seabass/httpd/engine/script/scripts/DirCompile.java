/*
 * Walks every file under a directory and compiles the matching application scripts through an
 * ApplicationScriptFactory, returning how many failed. Each candidate is fetched with
 * getApplication and forced through getScript, so conversion errors show up now rather than on the
 * first request.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.httpd.engine.script.Script;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * ディレクトリを使用したコンパイル処理.
 */
public abstract class DirCompile {

	/**
	 * コンストラクタ.
	 */
	private DirCompile() {
	}

	private static final Log LOG = LogFactory.getLog(DirCompile.class);

	/**
	 * 指定のディレクトリをコンパイル.
	 *
	 * コンパイルエラーを出していたスクリプトのみエラーログとして出力される.
	 *
	 * @param factory
	 *            コンパイル用ファクトリをセット.
	 * @param dir
	 *            コンパイル対象のディレクトリを設定.
	 * @return int コンパイルエラーの件数を取得.
	 * @exception Exception
	 *                I/O例外.
	 */
	public static final int compile(final ApplicationScriptFactory factory, String dir)
			throws Exception {
		// ディレクトリが存在しない場合.
		if (dir == null || (dir = dir.trim()).length() <= 0) {
			// A null or blank directory and a missing directory both throw before any file is
			// touched.
			throw new IllegalArgumentException("コンパイル対象のディレクトリは設定されていません");
		} else if (FileUtil.isDirExists(dir) == false) {
			throw new IllegalArgumentException("コンパイル対象のディレクトリは存在しません:" + dir);
		}
		// エラー件数.
		int ret = 0;
		// 全てのファイル一覧を取得.
		dir = FileUtil.getFullPath(dir);
		// The trailing slash is removed so that paths built by the listing do not contain a double
		// separator.
		if (dir.endsWith("/")) {
			dir = dir.substring(0, dir.length() - 1);
		}
		List<String> list = FileUtil.getListAll(dir);
		int len = list.size();
		String name;
		String target;
		Script script;

		for (int i = 0; i < len; i++) {
			// Backslashes become slashes so that the "/~seabass/" test and getTarget work on any
			// platform's paths.
			name = StringUtil.changeString(list.get(i), "\\", "/"); // 区切り変換.
			target = getTarget(name);
			// 拡張子が存在し、~seabassディレクトリ中は見ない.
			if ((target.endsWith(".ms") || target.endsWith(".mhtml")) && name.indexOf("/~seabass/") == -1 &&
					target.startsWith("@") == false && target.startsWith("~") == false) {
				// Only .ms and .mhtml files are compiled, skipping anything under "/~seabass/" and
				// any file name starting with "@" or "~"; for example "a/@lib.ms" is skipped and
				// "a/list.ms" is compiled.
				try {
					script = factory.getApplication(name);
					if (script == null) {
						LOG.warn("## ERROR:" + name);
						ret++;
					} else {
						// Forces the read and conversion; any exception it throws is counted in
						// the catch below.
						script.getScript();
						if(LOG.isDebugEnabled()) {
							LOG.debug("## SUCCESS:" + name);
						}
					}
				} catch (Exception e) {
					// Logging each failure separately lets the loop continue, so one bad script
					// does not stop the others from compiling.
					LOG.error("ERROR:'" + name + "'", e);
					ret++;
				}
			}
		}

		return ret;
	}

	/**
	 * パスの末尾のファイル名を取得.
	 *
	 * @param name
	 *            対象のパスを設定.
	 * @return String 最後の"/"以降の名前が返されます.
	 */
	private static final String getTarget(final String name) {
		// Example: "x/y/list.ms" gives "list.ms"; a name with no slash is returned whole.
		final int p = name.lastIndexOf("/");
		if (p != -1) {
			return name.substring(p + 1);
		}
		return name;
	}

}
