package org.seltanex.seabass.conf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.seltanex.conf.Config;
import org.seltanex.conf.ReadIni;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * 設定情報の読み込み.
 * 
 */
public class IniFile {
	/** 読み取りファイル設定ファイルの読み取り文字コード. **/
	private static final String CHARSET = "UTF8";
	
	/** パラメータ情報. **/
	private final AtomicOBJECT<Config> iniParams = new AtomicOBJECT<Config>();
	
	/**
	 * コンストラクタ.
	 * 
	 */
	public IniFile() {
		// Starts with an empty Config, so getters always have a Config to read.
		close();
	}
	
	/**
	 * 設定情報読み込み.
	 * 
	 * @param name
	 *            読み込み対象のパラメータファイル名を設定します.
	 *            このファイル名にはチャンクパスで登録する事が出来るようになります.
	 * @throws Exception
	 */
	public void open(String name) throws Exception {
		// open discards earlier content, while addOpen merges into it.
		close();
		addOpen(name, "");
	}
	
	/**
	 * 設定情報読み込み.
	 * 
	 * @param name
	 *            読み込み対象のパラメータファイル名を設定します.
	 *            このファイル名にはチャンクパスで登録する事が出来るようになります.
	 * @param header
	 *            追加するヘッダーを設定します.
	 * @throws Exception
	 */
	public void open(String name, String header) throws Exception {
		close();
		addOpen(name, header);
	}
	
	/**
	 * 設定情報読み込み.
	 * 
	 * @param name
	 *            読み込み対象のパラメータファイル名を設定します.
	 *            このファイル名にはチャンクパスで登録する事が出来るようになります.
	 * @throws Exception
	 */
	public void addOpen(String name) throws Exception {
		addOpen(name, "");
	}
	
	/**
	 * 設定情報読み込み.
	 * 
	 * @param name
	 *            読み込み対象のパラメータファイル名を設定します.
	 *            このファイル名にはチャンクパスで登録する事が出来るようになります.
	 * @param header
	 *            追加するヘッダーを設定します.
	 * @throws Exception
	 */
	public void addOpen(String name, String header) throws Exception {
		// The stream is opened before the try, so a missing file throws and leaves the current
		// settings untouched.
		String fullPath = FileUtil.getFullPath(name);
		BufferedReader buf = new BufferedReader(
			new InputStreamReader(
			new FileInputStream(fullPath),
			CHARSET
			));
		try {
			// Parses into the current Config in place. On error, close replaces it with an empty
			// one, which also drops earlier added files.
			Config c = iniParams.get();
			ReadIni.analisys(c, header, buf);
		} catch (Exception e) {
			close();
			throw e;
		} finally {
			try {
				buf.close();
			} catch(Exception e) {}
		}
	}
	
	/**
	 * 設定情報のクローズ.
	 * 
	 */
	public void close() {
		iniParams.set(new Config());
	}
	
	/**
	 * 設定情報から、セクション内の指定キーに対する値群を取得.
	 * 
	 * @param section
	 *            対象のセクション情報を設定します.
	 * @param key
	 *            対象のキー情報を設定します.
	 * @return String[]
	 *            対象のセクション内の指定キーに対する値群が設定されます.
	 */
	public String[] getAll(String section, String key) {
		return iniParams.get().getAll(section, key);
	}
	
	/**
	 * 設定情報から、セクション内の指定キーに対する値を取得.
	 * 
	 * @param section
	 *            対象のセクション情報を設定します.
	 * @param key
	 *            対象のキー情報を設定します.
	 * @param no
	 *            設定値のインデックス値を設定します.
	 * @return String
	 *            対象の要素を取得します.
	 */
	public String get(String section, String key, int no) {
		return iniParams.get().get(section, key, no);
	}
	
	/**
	 * 設定情報から、セクション内の指定キーに対する値を数値として取得.
	 * 
	 * @param section
	 *            対象のセクション情報を設定します.
	 * @param key
	 *            対象のキー情報を設定します.
	 * @param no
	 *            設定値のインデックス値を設定します.
	 * @return Integer
	 *            対象の番号を取得します.
	 */
	public Integer getNumber(String section, String key, int no) {
		String p = iniParams.get().get(section, key, no);
		// Null or empty values give null.
		if(p == null || p.length() <= 0) {
			return null;
		}
		Integer ret = null;
		try {
			// The text is not trimmed, so " 5" or a value outside the int range returns null.
			ret = new Integer(p);
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}
	
	/**
	 * 設定情報から、セクション内の指定キーに対する値を数値として取得.
	 * 
	 * @param section
	 *            対象のセクション情報を設定します.
	 * @param key
	 *            対象のキー情報を設定します.
	 * @param no
	 *            設定値のインデックス値を設定します.
	 * @return Double
	 *            対象の数値を取得します.
	 */
	public Double getFloat(String section, String key, int no) {
		String p = iniParams.get().get(section, key, no);
		if(p == null || p.length() <= 0) {
			return null;
		}
		Double ret = null;
		try {
			// Unlike getNumber, surrounding whitespace is accepted here. Unparsable text returns
			// null.
			ret = new Double(p);
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}
	
	/**
	 * 設定情報から、セクション内の指定キーに対する値を論理値として取得.
	 * 
	 * @param section
	 *            対象のセクション情報を設定します.
	 * @param key
	 *            対象のキー情報を設定します.
	 * @param no
	 *            設定値のインデックス値を設定します.
	 * @return Boolean
	 *            対象の論理値を取得します.
	 */
	public Boolean getBoolean(String section, String key, int no) {
		String p = iniParams.get().get(section, key, no);
		if(p == null || p.length() <= 0) {
			return null;
		}
		Boolean ret = null;
		try {
			// This constructor does not throw. Only "true", in any case, gives true, and any other
			// text gives false rather than null.
			ret = new Boolean(p);
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}
	
	/**
	 * セクション内のサイズを取得.
	 * 
	 * @param section
	 *            対象のセクション情報を設定します.
	 * @param key
	 *            対象のキー情報を設定します.
	 * @return int
	 *            セクション内のkeyのサイズが設定されます.
	 */
	public int size(String section, String key) {
		// Counts the values held by one key, not the number of keys.
		return iniParams.get().size(section, key);
	}
	
	/**
	 * 基台セクション数を取得.
	 * 
	 * @return int
	 *            セクション数が設定されます.
	 */
	public int size() {
		return iniParams.get().size();
	}
	
	/**
	 * コンフィグ情報を取得.
	 * 
	 * @return
	 */
	public Config getConfig() {
		return iniParams.get();
	}
	
	// @see java.lang.Object#toString()
	public String toString() {
		if(iniParams.get() != null) {
			return iniParams.get().toString();
		}
		return "null";
	}
	
}
