// report.js : Excelレポート($report = new Report()).
var Report = function() {
	this.engine = null;
};
// レポート定義を開く.
Report.prototype.open = function(name) {
	this.destroy();
	this.engine = new Packages.org.seltanex.report.ReportEngine(String(name));
	return this.engine;
};
// 出力.
Report.prototype.flush = function() {
	if (this.engine != null) {
		var res = _$response();
		setContentType("application/vnd.ms-excel");
		res.getOutput().write(this.engine.getBytes());
	}
};
// 破棄.
Report.prototype.destroy = function() {
	if (this.engine != null) {
		this.engine.destroy();
		this.engine = null;
	}
};
