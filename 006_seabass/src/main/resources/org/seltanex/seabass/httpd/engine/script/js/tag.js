// tag.js : タグライブラリ用.

// イベント属性(on...="v" は Event.on...(v) になります).
var Event = {};
["onabort", "onblur", "onchange", "onclick", "ondblclick", "onerror", "onfocus", "onkeydown", "onkeypress",
	"onkeyup", "onload", "onmousedown", "onmousemove", "onmouseout", "onmouseover", "onmouseup", "onreset",
	"onresize", "onselect", "onsubmit", "onunload"].forEach(function(n) {
	Event[n] = function(v) {
		return n + "=\"" + v + "\"";
	};
});
