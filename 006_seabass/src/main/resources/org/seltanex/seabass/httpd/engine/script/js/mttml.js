// mttml.js : テンプレート(.mttml)をBerkeleyDBに登録.
function putTemplate(path, source) {
	var Tmpl = Packages.org.seltanex.seabass.httpd.engine.script.scripts.TemplateScript;
	var bdb = Packages.org.seltanex.seabass.dbm.BdbFactory.get("seabass@template");
	var kv = Packages.org.seltanex.seabass.dbm.BdbFactory.getBdbKeyValue();
	bdb.put(kv.create(Tmpl.getBaseKey(path), new java.lang.String(String(source)).getBytes("UTF8")));
	bdb.put(kv.create(Tmpl.getUpdateKey(path),
		Packages.org.seltanex.util.ConvertParam.convertLong(java.lang.System.currentTimeMillis())));
	kv.clear();
}
