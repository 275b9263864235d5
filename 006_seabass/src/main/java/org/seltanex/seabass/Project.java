/*
 * Scaffolds a new SeaBass project in the current working directory from an installation directory
 * given as the first argument. execution builds a fixed directory tree and copies starter content
 * from the installation into it. When the Windows check passes, it also adds the service folder
 * and its files. It then picks a connection config, and driver jars when the second argument names
 * a database, and finally copies launch scripts chosen by OS. copyDirBySrcToDest passes each
 * listed file to copyFile, which uses getDir to create missing parent directories before writing.
 */
package org.seltanex.seabass;

import java.util.List;

import org.seltanex.util.FileUtil;
import org.seltanex.util.Os;
import org.seltanex.util.StringUtil;

/**
 * プロジェクトを作成する.
 */
public class Project {
	
	/** 生成ディレクトリ. **/
	private static final String[] CREATE_DIR = {
		"conf/", "application/",
		"model/", "lib/", "jar/",
		"log/", "table/", "error/",
		"template/", "public/",
		"public/img/", "public/css/", "public/js/",
		"startup/", "cron/", "taglib/", "report/",
		};
	
	/** ディレクトリデータコピー. **/
	private static final String[] COPY_DIR = {
		"conf/", "application/", "startup/", "public/",
		};
	
	/** window service を格帯するディレクトリ名. **/
	private static final String WINSERVICE_DIR = ".wsrv";
	
	/** sh windowsサービス関連の元ディレクトリ. **/
	private static final String SRC_WSRV = "sh/startup/windows/";
	
	/** プライベートコンストラクタ. **/
	private Project() {}
	
	/** メイン処理. **/
	public static final void main(String[] args) throws Exception {
		new Project().execution(args);
	}
	
	/** 実行. **/
	private void execution(String[] args)
		throws Exception {
		// Stays -1 unless the second argument names a known database; -1 later selects the
		// database-independent record.conf.
		int projType = -1;
		
		if(args == null || args.length <= 0) {
			throw new IllegalArgumentException(
				"SeaBassディレクトリが必要です");
		}
		
		// 33 = Windows.
		boolean isWindowsOs = Os.getInstance().isOs(33);
		
		// オプション情報の取得.
		if(args.length >= 2) {
			// Matching trims and lower-cases first, so " MySQL " becomes "mysql" and sets 3; any
			// other word, such as "oracle", falls through and leaves -1.
			if("derby".equals(args[1].trim().toLowerCase())) {
				projType = 1;
			}else
			if("postgre".equals(args[1].trim().toLowerCase())) {
				projType = 2;
			}else
			if("mysql".equals(args[1].trim().toLowerCase())) {
				projType = 3;
			}else
			if("help".equals(args[1].trim().toLowerCase()) || 
				"?".equals(args[1].trim().toLowerCase())) {
				System.out.println(" mproj [database]");
				System.out.println(" [database] プロジェクトに対するデータベースを設定します.");
				System.out.println("            SeaBassでは、以下のデータベースをサポートします.");
				System.out.println("            derby   : Apache Derby(JavaDB)用プロジェクトを作成します.");
				System.out.println("            postgre : Postgre用プロジェクトを作成します.");
				System.out.println("            mysql   : MySQL用プロジェクトを作成します.");
				System.out.println();
				System.out.println(" またパラメータなしの場合、データベースに依存しない、プロジェクト雛型を");
				System.out.println(" 作成します.");
				
				// Help returns before any directory is made or any file is copied.
				return;
			}
		}
		
		System.out.println("*** seabass - プロジェクト生成 - ***");
		System.out.println();
		
		// Both roots drop one trailing separator and then get FileUtil.FILE_SPACE appended once,
		// so a path given with or without a trailing slash yields the same prefix.
		String dir = FileUtil.getFullPath(".");
		if(dir.endsWith("\\") || dir.endsWith("/")) {
			dir = dir.substring(0, dir.length() - 1);
		}
		dir += FileUtil.FILE_SPACE;
		
		String baseDir = FileUtil.getFullPath(args[0]);
		if(baseDir.endsWith("\\") || baseDir.endsWith("/")) {
			baseDir = baseDir.substring(0,
				baseDir.length() - 1);
		}
		baseDir += FileUtil.FILE_SPACE;
		
		// ディレクトリを生成.
		int len = CREATE_DIR.length;
		for(int i = 0; i < len; i ++) {
			System.out.print("...[");
			// Each entry is created relative to the working directory, so the command must run
			// from the intended project root.
			FileUtil.mkdirs(dir + CREATE_DIR[i]);
			System.out.println(CREATE_DIR[i] + "] を生成");
		}
		
		// windowsサービスを格帯するディレクトリを作成.
		if(isWindowsOs) {
			System.out.print("...[");
			FileUtil.mkdirs(dir + WINSERVICE_DIR);
			System.out.println(WINSERVICE_DIR + "] を生成");
		}
		
		System.out.println();
		
		//軽微なデータをコピー.
		len = COPY_DIR.length;
		for(int i = 0; i < len; i ++) {
			System.out.println("..." +
				COPY_DIR[i] + " 内容をコピー");
			// Sources sit under the installation root while the destination stays relative, so
			// copyDirBySrcToDest resolves it against the working directory.
			copyDirBySrcToDest(baseDir + COPY_DIR[i], COPY_DIR[i]);
		}
		
		// windowsサービス関連をコピー.
		if(isWindowsOs) {
			System.out.println("** windowsサービス内容をコピー");
			copyDirBySrcToDest(baseDir + SRC_WSRV, WINSERVICE_DIR);
		}
		
		System.out.println();
		
		// ドラバコピー.
		String jdbcName = null;
		switch(projType) {
		case 1:
			jdbcName = "derby"; break;
		case 2:
			jdbcName = "postgre"; break;
		case 3:
			jdbcName = "mysql"; break;
		}
		
		if(jdbcName != null) {
			System.out.println("## JDBC:" + jdbcName + "用コピー");
			// Driver jars come from database/<name>/lib/ and land in ./jar/; a failed copy is only
			// reported, not fatal.
			boolean res = copyDirBySrcToDest(baseDir +
				"database/" + jdbcName + "/lib/", "./jar/");
			System.out.println(".... JDBCドライバコピー[" + 
				(res ? "成功" : "失敗") + "]");
			res = copyFile(baseDir + "database/" +
				jdbcName + "/conf/record.conf",
				"./conf/record.conf");
			System.out.println(".... コネクション定義ファイルコンフィグコピー[" +
				(res ? "成功" : "失敗") + "]");
		}else{
			boolean res = copyFile(baseDir + "database/default/record.conf",
				"./conf/record.conf");
			System.out.println(".... コネクション定義ファイルコンフィグコピー[" +
				(res ? "成功" : "失敗") + "]");
		}
		
		System.out.println();
		
		// 実行関連のファイルコピー.
		if(Os.getInstance().getOS() == 33) {
			copyFile(baseDir + "sh/sscript.cmd", "sscript.cmd");
			copyFile(baseDir + "sh/seabass.cmd", "seabass.cmd");
		}else{
			copyFile(baseDir + "sh/sscript", "sscript");
			copyFile(baseDir + "sh/seabass", "seabass");
		}
	}
	
	/** ディレクトリデータコピー. **/
	private final boolean copyDirBySrcToDest(String src, String dest)
		throws Exception {
		// Trailing separators are removed so each listed name is appended directly to both roots,
		// mirroring its relative path under dest.
		src = FileUtil.getFullPath(src);
		if(src.endsWith("\\") || src.endsWith("/")) {
			src = src.substring(0,
				src.length() - 1);
		}
		dest = FileUtil.getFullPath(dest);
		if(dest.endsWith("\\") || dest.endsWith("/")) {
			dest = dest.substring(0,
				dest.length() - 1);
		}
		
		List<String> lst = FileUtil.getListAll(src);
		// Returns true if at least one file was copied; a null listing, an empty one, or all
		// copies failing gives false.
		if(lst != null) {
			boolean ret = false;
			int len = lst.size();
			for(int i = 0; i < len; i ++) {
				String s = lst.get(i);
				if(s != null) {
					if(copyFile(src + s, dest +s)) {
						ret = true;
					}
				}
			}
			return ret;
		}
		return false;
	}
	
	/** ファイルコピー. **/
	private final boolean copyFile(String src, String dest)
		throws Exception {
		// Backslashes become slashes first, so getDir below in practice finds the last '/'.
		src = StringUtil.changeString(src, "\\", "/");
		dest = StringUtil.changeString(dest, "\\", "/");
		
		if(FileUtil.isFileExists(src)) {
			String destDir = getDir(dest);
			// Parent directories of dest are created before writing; a bare name like "sscript"
			// has no directory part and skips this step.
			if(destDir != null && !FileUtil.isDirExists(destDir)) {
				FileUtil.mkdirs(destDir);
			}
			byte[] bin = FileUtil.getFile(src);
			// False is returned when src is missing or its content reads as null, and dest is then
			// not written.
			if(bin != null) {
				FileUtil.setFile(dest, bin);
				return true;
			}
		}
		return false;
	}
	
	/** 指定ファイルからディレクトリパス以外を削除. **/
	private final String getDir(String file) throws Exception {
		// Returns everything before the last backslash, or else before the last slash, e.g.
		// "./conf/record.conf" gives "./conf"; null when neither occurs.
		int p = file.lastIndexOf("\\");
		if(p == -1) {
			p = file.lastIndexOf("/");
			if(p == -1) {
				return null;
			}
		}
		return file.substring(0, p);
	}
	
}
