// base_model.js : モデル定義(X = _baseModel("X")).
function _baseModel(name) {
	return {
		name: name,
		// 検索(where は "id = ?" 形式).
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
		}
	};
}
