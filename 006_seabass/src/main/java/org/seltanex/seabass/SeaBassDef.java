/*
 * Holds shared directory-name constants for a SeaBass project, the same relative names Project
 * creates. It also holds absolute paths to the working directory and to its base, application and
 * public folders, computed once when the class loads.
 */
package org.seltanex.seabass;

import org.seltanex.util.FileUtil;

/**
 * SeaBass設定系.
 */
public class SeaBassDef {
	/** コンストラクタ. **/
	private SeaBassDef() {
	}

	// 出力タイプ.
	
	/** エラーリストを表示. */
	public static final int OUTPUT_ERROR_LIST = 128;

	
	// 各ディレクトリ(フォロルダ)
	public static final String DIRECTORY_CONFIG = "conf/";
	public static final String DIRECTORY_APPLICATION = "application/";
	public static final String DIRECTORY_MODEL = "model/";
	public static final String DIRECTORY_LIB = "lib/";
	public static final String DIRECTORY_JAR = "jar/";
	public static final String DIRECTORY_LOG = "log/";
	public static final String DIRECTORY_TABLE = "table/";
	public static final String DIRECTORY_ERROR_PAGE = "error/";
	public static final String DIRECTORY_TEMPLATE = "template/";
	public static final String DIRECTORY_PUBLIC = "public/";
	public static final String DIRECTORY_STARTUP = "startup/";
	public static final String DIRECTORY_CRON = "cron/";
	public static final String DIRECTORY_TAGLIB = "taglib/";
	public static final String DIRECTORY_REPORT = "report/";
	
	/**
	 * Sub-folders of public/, relative to DIRECTORY_PUBLIC rather than the project root.
	 */
	public static final String DIRECTORY_IMAGE = "img/";
	public static final String DIRECTORY_CSS = "css/";
	public static final String DIRECTORY_JS = "js/";
	
	// 現在のパス情報.
	public static String NOW_FULL_PATH;
	public static String NOW_BASE_PATH;
	public static String NOW_APPLICATION_PATH;
	public static String NOW_PUBLIC_PATH;
	static {
		String base = null;
		try {
			// The working directory is resolved once at class load; later changes to it are not
			// reflected.
			base = FileUtil.getFullPath(".") + "";
		} catch (Exception e) {
			base = null;
			e.printStackTrace();
		}
		// With base "/srv/app", NOW_APPLICATION_PATH becomes "/srv/app/application/"; if resolving
		// failed, all four paths stay null.
		if (base != null) {
			NOW_FULL_PATH = base;
			NOW_BASE_PATH = base + "/";
			NOW_APPLICATION_PATH = base + "/" + DIRECTORY_APPLICATION;
			NOW_PUBLIC_PATH = base + "/" + DIRECTORY_PUBLIC;
		} else {
			NOW_FULL_PATH = null;
			NOW_BASE_PATH = null;
			NOW_APPLICATION_PATH = null;
			NOW_PUBLIC_PATH = null;
		}
	}

}
