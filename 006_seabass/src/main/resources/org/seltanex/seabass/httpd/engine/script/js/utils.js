// utils.js : 共通関数.

// 文字列バッファ.
var StrBuf = function() {
	this.buf = new java.lang.StringBuilder();
};
StrBuf.prototype.ad = function(str) {
	this.buf.append(str == null ? "" : String(str));
	return this;
};
StrBuf.prototype.ts = function() {
	return String(this.buf.toString());
};
StrBuf.prototype.clear = function() {
	this.buf.setLength(0);
};
function createStrBuf() {
	return new StrBuf();
}

// null(undefined)かチェック.
function isNull(o) {
	return o === undefined || o === null;
}
// 1文字以上の文字列かチェック.
function useString(str) {
	return !isNull(str) && Packages.org.seltanex.seabass.httpd.engine.script.js.JsDef.isUseString(String(str));
}
// 前後の空白を除去.
function trim(str) {
	return isNull(str) ? str : String(str).trim();
}
// 数値かチェック.
function isNumeric(o) {
	return !isNull(o) && String(o).trim().length > 0 && !isNaN(Number(o));
}
