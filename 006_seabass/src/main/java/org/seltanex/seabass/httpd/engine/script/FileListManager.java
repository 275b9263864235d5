/*
 * Keeps a per-directory list of names in a ".mlst" file inside each directory, and caches the
 * parsed lists in a map keyed by the normalized directory path. addList appends a line, removeList
 * rewrites the file without one name, and getList returns the names newest-first, loading them
 * through load and getListFile. Every public operation takes the DirLock for its directory, and
 * the same lock is handed to the release thread along with the shared map. File and cache changes
 * for one directory therefore happen one at a time.
 */
package org.seltanex.seabass.httpd.engine.script;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * リストファイルによる参照のクラス.
 * <p>
 * リストファイルは、実際にファイルのある場所に".mlst"で登録されます.
 * また、ファイル名は配列に登録される最後の行から1行ずつ登録される. 
 * </p>
 */
public class FileListManager {
	// ファイルリストの開放時間.
	private static final long DESTROY_LIST_TIME = 180000L;

	// ファイルリストファイル.
	private static final String LIST_MAN = ".mlst";

	// ログ出力.
	private static final Log LOG = LogFactory.getLog(FileListManager.class);

	// 管理群.
	private static final FileListManager SNGL = new FileListManager();

	// マネージャー.
	private Map<String, FileListChild> manager = null;

	// 開放制御.
	private final AtomicOBJECT<DestroyFileListThread> mon =
		new AtomicOBJECT<DestroyFileListThread>();

	// 管理アクセス.
	private final DirLock sync = new DirLock();

	/**
	 * インスタンスを取得.
	 * 
	 * @return {@link FileListManager} インスタンスが返されます.
	 */
	public static final FileListManager getInstance() {
		return SNGL;
	}

	/** コンストラクタ. **/
	private FileListManager() {
		try {
			// マネージャー.
			manager = new ConcurrentHashMap<String, FileListChild>();
			// 三分間隔の開放処理.
			mon.set(new DestroyFileListThread(DESTROY_LIST_TIME, manager, sync));
		} catch (Exception e) {
			manager = null;
			mon.set(null);
			LOG.error("error", e);
		}
	}

	/**
	 * リストファイルのアドレスを追加.
	 * 
	 * @param dir
	 *            ディレクトリ名.
	 * @param name
	 *            ファイル名.
	 */
	public void addList(String dir, String name) throws Exception {
		if (dir == null || (dir = dir.trim()).length() <= 0 || name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// リスト管理ファイルパス名を創造.
		dir = FileUtil.getFullPath(dir);
		if (!dir.endsWith("/") && !dir.endsWith("\\")) {
			dir += FileUtil.FILE_SPACE;
		}
		String file = dir + LIST_MAN;

		sync.lock(dir);
		try {
			// The cached list is dropped, so the next getList reads the file again.
			if (manager.containsKey(dir)) {
				manager.remove(dir);
			}
			if (!FileUtil.isDirExists(dir)) {
				FileUtil.mkdirs(dir);
			}
			RandomAccessFile fp = null;
			// ファイルが既にある場合.
			if (FileUtil.isFileExists(file) && FileUtil.getLength(file) > 0L) {
				try {
					fp = new RandomAccessFile(file, "rwd");
					long size = fp.length();
					fp.seek(size);
					fp.write(("\n" + name).getBytes("UTF8"));
					fp.close();
					fp = null;
				} finally {
					if (fp != null) {
						try {
							fp.close();
						} catch (Exception e) {
						}
						fp = null;
					}
				}
			} else {
				// ファイル存在しない場合は新規作成.
				try {
					// A missing or empty file gets just the name, with no leading newline.
					fp = new RandomAccessFile(file, "rwd");
					fp.write(name.getBytes("UTF8"));
					fp.close();
					fp = null;
				} finally {
					if (fp != null) {
						try {
							fp.close();
						} catch (Exception e) {
						}
						fp = null;
					}
				}
			}
		} finally {
			sync.unlock(dir);
		}
	}

	/**
	 * リストファイルのアドレスを削除.
	 * 
	 * @param dir
	 *            ディレクトリ名.
	 * @param name
	 *            ファイル名.
	 */
	public void removeList(String dir, String name) throws Exception {
		if (dir == null || (dir = dir.trim()).length() <= 0 || name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// リスト管理ファイルパス名を創造.
		dir = FileUtil.getFullPath(dir);
		if (!dir.endsWith("/") && !dir.endsWith("\\")) {
			dir += FileUtil.FILE_SPACE;
		}
		sync.lock(dir);
		try {
			if (manager.containsKey(dir)) {
				manager.remove(dir);
			}
			String file = dir + LIST_MAN;
			// getListFile returns the names last line first, so the loop below removes only the
			// most recently added copy of a duplicated name.
			String[] list = getListFile(file);
			if (list != null) {
				int len = list.length;
				// リスト削除.
				boolean rmFlag = false;
				for (int i = 0; i < len; i++) {
					if (name.equals(list[i])) {
						rmFlag = true;
						list[i] = null;
						break;
					}
				}
				// リストの更新.
				if (rmFlag) {
					BufferedWriter bw = null;
					try {
						bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
						boolean enter = false;
						// Walking backwards restores file order. A file "a\nb\nc" is read as
						// [c,b,a]; removing b gives [c,null,a], which is written as "a\nc".
						for(int i = len - 1; i >= 0; i --) {
							if(list[i] == null) {
								// The removed slot writes nothing, so no blank line appears where
								// the name was; the next name still gets its newline.
								continue;
							}
							if(enter) bw.write("\n");
							bw.write(list[i]);
							enter = true;
						}
						bw.flush();
						bw.close();
						bw = null;
					} finally {
						if (bw != null) {
							try {
								bw.close();
							} catch (Exception e) {
							}
						}
					}
				}
			}
		} finally {
			sync.unlock(dir);
		}
	}

	/**
	 * ディレクトリに対するファイルのリスト一覧を取得.
	 * 
	 * @param dir
	 *            対象のディレクトリを設定します.
	 * @return String[] 登録されたファイルリスト一覧が返されます. 存在しない場合は、nullが返されます.
	 */
	public String[] getList(String dir) throws Exception {
		if (dir == null || (dir = dir.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// リスト管理ファイルパス名を創造.
		dir = FileUtil.getFullPath(dir);
		if (!dir.endsWith("/") && !dir.endsWith("\\")) {
			dir += FileUtil.FILE_SPACE;
		}
		String[] ret = null;
		sync.lock(dir);
		try {
			if (manager.containsKey(dir)) {
				FileListChild ch = manager.get(dir);
				// access() stamps the current time. The cached array is reused only if that stamp
				// equals the previous one, which means the same millisecond; otherwise the file is
				// reloaded and the cache entry replaced.
				long tm = ch.getLastAccess();
				ch.access();
				if (tm != ch.getLastAccess()) {
					ret = load(dir);
					// A missing or empty list file leaves load with null, so the stale cache entry
					// is removed here.
					if (ret == null) {
						manager.remove(dir);
					}
				} else {
					ret = ch.getList();
				}
			} else {
				ret = load(dir);
			}
		} finally {
			sync.unlock(dir);
		}
		return ret;
	}

	/**
	 * リストファイルを読み込む.
	 * 
	 * @param dir
	 * @return
	 */
	private String[] load(String dir) throws Exception {
		String file = dir + LIST_MAN;
		String[] ret = getListFile(file);
		// Only non-null lists are cached, so a directory with no list file is read from disk on
		// every call.
		if (ret != null) {
			FileListChild ch = new FileListChild();
			ch.setList(ret);
			ch.access();
			manager.put(dir, ch);
		}
		return ret;
	}

	/**
	 * 指定ファイルのリストファイルを取得.
	 * 
	 * @param file
	 * @return
	 * @exception Exception
	 */
	private String[] getListFile(String file) throws Exception {
		BufferedReader br;
		String s;
		String[] ret = null;
		if (FileUtil.isFileExists(file)) {
			br = null;
			ArrayList<String> lst = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
				lst = new ArrayList<String>();
				while ((s = br.readLine()) != null) {
					lst.add(s);
				}
				br.close();
				br = null;
				int len = lst.size();
				// An empty file yields null, not a zero-length array.
				if (len > 0) {
					ret = new String[len];
					int cnt = 0;
					// Copies in reverse so that index 0 holds the last line: lines a, b, c give
					// [c, b, a].
					for (int i = len - 1; i >= 0; i--) {
						ret[cnt] = lst.get(i);
						cnt++;
					}
				}
				lst = null;
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (Exception e) {
					}
					br = null;
				}
			}
		}
		return ret;
	}

	/**
	 * 使用可能かチェック.
	 * 
	 * @return boolean [true]の場合、使用可能です.
	 */
	public boolean isUse() {
		// Reports the manager unusable only when a release thread exists and says it has stopped.
		if (mon.get() != null && mon.get().isStop()) {
			return false;
		}
		return true;
	}

}
