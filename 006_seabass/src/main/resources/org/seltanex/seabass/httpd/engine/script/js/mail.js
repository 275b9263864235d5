// mail.js : メール送信(conf/mail.conf).

// 送信メール情報を作成. to は文字列または配列.
function _$mail$create(to, subject, body, from) {
	var ret = new Packages.org.seltanex.seabass.service.mail.SendMail();
	to = (to instanceof Array) ? to : [to];
	for (var i = 0; i < to.length; i++) {
		ret.addTo(String(to[i]));
	}
	ret.setSubject(isNull(subject) ? "" : String(subject));
	ret.setBody(isNull(body) ? "" : String(body));
	if (!isNull(from)) {
		ret.setFrom(String(from));
	}
	return ret;
}
// メールを送信([send-queue]が有効な場合はキューに追加、無効な場合は直接送信).
function sendMail(to, subject, body, from) {
	var mail = _$mail$create(to, subject, body, from);
	var conf = Packages.org.seltanex.manager.GlobalManager.getValue("MAIL_CONFIG");
	var flag = (conf == null) ? null : conf.getSendQueue("flag");
	if (flag != null && (String(flag) == "true" || String(flag) == "on")) {
		Packages.org.seltanex.seabass.service.mail.SendMailQueue.getInstance().sendMail(mail);
	} else {
		Packages.org.seltanex.seabass.service.mail.SendMailService.sendMail(mail);
	}
}
