// http_client.js : HTTPクライアント.

// JSオブジェクトをパラメータ(Map)に変換.
function _$httpClient$params(params) {
	if (isNull(params)) {
		return null;
	}
	var ret = new java.util.LinkedHashMap();
	for (var k in params) {
		ret.put(String(k), isNull(params[k]) ? "" : String(params[k]));
	}
	return ret;
}
// JSオブジェクトをヘッダー(HttpHeader)に変換(値が配列の場合は複数).
function _$httpClient$header(header) {
	if (isNull(header)) {
		return null;
	}
	var ret = new Packages.org.seltanex.seabass.service.client.HttpHeader();
	for (var k in header) {
		var v = (header[k] instanceof Array) ? header[k] : [header[k]];
		for (var i = 0; i < v.length; i++) {
			ret.add(String(k), String(v[i]));
		}
	}
	return ret;
}
// GETでアクセス. 戻り値 HttpResult (getState(), getString(), getBinary(), getHeader()).
function httpGet(url, params, header, userAgent) {
	return Packages.org.seltanex.seabass.service.client.HttpService.get(String(url),
		_$httpClient$params(params), _$httpClient$header(header), isNull(userAgent) ? null : String(userAgent));
}
// POST(フォーム送信)でアクセス.
function httpPost(url, params, header, userAgent) {
	return Packages.org.seltanex.seabass.service.client.HttpService.post(String(url),
		_$httpClient$params(params), _$httpClient$header(header), isNull(userAgent) ? null : String(userAgent));
}
// Body(文字列はUTF-8)を送信してアクセス. パラメータはURLに付加.
function httpBody(url, body, bodyType, params, header, userAgent) {
	if (typeof body == "string") {
		body = new java.lang.String(body).getBytes("UTF8");
	}
	return Packages.org.seltanex.seabass.service.client.HttpService.body(String(url), body,
		_$httpClient$params(params), _$httpClient$header(header), isNull(bodyType) ? null : String(bodyType),
		isNull(userAgent) ? null : String(userAgent));
}
