// rpc.js : トリガー呼び出し.

// リクエストパラメータ[method]の関数を呼び出す.
function _$function$callTriggerAccessMethod() {
	var name = getRequestParam("method", 0);
	if (useString(name)) {
		var f = eval(name);
		if (typeof f == "function") {
			f();
		}
	}
}
