/*
 * Resolves a model script "<name>.ms" under the base directory's model/ folder and builds its
 * execution script lazily. getScript rebuilds the script when nothing is loaded, when the file's
 * modification time differs from the recorded one, or when the default JS package id has changed.
 * readScript reads the file, converts it with ReadScriptPlus in model mode and then records both
 * markers, which clear resets together.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import org.seltanex.seabass.httpd.HttpdStateException;
import org.seltanex.seabass.httpd.engine.script.ExecutionScript;
import org.seltanex.seabass.httpd.engine.script.Script;
import org.seltanex.seabass.httpd.engine.script.ScriptDef;
import org.seltanex.seabass.httpd.engine.script.SrcScript;
import org.seltanex.seabass.httpd.engine.script.js.JsDef;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * Modelのモデル管理.
 */
public class ModelScript implements Script {

	/** modelスクリプト名. **/
	private String name = null;

	/** modelファイル名. **/
	private String modelFileName = null;

	/** 最終更新時間. **/
	private final AtomicLONG updateTime = new AtomicLONG(-1L);

	/** ソーススクリプト. **/
	private final AtomicOBJECT<SrcScript> srcScript = new AtomicOBJECT<SrcScript>();

	/** 実行スクリプト. **/
	private final AtomicOBJECT<ExecutionScriptImpl> executionScript = new AtomicOBJECT<ExecutionScriptImpl>();

	/** 前回読み込み時のpackageId. **/
	private final AtomicINT packageId = new AtomicINT(-1);

	/** コンストラクタ. **/
	private ModelScript() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param name
	 *            モデル名を設定します.
	 * @param currentDirectory
	 *            基底ディレクトリを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public ModelScript(String name, String currentDirectory) throws Exception {
		super();
		// The trimmed name is assigned back inside the condition, so "user " becomes "user.ms" and
		// maps to base + "model/user.ms".
		if (name == null || ((name = name.trim()).length() <= 0)) {
			throw new HttpdStateException(500, "モデル名は不正です");
		}
		if (!name.endsWith(".ms")) {
			name += ".ms";
		}

		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		String modelFileName = currentDirectory + "model/" + name;
		if (!FileUtil.isFileExists(modelFileName)) {
			throw new HttpdStateException(500, "Modelファイル[" + name
					+ "]は存在しません");
		}
		this.name = name;
		this.modelFileName = modelFileName;
	}

	/**
	 * クリア.
	 *
	 */
	protected void clear() {
		updateTime.set(-1L);
		srcScript.set(null);
		executionScript.set(null);
		packageId.set(-1);
	}

	/** {@inheritDoc} */
	@Override
	public ExecutionScript getScript() throws Exception {
		if (!FileUtil.isFileExists(modelFileName)) {
			// A deleted file drops the cached script before throwing, so a recreated file is read
			// fresh.
			clear();
			throw new HttpdStateException(500, "Modelファイル[" + name
					+ "]は存在しません");
		}
		// There are three reload triggers: no script yet, a file time changed since the last read,
		// or a package id that differs from the one captured in readScript.
		if ((executionScript.get() == null)
				|| (updateTime.get() != FileUtil.getLastTime(modelFileName))
				|| (packageId.get() != JsDef.getDefaultPackageId())) {
			readScript();
		}
		return executionScript.get();
	}

	/** {@inheritDoc} */
	@Override
	public String getPath() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public String getScriptName() {
		return modelFileName;
	}

	/** {@inheritDoc} */
	@Override
	public int getScriptType() {
		return 20;
	}

	/** {@inheritDoc} */
	@Override
	public SrcScript getSrcScript() {
		SrcScript ret = srcScript.get();
		if (ret == null) {
			try {
				// Loads lazily and turns any read failure into null rather than an exception.
				readScript();
				ret = srcScript.get();
			} catch (Exception e) {
				ret = null;
			}
		}
		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isScript() {
		return executionScript.get() != null;
	}

	/**
	 * スクリプトの読み込み.
	 */
	private void readScript() throws Exception {
		StringBuilder buf = new StringBuilder();
		int pid = JsDef.getPackageId();
		// js情報を読み込み.
		buf.append(IncludeScript.readScript(modelFileName, "UTF8"));
		String script = buf.toString();
		buf = null;
		// js変換用連携.
		script = ReadScriptPlus.convert(true, script);
		// 対象のスクリプトを設定.
		srcScript.set(new SrcScript(script));
		executionScript.set(new ExecutionScriptImpl(getScriptType(),
				getPath(), script));
		buf = null;
		// 更新時間設定.
		updateTime.set(FileUtil.getLastTime(modelFileName));
		packageId.set(pid);
	}

}
