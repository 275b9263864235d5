package org.seltanex.seabass.httpd.engine.script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * サーバーのディレクトリツリーを参照する.
 *
 */
public abstract class ServerTreeList {
	/**
	 * コンストラクタ.
	 *
	 */
	private ServerTreeList() {}
	
	/**
	 * ディレクトリリスト.
	 */ 
	private static final Map<String, String> dirs = new ConcurrentHashMap<String, String>();

	/**
	 * 指定情報からエンコードされた基本ツリーを取得.
	 * 
	 * @param fileMode
	 * @param currentPath
	 * @param directory
	 * @param headDirectory
	 * @param footDirectory
	 * @return
	 * @throws Exception
	 */
	public static final String get(boolean fileMode, String currentPath, String directory,
		String headDirectory, String footDirectory) throws Exception {
		// Passes no exact-match filter.
		return get(fileMode, currentPath, directory, headDirectory, footDirectory, null);
	}
	
	/**
	 * 指定情報からエンコードされた基本ツリーを取得.
	 *
	 * @param fileMode
	 *            ファイルも一覧化させる場合は [true], ディレクトリのみ一覧化させる場合は [false].
	 * @param currentPath
	 *            カレントパスを設定します.
	 * @param directory
	 *            カレントパス基準で、最初に検出するディレクトリを設定します.
	 * @param headDirectory
	 *            リスト頭のディレクトリを設定します.
	 * @param footDirectory
	 *            リスト最後のディレクトリを設定します.
	 * @param fullDirectory
	 *            コンテンツ内のディレクトリで指定ディレクトリと完全一致する場合は処理しないを設定します.
	 * @return String 取得したツリーが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final String get(boolean fileMode, String currentPath, String directory,
		String headDirectory, String footDirectory, String fullDirectory) throws Exception {
		// A null directory means the listing starts at currentPath itself.
		if(directory == null) {
			directory = currentPath;
		}
		// ディレクトリの存在チェック.
		if(!FileUtil.isDirExists(directory)) {
			throw new IllegalArgumentException("指定内容[" + directory + "]はディレクトリではありません");
		}
		directory = FileUtil.getFullPath(directory);
		currentPath = FileUtil.getFullPath(currentPath);
		
		// ツリーの作成.
		StringBuilder buf = new StringBuilder();
		// The root marker always carries the count 0 and is not given a closing "|*" by this
		// method.
		buf.append("?").append(FileUtil.getFileName(directory)).append("*0*?");
		
		// コンテンツディレクトリを作成.
		if(!directory.endsWith("/")) {
			directory = directory + "/";
		}
		if(!currentPath.endsWith("/")) {
			currentPath = currentPath + "/";
		}
		
		// ディレクトリフィルター情報を取得.
		List<String> hArray = null;
		// A filter string may hold several names separated by '|'. Null or empty gives a null
		// list, which next treats as no filter.
		if(headDirectory != null && headDirectory.length() > 0) {
			hArray = new ArrayList<String>();
			if(headDirectory.indexOf("|") != -1) {
				StringUtil.cutString(hArray, headDirectory, "|");
			} else {
				hArray.add(headDirectory);
			}
		}
		// ディレクトリフィルター情報を取得.
		List<String> fArray = null;
		if(footDirectory != null && footDirectory.length() > 0) {
			fArray = new ArrayList<String>();
			if(footDirectory.indexOf("|") != -1) {
				StringUtil.cutString(fArray, footDirectory, "|");
			} else {
				fArray.add(footDirectory);
			}
		}
		// 一致ディレクトリフィルター情報を取得.
		List<String> fullArray = null;
		if(fullDirectory != null && fullDirectory.length() > 0) {
			fullArray = new ArrayList<String>();
			if(fullDirectory.indexOf("|") != -1) {
				StringUtil.cutString(fullArray, fullDirectory, "|");
			} else {
				fullArray.add(fullDirectory);
			}
		}
		
		// フォーカス基準でディレクトリを作成.
		next(fileMode, buf, currentPath, directory, hArray, fArray, fullArray);
		
		// チェック完了された場合は結果を返す.
		return buf.toString();
	}
	
	/**
	 * ディレクトリ処理.
	 * @param fileMode
	 * @param buf
	 * @param currentPath
	 * @param directory
	 * @param headDirectory
	 * @param footDirectory
	 * @param fullDirectory
	 * @return
	 * @throws Exception
	 */
	private static final boolean next(boolean fileMode, 
		StringBuilder buf, String currentPath, String directory,
		List<String> headDirectory, List<String> footDirectory,
		List<String> fullDirectory) throws Exception {
		
		// 指定ディレクトリのファイル一覧を取得.
		String[] list = FileUtil.getList(directory);
		
		// 指定ディレクトリの末尾に/が無い場合は付与.
		if(!directory.endsWith("/")) {
			// A trailing '/' is needed because entry names are appended directly to this path.
			directory = directory + "/";
		}
		
		// ディレクトリソートを行う.
		Arrays.sort(list);
		
		// cnt counts the subdirectories and files emitted. next returns true only when it is above
		// zero.
		int cnt = 0;
		int len;
		
		// 指定ディレクトリ分回す.
		if(list != null && (len = list.length) > 0) {
			String s;
			// ディレクトリから先にチェック.
			for(int i = 0; i < len; i ++) {
				s = list[i];
				// ディレクトリやファイル条件に不正名の場合は処理しない.
				if((headDirectory != null && FileUtil.isListWith(true, s, headDirectory)) ||
					(footDirectory != null && FileUtil.isListWith(false, s, footDirectory)) ||
					(fullDirectory != null && FileUtil.isListEquals(s, fullDirectory))){
					continue;
				}
				// 再帰処理.
				s = directory + s;
				if(FileUtil.isDirExists(s)) {
					// シーケンスで処理.
					cnt ++;
					// ディレクトリ名を取得.
					buf.append("|?").append(FileUtil.getFileName(s)).append("*")
						.append(FileUtil.getListLength(s, headDirectory, footDirectory, fullDirectory)).append("*?");
					// 次の処理.
					if(!s.endsWith("/")) {
						s = s + "/";
					}
					next(fileMode, buf, currentPath, s, headDirectory, footDirectory, fullDirectory);
					buf.append("|*");
					// Setting the slot to null marks this entry as a directory already handled, so
					// the file pass below skips it.
					list[i] = null;
				}
			}
			// ファイル情報の処理を行う場合.
			if(fileMode) {
				// The second pass emits files after every subdirectory, and only when fileMode is
				// true.
				for(int i = 0; i < len; i ++) {
					s = list[i];
					// 既にディレクトリ処理が終わっている場合は処理なし.
					if(s == null) {
						continue;
					}
					// ディレクトリやファイル条件に不正名の場合は処理しない.
					if((headDirectory != null && FileUtil.isListWith(true, s, headDirectory)) ||
						(footDirectory != null && FileUtil.isListWith(false, s, footDirectory)) ||
						(fullDirectory != null && FileUtil.isListEquals(s, fullDirectory))){
						continue;
					}
					s = directory + s;
					// ファイルの場合は処理.
					if(!FileUtil.isDirExists(s)) {
						// シーケンスで処理.
						cnt ++;
						// パス情報を取得.
						String p = "/" + s.substring(currentPath.length());
						// ファイル名を取得.
						buf.append("|\\").append(FileUtil.getFileName(s)).append("*")
							.append(p).append("*\\");
					}
				}
			}
		}
		
		// シーケンス処理回数が１回以上の場合はtrue.
		if(cnt > 0) {
			return true;
		}
		return false;
	}
}
