// file_list.js : ファイル一覧.
function fileList(dir) {
	var lst = Packages.org.seltanex.util.FileUtil.getList(dir);
	var ret = [];
	for (var i = 0; i < lst.length; i++) {
		ret.push(String(lst[i]));
	}
	return ret;
}
