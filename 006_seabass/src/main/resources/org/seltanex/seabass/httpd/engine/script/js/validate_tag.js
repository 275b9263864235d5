// validate_tag.js : バリデーションタグ.
var VTag = {
	// ページに溜めたバリデーション定義を出力.
	flush: function() {
		var s = context.get("_$validate_script");
		if (!isNull(s)) {
			context.remove("_$validate_script");
			httpPrint(s);
		}
	}
};
