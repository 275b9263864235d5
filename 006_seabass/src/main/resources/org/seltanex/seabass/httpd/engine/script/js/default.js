// default.js : 基本関数.

// 指定名のJavaクラス(パッケージ)を取得.
function pkg(name) {
	var ret = Packages;
	var names = String(name).split(".");
	for (var i = 0; i < names.length; i++) {
		ret = ret[names[i]];
	}
	return ret;
}

// 終了コードを指定して、スクリプトを終了(catch句で再スローできるよう _$exit$to に保持).
function _exit(code) {
	var e = new Packages.org.seltanex.seabass.ExitSeaBass(String(code));
	context.put("_$exit$to", e);
	throw e;
}

// スクリプトを終了.
function exit(code) {
	_exit(code == null ? "exit-script" : code);
}
var quit = exit;

// 文字列を評価.
function _eval(src) {
	return eval(String(src));
}

// インナースクリプト([application]からのパス)を実行して、その出力を取得.
function include(path) {
	return new Packages.org.seltanex.seabass.httpd.engine.script.scripts.InnerScript(path, _$path$currentPath)
		.getScript().eval(context);
}

// lib/model のスクリプトを再読み込み([model] [lib] 未指定は両方).
function reload(mode) {
	Packages.org.seltanex.seabass.httpd.engine.script.cache.CacheScriptManager.getInstance().reload(mode == null ? null : String(mode));
}

// GC実行.
function gc() {
	java.lang.System.gc();
}

// 標準出力.
function print(info) {
	java.lang.System.out.print(info);
}
function println(info) {
	java.lang.System.out.println(info == null ? "" : info);
}
