// log.js : ログ出力(コンテキスト変数 log).
function debug(s) {
	log.debug(s);
}
function info(s) {
	log.info(s);
}
function warn(s) {
	log.warn(s);
}
function error(s) {
	log.error(s);
}
