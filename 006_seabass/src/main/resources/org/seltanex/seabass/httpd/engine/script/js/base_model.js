// base_model.js : モデル定義(X = _baseModel("X")).
function _baseModel(name) {
	return {
		name: name,
		// 検索(where は "where id = ?" 形式).
		find: function(where, params) {
			return _$getBaseModel().find(name, null, null, isNull(where) ? null : where, _$toList(params));
		},
		// 検索(最初の1件).
		first: function(where, params) {
			return _$getBaseModel().first(name, null, null, isNull(where) ? null : where, _$toList(params));
		},
		// 件数.
		count: function(where, params) {
			return _$getBaseModel().count(name, isNull(where) ? null : where, _$toList(params));
		},
		// 保存(シーケンス付き).
		save: function(value) {
			return _$getBaseModel().save(name, true, _$toMap(value));
		},
		// 更新(set は "name = ? where id = ?" 形式).
		update: function(set, params) {
			_$getBaseModel().update(name, set, _$toList(params));
		},
		// 削除(where は "where id = ?" 形式).
		remove: function(where, params) {
			_$getBaseModel().remove(name, null, isNull(where) ? null : where, _$toList(params));
		}
	};
}
