/*
 * Fills the shared SeabassDI object map at startup by creating the classes named in a
 * configuration file. Everything is static: open resolves the path, and load reads section
 * target-di, whose target key names the section that holds the bindings, optionally in another
 * file. Each non-blank key in that section is created with its no-argument constructor and stored
 * under its key. The built-in defaults in DEF are then added for names that section does not
 * define. When the first file is missing, only the defaults are registered, and any class that
 * cannot be created stops the whole process.
 */
package org.seltanex.seabass.conf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.Config;
import org.seltanex.conf.ReadIni;
import org.seltanex.seabass.SeabassDI;
import org.seltanex.util.FileUtil;

/**
 * DI情報の管理.
 * 
 */
public class DIConfig {
	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(DIConfig.class);
	
	/** 読み取り基底セクション. **/
	private static final String BASE_SECTION = "target-di";
	
	/** 読み込み用文字コード. **/
	private static final String CHARSET = "UTF8";
	
	/** 読み取りファイル. **/
	private static final String READ_FILE = "conf/di.conf";
	
	/** デフォルト設定. **/
	private static final String[] DEF = new String[]{
		"seabassIO", "org.seltanex.seabass.httpd.engine.script.SeabassFileIO"
	};
	
	/**
	 * DI情報ファイルのオープン.
	 * 
	 * @throws Exception
	 */
	public static final void open() throws Exception {
		open(READ_FILE, BASE_SECTION);
	}
	
	/**
	 * DI情報ファイルのオープン.
	 * 
	 * @param name    読み込み対象のパラメータファイル名を設定します.
	 *                このファイル名にはチャンクパスで登録する事が出来るようになります.
	 * @throws Exception
	 */
	public static final void open(String name) throws Exception {
		open(name, BASE_SECTION);
	}
	
	/**
	 * DI情報ファイルのオープン.
	 * 
	 * @param name    読み込み対象のパラメータファイル名を設定します.
	 *                このファイル名にはチャンクパスで登録する事が出来るようになります.
	 * @param baseSection 使用する基台セクション名を設定します.
	 * @throws Exception
	 */
	public static final void open(String name, String baseSection)
		throws Exception {
		String fileName = FileUtil.getFullPath(name);
		try {
			load(fileName, baseSection);
		} catch(Exception e) {
			throw e;
		}
	}

	/**
	 * DI情報をロード.
	 * 
	 * @param fileName
	 * @throws Exception
	 */
	private static final void load(
		String fileName, String baseSection)
		throws Exception {
		if(FileUtil.isFileExists(fileName)) {
			try {
				Config iniParams = getConfig(fileName);
				
				// ターゲット先のセクション名を取得.
				String sectionName = iniParams.get(baseSection, "target", 0);
				// A missing or blank target falls back to section di in the same file.
				if(sectionName == null || (sectionName = sectionName.trim()).length() <= 0) {
					sectionName = "di";
				}
				
				// 使用するDIファイル名とセクション名を設定.
				// ファイル名はオプション.
				int p;
				// A value of the form file|section, such as conf/app.conf|beans, switches to
				// reading section beans from conf/app.conf. That second path is used as written,
				// without getFullPath.
				if((p = sectionName.indexOf("|")) != -1) {
					// Configを変更して、セクション名も変更.
					fileName = sectionName.substring(0, p);
					sectionName = sectionName.substring(p + 1);
					iniParams = getConfig(fileName);
					
					// 該当設定が存在しない場合.
					if(iniParams == null) {
						throw new IOException("## error ターゲットのDIコンテナ定義ファイルは存在しません:" + fileName);
					}
				}
				baseSection = sectionName;
				
				// 基台セクションのキー一覧を取得.
				String[] keys = iniParams.getKeys(baseSection);
				
				// DIオブジェクトで保持しているマップ情報を取得.
				final Map<String, Object> diMap = SeabassDI.getInstance().getMap();
				
				int i;
				int len;
				// ユーザ指定のDIコンテナ内容に従ってIOを設定.
				if(keys != null && (len = keys.length) > 0) {
					for(i = 0; i < len; i ++) {
						// Only the first value of each key is used, and a blank value is skipped
						// without registering anything.
						String val = iniParams.get(baseSection, keys[i], 0);
						if(val != null && (val = val.trim()).length() > 0) {
							try {
								Object o = Class.forName(val).newInstance();
								LOG.info("## DI success [ name:" + keys[i] + " object:" + val + "]");
								diMap.put(keys[i], o);
							} catch(Throwable e) {
								LOG.error("## DI error [ name:" + keys[i] + " object:" + val + "]", e);
								// Exiting with status -1 ends the JVM, so a single bad class name
								// aborts startup rather than leaving a partly filled map.
								System.exit(-1);
							}
						}
					}
				}
				// デフォルトのDIコンテナ情報を読み込み.
				// ユーザ定義と同じキーが存在する場合は無視.
				int len1 = DEF.length;
				// DEF holds name and class-name pairs, so the loop steps by two. A default is
				// skipped when the chosen section already has that key, which lets the file
				// replace it.
				for(i = 0; i < len1; i += 2) {
					if(iniParams.isKeys(baseSection, DEF[i]) == false) {
						try {
							Object o = Class.forName(DEF[i + 1]).newInstance();
							LOG.info("## DI success [ name:" + DEF[i] + " object:" + DEF[i + 1] + "]");
							diMap.put(DEF[i], o);
						} catch(Throwable e) {
							LOG.error("## DI error [ name:" + DEF[i] + " object:" + DEF[i + 1] + "]", e);
							System.exit(-1);
						}
					}
				}
			} catch (Exception e) {
				throw e;
			}
		} else {
			// デフォルト設定をDIコンテナに設定.
			int len = DEF.length;
			final Map<String, Object> diMap = SeabassDI.getInstance().getMap();
			for(int i = 0; i < len; i += 2) {
				try {
					Object o = Class.forName(DEF[i + 1]).newInstance();
					LOG.info("## DI success [ name:" + DEF[i] + " object:" + DEF[i + 1] + "]");
					diMap.put(DEF[i], o);
				} catch(Throwable e) {
					LOG.error("## DI error [ name:" + DEF[i] + " object:" + DEF[i + 1] + "]", e);
					System.exit(-1);
				}
			}
		}
	}
	
	/**
	 * Configを取得.
	 * 
	 * @param name
	 * @return
	 * @throws Exception
	 */
	private static final Config getConfig(String name) throws Exception {
		// Returns null rather than throwing when the file does not exist, which load uses to
		// report a missing target file. A parse error propagates after the finally block closes
		// the reader.
		if(FileUtil.isFileExists(name)) {
			// 設定を読み込み.
			BufferedReader buf = null;
			try {
				 buf = new BufferedReader(
					new InputStreamReader(
					new FileInputStream(name),
					CHARSET
					));
				Config conf = new Config();
				ReadIni.analisys(conf, buf);		
				buf.close();
				buf = null;
				return conf;
			} finally {
				if(buf != null) {
					try {
						buf.close();
					} catch(Exception e) {}
				}
			}
		}
		return null;
	}
	
}
