/*
 * Builds, evaluates and publishes to ApiManager one combined model script from the model
 * directory, but loads and checks it only while GlobalManager holds a "DBMS_POOL" value. The
 * script starts with an empty Models object. Each file whose name, without ".ms", ends in "Model"
 * gets a block from putModel that creates the model through _baseModel, registers it in Models,
 * and appends its file plus an optional matching Custom file. useScript triggers reloads on a
 * reload flag, a package id change, or changed manager code after 30 seconds. Any failure during a
 * load rolls back the stored code, package id and timestamp.
 */
package org.seltanex.seabass.httpd.engine.script.cache;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.SeaBassContext;
import org.seltanex.seabass.SeaBassException;
import org.seltanex.seabass.SeaBassScriptEngine;
import org.seltanex.seabass.SeaBassStackContext;
import org.seltanex.seabass.httpd.engine.script.DummyBaseModel;
import org.seltanex.seabass.httpd.engine.script.ScriptDef;
import org.seltanex.seabass.httpd.engine.script.SrcScript;
import org.seltanex.seabass.httpd.engine.script.SrcScriptList;
import org.seltanex.seabass.httpd.engine.script.dao.DaoFactory;
import org.seltanex.seabass.httpd.engine.script.js.JsDef;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicBOOL;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * [model_api].jsのマネージャ.
 */
class ModelApiManager {
	/** ロガー. **/
	private static final Log LOG = LogFactory.getLog(ModelApiManager.class);

	/** エンジン名. **/
	protected static final String ENGINE_NAME = "js";

	/** キャッシュ名. **/
	protected static final String SCRIPT_NAME = "[model_api]";

	/** モデル名の接尾辞. **/
	protected static final String MODEL_NAME_FOODER = "Model";

	/** カスタムモデルの接尾辞. **/
	protected static final String MODEL_CUSTOM = "Custom";

	/** 有効可能なモデルスクリプト読み込み物理パス. **/
	private static final String READ_DIR = baseDir();

	// 確認時間(ミリ秒).
	private static final long CHECK_TIME = 30000L;

	// 前回、マネージャースクリプトをロードした際の時間を取得.
	private final AtomicLONG beforeTime = new AtomicLONG(-1L);

	// マネージャ(インクルード含む).
	private final AtomicOBJECT<String> modelCode = new AtomicOBJECT<String>();

	// コンパイル後のソース別の行番号ガイド情報取得.
	private final AtomicOBJECT<SrcScript> srcScript = new AtomicOBJECT<SrcScript>();

	// 使用しているパッケージIDを取得.
	private final AtomicINT packageId = new AtomicINT(-1);

	// リロードされたかチェック.
	private final AtomicBOOL reloadFlag = new AtomicBOOL(false);

	/**
	 * コンストラクタ.
	 * 
	 * @throws Exception
	 */
	public ModelApiManager() throws Exception {
		try {
			// Without a registered DBMS pool nothing is loaded here, and every field keeps its
			// cleared value.
			if(GlobalManager.getValue("DBMS_POOL") != null) {
				// 初期ロード.
				loadScript();
			}
		} catch (Exception e) {
			LOG.error("## [modelApi] loadScriptError", e);
			throw e;
		}
	}

	@Override
	protected void finalize() throws Exception {
		// Resets all held values when the instance is finalized.
		clear();
	}

	/**
	 * ベースディレクトリ情報を取得.
	 * 
	 * @return
	 */
	private static final String baseDir() {
		try {
			// If the path cannot be resolved, READ_DIR stays null for every later read.
			return FileUtil.getFullPath("model/") + FileUtil.FILE_SPACE;
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * 設定内容をクリアします.
	 */
	protected void clear() {
		beforeTime.set(-1L);
		modelCode.set(null);
		srcScript.set(null);
		packageId.set(-1);
		reloadFlag.set(false);
	}

	/**
	 * [model_api].jsを再読み込み.
	 * 
	 * @throws Exception
	 */
	public void reload() throws Exception {
		// 読み直し.
		loadScript();
	}

	/**
	 * トリガを元に、必要に応じたスクリプトUSE実行.
	 * 
	 * @throws Exception
	 */
	public void useScript() throws Exception {
		boolean reloadCheck = false;
		// The time is read once at entry for the 30-second comparison, and a fresh time is used
		// when restamping.
		long time = System.currentTimeMillis();
		try {
			// リロードチェック.
			if (reloadFlag.get()) {
				// This flag check runs before the DBMS_POOL test, so a reload request can load
				// models even when no pool is registered.
				reloadCheck = true;
				reloadFlag.set(false);
				String md = modelCode.get();
				if (md == null || !md.equals(createModelMonitor())) {
					loadScript();
					return;
				}
			}
			// Without a pool, neither the package check nor the timed check runs.
			if (GlobalManager.getValue("DBMS_POOL") != null) {
				// パッケージバージョン番号が違う場合は、再読み込み.
				int pid = packageId.get();
				// A package id of -1 means nothing is loaded; otherwise a change in the default
				// package id forces a reload.
				if (pid != -1 && pid != JsDef.getDefaultPackageId()) {
					loadScript();
					return;
				}
				// 規定秒数分を超えている場合は確認.
				if (beforeTime.get() + CHECK_TIME <= time) {
					String md = modelCode.get();
					if (!reloadCheck &&
							(md == null || !md.equals(createModelMonitor()))) {
						// 変化していれば、再度読み込み.
						loadScript();
					} else {
						// 変化がなければ時間のみ再セット.
						beforeTime.set(System.currentTimeMillis());
					}
				}
			}
		} catch (Exception e) {
			// The exception is rethrown unchanged.
			throw e;
		}
	}

	/**
	 * コンパイル後のソース別の行番号ガイド情報を取得.
	 * 
	 * @return
	 */
	public SrcScript getSrcScript() {
		// Null until a load registers at least one model, and after clear.
		return srcScript.get();
	}

	/**
	 * スクリプトがキャッシュ一覧かチェック.
	 * 
	 * @param path
	 * @return
	 */
	public boolean isCache(String path) {
		// Only an exact trimmed match with "[model_api]" is true, and loadScript uses this to
		// choose which line guide to show on an error.
		if (path != null && (path = path.trim()).length() > 0) {
			if (path.equals(SCRIPT_NAME)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * リロードフラグを設定.
	 * 
	 * @param f
	 */
	public void setReloadFlag(boolean f) {
		// The next useScript call compares the manager code even without a DBMS pool.
		reloadFlag.set(f);
	}

	/**
	 * このマネージャが持つディレクトリを取得.
	 * 
	 * @return
	 */
	public String getDirectory() {
		// This is the relative directory name, not the resolved READ_DIR path.
		return "model/";
	}

	/**
	 * [model_api].js を読み込む.
	 * 
	 * @throws Exception
	 */
	private void loadScript() throws Exception {
		// Counts the names that end in "Model" and get a putModel block, even when their file
		// turns out empty.
		int cnt = 0;
		String beforeManagerCode = this.modelCode.get();
		int beforePackageId = packageId.get();
		long beforeBeforeTime = beforeTime.get();
		SeaBassContext context = null;
		SrcScript currentSrcScript = null;
		try {
			DaoFactory daoFactory = getDaoFactory();
			if(daoFactory != null) {
				// The DAO factory is cleared before every load attempt, and a failed load does not
				// restore it.
				daoFactory.clear();
			}
			// 有効なスクリプトを取得.
			String[] models = ScriptDef
					.getUseScript(READ_DIR);

			int startPos = 0;
			if (models != null && models.length > 0) {
				// [model_api]全体スクリプトを作成.
				StringBuilder buf = new StringBuilder();
				int[] outLine = new int[1];
				// 初期設定.
				this.modelCode
						.set(ScriptDef.getScriptManagerCode(models, READ_DIR));
				// Stored before evaluation; the catch block restores the snapshot values.
				this.packageId.set(JsDef.getPackageId());
				outLine[0] = 0;
				beforeTime.set(System.currentTimeMillis());
				
				// コンテキストをプールから取得.
				context = SeaBassStackContext.getInstance().getContext(ApiManager.getInstance());
				startPos = outLine[0];
				outLine = null;

				int len = models.length;
				// Modelsの事前定義.
				buf.append("Models = {};\n");
				// The predefinition is one line of the line guide offsets.
				startPos += 1;

				// ガイド情報作成.
				currentSrcScript = new SrcScript();

				// 有効なスクリプトを連結して(js)モデルgroupをコンパイル.
				for (int i = 0; i < len; i++) {
					// 拡張子を除いたファイル名を取得.
					if (models[i].endsWith(".ms")) {
						// Strips ".ms" in place in the models array, so later tests and names see
						// the bare file name.
						models[i] = models[i].substring(0,
								models[i].length() - ".ms".length());
					}

					// Customモデルは除く.
					if(models[i].endsWith(MODEL_CUSTOM)) {
						// For example, "UserCustom.ms" is skipped here and is appended instead by
						// putModel right after "UserModel.ms".
						continue;
					}
					
					// Names ending neither in "Custom" nor in "Model" are ignored; "UserModel"
					// yields the model name "User".
					if (models[i].endsWith(MODEL_NAME_FOODER)) {
						// cnt++.
						cnt++;
						// モデル名を取得.
						String modelName = models[i].substring(0,
								models[i].length()
										- MODEL_NAME_FOODER.length());
						// 処理名.
						if (LOG.isDebugEnabled()) {
							LOG.debug(">read[model] - " + modelName);
						}

						// modelNameの変数設定及び、Modelプログラム設置.
						startPos = putModel(modelName, buf, currentSrcScript,
								startPos);
					}
				}

				// 全体スクリプトを取得.
				String script = buf.toString();
				buf = null;

				// モデルの行ガイド作成.
				currentSrcScript.create(script);

				// スクリプトエンジンとコンテキストを取得.
				SeaBassScriptEngine engine = ApiManager.getInstance().getScriptEngine();

				// スクリプト名を設定.
				context.setName(SCRIPT_NAME);
				// ダミーBaseModel.
				context.put("_$script$base_model", new DummyBaseModel());
				// evalして、各種defineModel定義内容を取得.
				engine.eval(script, context);
				// The defined models are taken from the context's memory before that memory is
				// recreated and the context goes back to the pool.
				Map<String, Object> modelManager = context.getMemory().getMap();
				context.getMemory().recreate();
				// ApiManagerに設定.
				ApiManager.getInstance().setModelMap(modelManager);

				if (LOG.isDebugEnabled()) {
					LOG.debug("** model-cacheを読み込み");
				}
			}
			// 有効なスクリプトファイルが存在しない場合.
			if (cnt <= 0) {
				// With no model counted, the model map is cleared and the package id becomes -1,
				// and the time is stamped so the next comparison waits 30 seconds.
				this.modelCode.set(null);
				this.packageId.set(-1);
				// マネージャ情報を初期化.
				ApiManager.getInstance().setModelMap(null);
				beforeTime.set(System.currentTimeMillis());
			}
			// The line guide is null when no model was counted.
			reloadFlag.set(false);
			// コンパイル後のソース別の行番号ガイド情報取得.
			this.srcScript.set(currentSrcScript);
		} catch (Exception e) {
			// eventSrcScriptをソース表示.
			if (e instanceof SeaBassException && currentSrcScript != null) {
				SeaBassException se = (SeaBassException) e;
				String errName = se.getTopScriptName();
				// For errors outside "[model_api]", the guide held by CacheScriptManager for the
				// failing script is used.
				if (!isCache(errName)) {
					currentSrcScript = CacheScriptManager.getInstance().getSrcScript(errName);
				}
				CacheScriptManager.viewParseException(LOG,
						(SeaBassException) e, currentSrcScript);
			}
			// エラー内容を戻す.
			this.modelCode.set(beforeManagerCode);
			this.packageId.set(beforePackageId);
			this.beforeTime.set(beforeBeforeTime);
			throw e;
		} finally {
			// コンテキストをプールに戻す.
			SeaBassStackContext.getInstance().releaseContext(context);
		}
	}

	/**
	 * モデルのスクリプトマネージャ全体のコードを生成します.
	 * 
	 * @return
	 * @throws Exception
	 */
	private String createModelMonitor() throws Exception {
		if (LOG.isDebugEnabled()) {
			LOG.debug("## read ModelCode");
		}

		// 有効なスクリプトを取得.
		String[] models = ScriptDef.getUseScript(READ_DIR);
		// Uses the same calls as loadScript, so string equality means the directory is unchanged.
		return ScriptDef.getScriptManagerCode(models, READ_DIR);
	}

	/**
	 * モデルに対するガイド情報を生成.
	 * 
	 * @param model
	 * @param buf
	 * @param srcScript
	 * @param startPos
	 * @return
	 * @throws Exception
	 */
	private int putModel(final String model, StringBuilder buf,
			final SrcScript srcScript, final int startPos) throws Exception {
		// Each block emits two newlines, a header comment, the assignment and the Models
		// registration, which this method counts as 5 lines.
		int sp = startPos;
		buf.append("\n\n");
		// Model名が正常のライブラリ条件.
		buf.append("// modelName:").append(model)
				.append(MODEL_NAME_FOODER).append(".ms")
				.append("\n");
		// 定義された、モデル本体を生成.
		buf.append(model).append(" = _baseModel(\"").append(model)
				.append("\");\n");
		buf.append("Models[\"").append(model).append("\"] = ").append(model)
				.append(";\n");
		sp += 5;

		// スクリプトを取得.
		String modelScript = FileUtil.getFileByString(READ_DIR + "/" + model
				+ MODEL_NAME_FOODER + ".ms", "UTF8");
		// A missing, null or blank file adds no line entry, but the model object is still created.
		if (modelScript != null && (modelScript = modelScript.trim()).length() > 0) {

			// ソース別の行全体の行数を取得.
			int targetSize = SrcScript.getScriptList(modelScript);
			// The base file is registered under the bare model name, while a custom file is
			// registered under its full file name.
			SrcScriptList srcLst = new SrcScriptList(model, sp,
					targetSize);
			srcScript.setSrcScriptList(srcLst);

			// The newline appended after the trimmed script ends its last line.
			buf.append(modelScript).append("\n");
			sp += targetSize;
		}
		modelScript = null;

		// カスタムスクリプトを連結.
		String customName = model + MODEL_CUSTOM + ".ms";
				
		String custom = READ_DIR + "/" + customName;
		// A custom file is appended only if it exists and is non-blank after trimming, behind its
		// own header line.
		if(FileUtil.isFileExists( custom )) {
			modelScript = FileUtil.getFileByString(custom, "UTF8");
			if (modelScript != null && (modelScript = modelScript.trim()).length() > 0) {
				// Model名が正常のライブラリ条件.
				buf.append("// modelName(Custom):")
					.append(customName)
					.append("\n");
				sp += 1;

				// ソース別の行全体の行数を取得.
				int targetSize = SrcScript.getScriptList(modelScript);
				SrcScriptList srcLst = new SrcScriptList(customName, sp,
						targetSize);
				srcScript.setSrcScriptList(srcLst);

				buf.append(modelScript).append("\n");
				sp += targetSize;
			}
		}

		// Worked example: with startPos 1, a 20-line model and a 5-line custom file, the model is
		// registered at 6, the custom file at 27, and 32 is returned.
		return sp;
	}

	/**
	 * DB接続用のDaoFactoryを取得.
	 * 
	 * @return
	 */
	private DaoFactory getDaoFactory() {
		// Reads the "DAO_FACTORY" entry; loadScript accepts a null result and skips the clear.
		return (DaoFactory) GlobalManager.getInstance().get(
				"DAO_FACTORY");
	}

}
