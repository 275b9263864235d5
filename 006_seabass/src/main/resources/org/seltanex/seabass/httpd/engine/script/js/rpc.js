// rpc.js : トリガー呼び出し.

// リクエストパラメータ[method]の名前で、トリガースクリプトが定義した関数を呼び出す.
function _$function$callTriggerAccessMethod() {
	var name = getRequestParam("method", 0);
	if (useString(name)) {
		var f = context.get(String(name));
		if (typeof f == "function") {
			f();
		}
	}
}
