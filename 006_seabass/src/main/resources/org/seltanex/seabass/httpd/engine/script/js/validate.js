// validate.js : サーバーバリデーション.

// バリデーションエラーフラグ.
var validate_errorFlag = {
	on: function() {
		context.put("_$validate$error", true);
	},
	isOn: function() {
		return context.get("_$validate$error") == true;
	}
};

// リクエストパラメータを取得.
function getRequestParam(name, no) {
	var v = typeof _$script$query == "undefined" || _$script$query == null ? null : _$script$query.get(name);
	if (v instanceof java.util.List) {
		v = (no < v.size()) ? v.get(no) : null;
	} else if (no != 0) {
		v = null;
	}
	return isNull(v) ? null : String(v);
}

// 指定名のバリデーションを実行. [true]の場合はエラー無し.
function validate(name) {
	context.put("params", typeof _$script$query == "undefined" || _$script$query == null ? new java.util.HashMap() : _$script$query);
	context.remove("_$validate$error");
	return Packages.org.seltanex.manager.GlobalManager.getValue("VALIDATE_CACHE_MANAGER").validate(String(name), context)
		&& !validate_errorFlag.isOn();
}
