// html.js : HTML出力.

// 実行中のレスポンス(無い場合はnull).
function _$response() {
	return typeof _$script$response == "undefined" ? null : _$script$response;
}
// 出力(コンテキスト毎に再定義可).
function httpPrint(str) {
	if (isNull(str)) {
		return;
	}
	var res = _$response();
	if (res == null) {
		java.lang.System.out.print(str);
	} else {
		res.getPrint().print(String(str));
	}
}
// 出力(改行付き). httpPrint の再定義に関わらずレスポンスに直接出力.
function httpPrintln(str) {
	str = (isNull(str) ? "" : String(str)) + "\n";
	var res = _$response();
	if (res == null) {
		java.lang.System.out.print(str);
	} else {
		res.getPrint().print(str);
	}
}
// Content-Typeを設定.
function setContentType(type) {
	setResponseHeader("Content-Type", type);
}
// レスポンスヘッダを設定.
function setResponseHeader(key, value) {
	var res = _$response();
	if (res != null) {
		res.getHeader().setHeader(String(key), String(value));
	}
}
// KeepAliveを無効化.
function keepAliveOff() {
	var res = _$response();
	if (res != null) {
		res.setHttpClose(true);
	}
}
// MHTML実行の開始(終了情報をクリア).
function exitMHTMLCache() {
	context.remove("_$exit$to");
}
// 実行中のMHTMLパスを取得.
function getMTHMLPath() {
	return typeof _$script$lastMHTML == "undefined" ? "" : _$script$lastMHTML;
}
// MHTML出力バッファ.
var OutputFactory = Packages.org.seltanex.seabass.httpd.engine.script.scripts.OutputHtmlFactory;
// HTMLエスケープ(@{}).
function $html(o) {
	return isNull(o) ? "" : String(Packages.org.seltanex.seabass.httpd.engine.script.js.JsDef.convertByViewHtml(true, String(o)));
}
// 金額表示(#{}).
function formatYen(o) {
	return isNull(o) ? "" : String(new java.text.DecimalFormat("#,##0").format(Number(o)));
}
