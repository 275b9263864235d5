// master.js : マスターデータキャッシュ(_$cachedb$params).

// キャッシュから取得(生存時間付きの要素は中身).
function getMaster(key) {
	var o = _$cachedb$params.get(key);
	if (o instanceof Packages.org.seltanex.seabass.httpd.engine.script.dao.MasterCacheChild) {
		return o.get();
	}
	return o;
}
// キャッシュに生存時間付きで登録.
function putMaster(key, value) {
	_$cachedb$params.putByCache(key, value);
}
