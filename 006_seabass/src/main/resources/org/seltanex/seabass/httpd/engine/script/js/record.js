// record.js : レコードアクセス.

// 実行中のBaseModel(未生成の場合はDBMS_POOLから生成).
function _$getBaseModel() {
	var bm = _$script$base_model;
	if (!bm.isCreate()) {
		var pool = Packages.org.seltanex.manager.GlobalManager.getValue("DBMS_POOL");
		if (pool != null) {
			bm.create(context, pool.getRecord());
		}
	}
	return bm;
}
// JS配列をListに変換.
function _$toList(a) {
	var ret = new java.util.ArrayList();
	if (!isNull(a)) {
		for (var i = 0; i < a.length; i++) {
			ret.add(a[i]);
		}
	}
	return ret;
}
// JSオブジェクトをMapに変換.
function _$toMap(o) {
	var ret = new java.util.HashMap();
	if (!isNull(o)) {
		for (var k in o) {
			ret.put(k, o[k]);
		}
	}
	return ret;
}
