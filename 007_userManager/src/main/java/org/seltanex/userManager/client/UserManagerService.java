/*
 * Static client for a remote user-management service that speaks HTTP POST. It covers login,
 * logout, session lookup, refresh and checks, and master-data fetches. Each public method trims
 * and validates its arguments and reduces the host to scheme plus authority via getHost. It then
 * posts form parameters to a fixed path under /um/remote and checks the reply: status 200, a
 * non-null trimmed UTF-8 body, URL-decoding, and an error-prefix test that turns server errors
 * into IOException. The session token that logout, getUserInfo, update and useSession take comes
 * from login, and no state is kept between calls.
 */
package org.seltanex.userManager.client;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.seltanex.seabass.service.client.HttpResult;
import org.seltanex.seabass.service.client.HttpService;
import org.seltanex.util.StringUtil;

/**
 * UserManagerアクセス.
 *
 * UserManagerシステムを使用します.
 *
 */
public abstract class UserManagerService {

	/**
	 * Being private on an abstract class, this constructor keeps the type from being instantiated
	 * or extended elsewhere, so callers use only the static methods.
	 */
	private UserManagerService() {

	}

	/**
	 * Prefix that marks a server-reported error in a decoded response body; every request method
	 * strips it and throws the remainder as the IOException message.
	 */
	private static final String ERROR_CODE = "@error,";

	/**
	 * Hostヘッダを取得.
	 *
	 * @param host
	 *            対象のURLを設定します.
	 * @return String Hostヘッダが返されます.
	 */
	protected static final String getHost(String host) {
		String scheme = "http://";
		if (host.startsWith("https://")) {
			scheme = "https://";
			host = host.substring(scheme.length());
		} else if (host.startsWith("http://")) {
			host = host.substring("http://".length());
		}
		final int p = host.indexOf("/");
		if (p != -1) {
			host = host.substring(0, p);
		}
		return scheme + host;
	}

	/**
	 * ログイン処理.
	 *
	 * @param host
	 *            ログイン先ドメインを設定します. (UserManagerが配置されているホストを設定します)
	 * @param user
	 *            ログインユーザを設定します.
	 * @param passwd
	 *            ログインパスワードを設定します.
	 * @return String[] 取得された内容が返されます. [0]:セッション, [1]:ログイン処理の戻り値
	 * @exception Exception
	 *                例外.
	 */
	public static final String[] login(String host, String user, String passwd) throws Exception {
		HttpResult res;
		String url;
		String ret;
		// The assignments inside the condition replace each argument with its trimmed form, and
		// short-circuiting makes trim run only after the null test passes; a whitespace-only value
		// counts as empty. The password is trimmed too, so surrounding spaces in it are not sent.
		if (host == null || (host = host.trim()).length() <= 0 || user == null || (user = user.trim()).length() <= 0
				|| passwd == null || (passwd = passwd.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Login takes two requests in order: createAjax, posted with no parameters, must return a
		// new session token before loginAjax can be called with it.
		url = getHost(host);

		// セッションを作成.
		res = HttpService.post(url + "/um/remote/session/createAjax", null, null, null);
		// コードが取得できない場合は例外.
		if (res == null || res.getState() != 200) {
			throw new IOException("ログイン処理に失敗しました");
		}
		// セッションが取得できないのでエラー.
		String session = StringUtil.trim(new String(res.getBinary(), "UTF8"));
		// The body is read as UTF-8 and trimmed; a null from the trim is treated as no session and
		// fails the login.
		if (session == null) {
			throw new IOException("ログイン処理に失敗しました");
		}

		// ログイン処理.
		final Map<String, Object> pms = new HashMap<String, Object>();
		pms.put("user", user);
		pms.put("passwd", passwd);
		// The token from the first request is sent back here, tying the credentials to that
		// session.
		pms.put("session", session);
		res = HttpService.post(url + "/um/remote/session/loginAjax", pms, null, null);
		// コードが取得できない場合は例外.
		if (res == null || res.getState() != 200) {
			throw new IOException("ログイン処理に失敗しました");
		}
		// 情報が取得.
		ret = StringUtil.trim(new String(res.getBinary(), "UTF8"));
		if (ret == null) {
			throw new IOException("ログイン処理に失敗しました");
		}
		// Decoding happens before the error-prefix test, so a prefix sent URL-encoded is still
		// recognised; a '+' in the body also becomes a space here.
		ret = URLDecoder.decode(ret, "UTF8");
		if (ret.startsWith(ERROR_CODE)) {
			throw new IOException(ret.substring(ERROR_CODE.length()));
		}
		// Index 0 is the token to pass to logout, getUserInfo, update and useSession; index 1 is
		// the decoded login reply as the server sent it.
		return new String[] { session, ret };
	}

	/**
	 * ログアウト処理.
	 *
	 * @param host
	 *            ログアウト先ドメインを設定します. (UserManagerが配置されているホストを設定します)
	 * @param session
	 *            セッションを設定します.
	 * @param user
	 *            ログアウトユーザを設定します.
	 * @return boolean 処理結果が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final boolean logout(String host, String session, String user) throws Exception {
		HttpResult res;
		String url;
		String ret;
		if (host == null || (host = host.trim()).length() <= 0 || session == null
				|| (session = session.trim()).length() <= 0 || user == null || (user = user.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Unlike login, no session is created here; the caller's token and user go straight to
		// removeAjax.
		url = getHost(host);

		// ログアウト処理.
		final Map<String, Object> pms = new HashMap<String, Object>();
		pms.put("session", session);
		pms.put("user", user);
		res = HttpService.post(url + "/um/remote/session/removeAjax", pms, null, null);
		// コードが取得できない場合は例外.
		if (res == null || res.getState() != 200) {
			throw new IOException("ログアウト処理に失敗しました");
		}
		// 情報が取得.
		ret = StringUtil.trim(new String(res.getBinary(), "UTF8"));
		if (ret == null) {
			throw new IOException("ログアウト処理に失敗しました");
		}
		ret = URLDecoder.decode(ret, "UTF8");
		if (ret.startsWith(ERROR_CODE)) {
			throw new IOException(ret.substring(ERROR_CODE.length()));
		}
		// Only a body exactly equal to "true" after trimming and decoding yields true; any other
		// non-error reply, such as "TRUE" or "false", yields false.
		return "true".equals(ret);
	}

	/**
	 * セッション情報を取得.
	 *
	 * @param host
	 *            対象のドメインを設定します. (UserManagerが配置されているホストを設定します)
	 * @param session
	 *            セッションを設定します.
	 * @param user
	 *            ユーザIDを設定します.
	 * @return String セッション情報が返されます. エラーが返された場合は例外がスローされます.
	 * @exception Exception
	 *                例外.
	 */
	public static final String getUserInfo(String host, String session, String user) throws Exception {
		HttpResult res;
		String url;
		String ret;
		if (host == null || (host = host.trim()).length() <= 0 || session == null
				|| (session = session.trim()).length() <= 0 || user == null || (user = user.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		url = getHost(host);

		// セッションから情報を取得.
		final Map<String, Object> pms = new HashMap<String, Object>();
		pms.put("session", session);
		pms.put("user", user);
		res = HttpService.post(url + "/um/remote/session/userInfoAjax", pms, null, null);
		// コードが取得できない場合は例外.
		if (res == null || res.getState() != 200) {
			throw new IOException("ユーザ情報取得処理に失敗しました");
		}
		// 情報が取得.
		ret = StringUtil.trim(new String(res.getBinary(), "UTF8"));
		if (ret == null) {
			throw new IOException("ユーザ情報取得処理に失敗しました");
		}
		ret = URLDecoder.decode(ret, "UTF8");
		if (ret.startsWith(ERROR_CODE)) {
			throw new IOException(ret.substring(ERROR_CODE.length()));
		}
		// The decoded body is returned unparsed; its format is whatever the server sends.
		return ret;
	}

	/**
	 * セッション情報を更新.
	 *
	 * @param host
	 *            対象のドメインを設定します. (UserManagerが配置されているホストを設定します)
	 * @param session
	 *            セッションを設定します.
	 * @param user
	 *            ユーザIDを設定します.
	 * @return boolean <p>
	 *         [true]の場合は、セッションを更新、保持できます.
	 *         </p>
	 *         <p>
	 *         [false]場合は、セッションが存在しないか、更新できません.
	 *         </p>
	 * @exception Exception
	 *                例外.
	 */
	public static final boolean update(String host, String session, String user) throws Exception {
		HttpResult res;
		String url;
		String ret;
		if (host == null || (host = host.trim()).length() <= 0 || session == null
				|| (session = session.trim()).length() <= 0 || user == null || (user = user.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		url = getHost(host);

		// セッションを更新.
		final Map<String, Object> pms = new HashMap<String, Object>();
		pms.put("session", session);
		pms.put("user", user);
		res = HttpService.post(url + "/um/remote/session/updateAjax", pms, null, null);
		// コードが取得できない場合は例外.
		if (res == null || res.getState() != 200) {
			throw new IOException("ログイン継続処理に失敗しました");
		}
		// 情報が取得.
		ret = StringUtil.trim(new String(res.getBinary(), "UTF8"));
		if (ret == null) {
			throw new IOException("ログイン継続処理に失敗しました");
		}
		ret = URLDecoder.decode(ret, "UTF8");
		if (ret.startsWith(ERROR_CODE)) {
			throw new IOException(ret.substring(ERROR_CODE.length()));
		}
		// A false result means the server answered something other than "true", while transport or
		// status failures throw instead of returning false.
		return "true".equals(ret);
	}

	/**
	 * セッションが有るかチェックする.
	 *
	 * @param host
	 *            対象のドメインを設定します. (UserManagerが配置されているホストを設定します)
	 * @param session
	 *            セッションを設定します.
	 * @param reservation
	 *            セッションを保留する場合は、trueを設定します.
	 * @return boolean trueの場合は、セッション有りになります.
	 * @exception Exception
	 *                例外.
	 */
	public static final boolean useSession(String host, String session, boolean reservation) throws Exception {
		HttpResult res;
		String url;
		String ret;
		if (host == null || (host = host.trim()).length() <= 0 || session == null
				|| (session = session.trim()).length() <= 0) {
			// No user is required here; the check goes by session token alone.
			throw new IllegalArgumentException("引数は不正です");
		}
		url = getHost(host);

		final Map<String, Object> pms = new HashMap<String, Object>();
		pms.put("session", session);
		// The boolean is sent as its text form, "true" or "false".
		pms.put("reservation", String.valueOf(reservation));
		res = HttpService.post(url + "/um/remote/session/useAjax", pms, null, null);
		// コードが取得できない場合は例外.
		if (res == null || res.getState() != 200) {
			throw new IOException("セッション存在確認処理に失敗しました");
		}
		// 情報が取得.
		ret = StringUtil.trim(new String(res.getBinary(), "UTF8"));
		if (ret == null) {
			throw new IOException("セッション存在確認処理に失敗しました");
		}
		ret = URLDecoder.decode(ret, "UTF8");
		if (ret.startsWith(ERROR_CODE)) {
			throw new IOException(ret.substring(ERROR_CODE.length()));
		}
		return "true".equals(ret);
	}

	// マスター関連処理.
	/**
	 * マスターデータ取得処理.
	 *
	 * @param host
	 *            対象のドメインを設定します. (UserManagerが配置されているホストを設定します)
	 * @param urlPath
	 *            urlPathを設定します.
	 * @param msg
	 *            メッセージ名を設定します.
	 * @return String 取得されたデータ情報が返されます.
	 * @exception Exception
	 *                例外.
	 */
	private static final String getMaster(String host, String urlPath, String msg) throws Exception {
		HttpResult res;
		String url;
		String ret;
		// Only the host is validated; urlPath and msg are always constants supplied by the four
		// public wrappers below.
		if (host == null || (host = host.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		url = getHost(host);

		// マスター情報を取得.
		url = url + urlPath;
		// The master endpoints are posted with no parameters.
		res = HttpService.post(url, null, null, null);
		// コードが取得できない場合は例外.
		if (res == null || res.getState() != 200) {
			// msg puts the data name at the head of the failure message, so each wrapper reports
			// which master failed.
			throw new IOException(msg + "取得に失敗しました");
		}
		// 情報が取得.
		ret = StringUtil.trim(new String(res.getBinary(), "UTF8"));
		if (ret == null) {
			throw new IOException(msg + "取得に失敗しました");
		}
		ret = URLDecoder.decode(ret, "UTF8");
		if (ret.startsWith(ERROR_CODE)) {
			throw new IOException(ret.substring(ERROR_CODE.length()));
		}
		return ret;
	}

	/**
	 * 権限マスター取得処理.
	 *
	 * @param host
	 *            対象のドメインを設定します. (UserManagerが配置されているホストを設定します)
	 * @return String 権限マスター情報が返されます. エラーが返された場合は例外がスローされます.
	 * @exception Exception
	 *                例外.
	 */
	public static final String getAuthorityMaster(String host) throws Exception {
		// Delegates to getMaster; only the path and the message name differ among the four master
		// getters.
		return getMaster(host, "/um/remote/master/authorityMasterAjax", "権限マスター");
	}

	/**
	 * 会社マスター取得処理.
	 *
	 * @param host
	 *            対象のドメインを設定します. (UserManagerが配置されているホストを設定します)
	 * @return String 会社マスター情報が返されます. エラーが返された場合は例外がスローされます.
	 * @exception Exception
	 *                例外.
	 */
	public static final String getCompanyMaster(String host) throws Exception {
		return getMaster(host, "/um/remote/master/companyMasterAjax", "会社マスター");
	}

	/**
	 * 部署マスター取得処理.
	 *
	 * @param host
	 *            対象のドメインを設定します. (UserManagerが配置されているホストを設定します)
	 * @return String 部署マスター情報が返されます. エラーが返された場合は例外がスローされます.
	 * @exception Exception
	 *                例外.
	 */
	public static final String getPartMaster(String host) throws Exception {
		return getMaster(host, "/um/remote/master/partMasterAjax", "部署マスター");
	}

	/**
	 * 社員マスター取得処理.
	 *
	 * @param host
	 *            対象のドメインを設定します. (UserManagerが配置されているホストを設定します)
	 * @return String 社員マスター情報が返されます. エラーが返された場合は例外がスローされます.
	 * @exception Exception
	 *                例外.
	 */
	public static final String getPersonMaster(String host) throws Exception {
		// Like the other three wrappers, this returns the decoded body string for the caller to
		// parse; a server error surfaces as IOException carrying the server's text.
		return getMaster(host, "/um/remote/master/personMasterAjax", "社員マスター");
	}

}
