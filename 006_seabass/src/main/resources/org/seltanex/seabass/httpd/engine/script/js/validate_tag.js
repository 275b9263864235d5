// validate_tag.js : バリデーションタグ.
var VTag = {
	// 実行中ページ([a/b.mhtml] は [/a/b])のバリデーション(switch の case 文)を未登録なら登録し、
	// クライアントスクリプト(/@js/validate/a/b.js)の読み込みタグを VTag.flush の出力に設定.
	add: function(cases) {
		var name = "/" + String(getMTHMLPath()).replace(/^\//, "").replace(/\.mhtml$/, "");
		var cache = Packages.org.seltanex.manager.GlobalManager.getValue("VALIDATE_CACHE_MANAGER");
		if (!cache.contains(name)) {
			cache.add(name, String(cases));
		}
		context.put("_$validate_script", "<script type=\"text/javascript\" src=\"/@js/validate" + name + ".js\"></script>\n");
	},
	// ページに溜めたバリデーション定義を出力.
	flush: function() {
		var s = context.get("_$validate_script");
		if (!isNull(s)) {
			context.remove("_$validate_script");
			httpPrint(s);
		}
	}
};
