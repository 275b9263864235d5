// io.js : ファイルIO.

// フルパスを取得.
function fullPath(name) {
	return String(Packages.org.seltanex.seabass.httpd.engine.script.SeabassFileIO.fullPath(name));
}
// ファイルが存在するかチェック.
function isFile(name) {
	return Packages.org.seltanex.util.FileUtil.isFileExists(name);
}
// ファイル内容(文字列)を取得.
function readFile(name, charset) {
	return String(Packages.org.seltanex.util.FileUtil.getFileByString(name, charset == null ? "UTF8" : charset));
}
// ファイルに文字列を出力.
function writeFile(name, value, charset) {
	Packages.org.seltanex.util.FileUtil.setFile(name, new java.lang.String(String(value)).getBytes(charset == null ? "UTF8" : charset));
}
