/*
 * Static helpers that send HTTP requests through HttpClientAccess once the URL and user agent are
 * normalized. post, get and body pass their arguments straight through. Every seabass32 overload
 * ends in the seven-argument form. That form builds a key and a per-call sid, binds a second key
 * to the URL path, and encrypts all parameters into one _seabass32 field. It then posts the
 * request and decrypts the response body when something was encrypted. The caller's parameter map
 * is changed in place by that form.
 */
package org.seltanex.seabass.service.client;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.conf.Seabass32Key;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.HttpdVersionDef;
import org.seltanex.seabass.httpd.engine.Seabass32;
import org.seltanex.util.BaseRandom;
import org.seltanex.util.Digest;
import org.seltanex.util.RandomId;

/**
 * Httpクライアントアクセス.
 */
public class HttpService {
	
	// デフォルトのユーザーエージェント情報.
	private static final String DEFAULT_USER_AGENT = new StringBuilder("seabass(").append(HttpdVersionDef
			.getName()).append(")-").append(HttpdVersionDef.getVersion()).append("_").append(
			HttpdVersionDef.getDate()).toString();
	
	// 乱数64用テーブル.
	private static final String RND64 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+-";
	
	// URLの整形化.
	private static final String trimUrl(String url) {
		if(url == null || (url = url.trim()).length() <= 0) {
			throw new IllegalArgumentException("URLが設定されていません");
		}
		String s = url.trim();
		if(s.startsWith("http://") || s.startsWith("https://")) {
			return url;
		}
		return new StringBuilder("http://").append(url).toString();
	}
	
	/**
	 * HTTPアクセス(POST)
	 * 
	 * @param url
	 * @param param
	 * @param h
	 * @param userAgent
	 * @return
	 * @throws Exception
	 */
	public static final HttpResult post(String url,
		Map<String, Object> param, HttpHeader h, String userAgent)
		throws Exception {
		// A null or blank user agent falls back to DEFAULT_USER_AGENT. The boolean passed on is
		// true here and false in get.
		url = trimUrl(url);
		if(userAgent == null || (userAgent = userAgent.trim()).length() <= 0) {
			userAgent = DEFAULT_USER_AGENT;
		}
		return HttpClientAccess.connection(
			true, url, null, h, param, userAgent);
	}
	
	/**
	 * HTTPアクセス(GET)
	 * 
	 * @param url
	 * @param param
	 * @param h
	 * @param userAgent
	 * @return
	 * @throws Exception
	 */
	public static final HttpResult get(String url,
		Map<String, Object> param, HttpHeader h, String userAgent)
		throws Exception {
		url = trimUrl(url);
		if(userAgent == null || (userAgent = userAgent.trim()).length() <= 0) {
			userAgent = DEFAULT_USER_AGENT;
		}
		return HttpClientAccess.connection(
			false, url, null, h, param, userAgent);
	}
	
	/**
	 * HTTPアクセス(Body)
	 * 
	 * @param url
	 * @param body
	 * @param param
	 * @param h
	 * @param userAgent
	 * @return
	 * @throws Exception
	 */
	public static final HttpResult body(String url,
		byte[] body, Map<String, Object> param, HttpHeader h, String bodyType,
		String userAgent)
		throws Exception {
		url = trimUrl(url);
		if(userAgent == null || (userAgent = userAgent.trim()).length() <= 0) {
			userAgent = DEFAULT_USER_AGENT;
		}
		// Sends the raw bytes as the request body, typed by bodyType, instead of building a body
		// from param.
		return HttpClientAccess.connectionByInputBody(
			url, null, body, bodyType, h, param, userAgent);
	}
	
	/**
	 * Seabass32によるHttpアクセス.
	 * 
	 * @param req
	 * @param url
	 * @param param
	 * @param h
	 * @param userAgent
	 * @return
	 * @throws Exception
	 */
	public static final HttpResult seabass32(HttpdRequest req,
		String url, Map<String, Object> param, HttpHeader h, String userAgent)
		throws Exception {
		url = trimUrl(url);
		// Takes the random source and session id from the request, and passes a null oKey.
		return seabass32(
			req.getRandom(),
			req.getSession().getSessionId(),
			url, param, h, userAgent, null);
	}
	
	/**
	 * Seabass32によるHttpアクセス.
	 * 
	 * @param req
	 * @param url
	 * @param param
	 * @param h
	 * @param userAgent
	 * @param oKey
	 * @return
	 * @throws Exception
	 */
	public static final HttpResult seabass32(HttpdRequest req,
		String url, Map<String, Object> param, HttpHeader h, String userAgent,
		String oKey)
		throws Exception {
		url = trimUrl(url);
		return seabass32(
			req.getRandom(),
			req.getSession().getSessionId(),
			url, param, h, userAgent, oKey);
	}
	
	/**
	 * Seabass32によるHttpアクセス.
	 * 
	 * @param rand
	 * @param sessionId
	 * @param url
	 * @param param
	 * @param h
	 * @param userAgent
	 * @return
	 * @throws Exception
	 */
	public static final HttpResult seabass32(BaseRandom rand,
		String sessionId,
		String url, Map<String, Object> param, HttpHeader h, String userAgent)
		throws Exception {
		url = trimUrl(url);
		return seabass32(rand,
			sessionId,
			url, param, h, userAgent, null);
	}
	
	/**
	 * Seabass32によるHttpアクセス.
	 * 
	 * @param rand
	 * @param sessionId
	 * @param url
	 * @param param
	 * @param h
	 * @param userAgent
	 * @param oKey
	 * @return
	 * @throws Exception
	 */
	public static final HttpResult seabass32(BaseRandom rand,
		String sessionId,
		String url, Map<String, Object> param, HttpHeader h, String userAgent,
		String oKey)
		throws Exception {
		// 乱数・URLは設定必須.
		if(rand == null || url == null || (url = url.trim()).length() <= 0) {
			// rand and url are required. A blank url is rejected here, before trimUrl runs.
			throw new IllegalArgumentException("引数は不正です");
		}
		
		// URLを整形化.
		url = trimUrl(url);
		
		// userAgent未設定の場合.
		if(userAgent == null || (userAgent = userAgent.trim()).length() <= 0) {
			userAgent = DEFAULT_USER_AGENT;
		}
		
		// Sessionが無い場合はランダムなIDを生成.
		if(sessionId == null || sessionId.length() <= 0) {
			// With no session, a 63-character random id drawn from rand stands in as the session
			// id.
			sessionId = RandomId.get(63, rand);
		}
		
		// Seabass32キーを取得し、ランダムキー利用時はoKeyからMD5キーを生成.
		Seabass32Key seabass32Key = (Seabass32Key)
			GlobalManager.getInstance().get(
				"MANAGER_BY_SEABASS32");
		// The base key comes from the Seabass32Key registered in GlobalManager. It is used as is
		// unless random mode is on.
		String key = seabass32Key.getSeabass32();
		boolean rand32 = seabass32Key.isRandom();
		if(rand32) {
			// キーが空の場合.
			boolean defokey = false;
			if(oKey == null || oKey.length() <= 0) {
				oKey = seabass32Key.getDefaultKey();
				if(oKey == null) {
					oKey = seabass32Key.createDefaultKey();
				}
				defokey = true;
			}
			// In random mode the key is the MD5 of oKey with its halves swapped. For example,
			// "abcde" gives h2 = 2, so the digest input is "cde" + "ab" = "cdeab".
			int h2 = oKey.length() / 2;
			key = Digest.convert("MD5",
					(oKey.substring(h2) + oKey.substring(0, h2)).getBytes("UTF8"));
			if(defokey) {
				// When the default key was used, "_" is sent as _key in place of the key itself.
				oKey = "_";
			}
		}
		
		// Session + 乱数32.
		String s = RND64;
		StringBuilder buf = new StringBuilder();
		buf.append(sessionId);
		for(int i = 0; i < 32; i ++) {
			// Masking with 0x3f gives an index from 0 to 63, which covers all 64 characters of
			// RND64.
			buf.append(s.charAt(rand.nextInt() & 0x0000003f));
		}
		// sid is the MD5 of the session id plus 32 random characters, so it differs on every call.
		String sid = Digest.convert("MD5", buf.toString().getBytes("UTF8"));
		buf = null;
		s = null;
		
		// Session + url(GETパラメータを省いて).
		String burl = url;
		int p = burl.indexOf("?");
		if(p >= 0) {
			burl = burl.substring(0, p);
		}
		int pLen = 0;
		p = burl.indexOf("http://");
		if(p <= -1) {
			p = burl.indexOf("https://");
			pLen = 8;
		} else {
			pLen = 7;
		}
		if(p >= 0) {
			p = burl.indexOf("/", p + pLen);
			if(p >= 0) {
				burl = burl.substring(p);
			}
		}
		// secKey is the MD5 of the path followed by sid. This ties the encryption to both the path
		// and this call.
		String secKey = new StringBuilder(
				Digest.convert("MD5", burl.getBytes("UTF8"))).append(sid)
				.toString();
		burl = null;
		
		// 送信情報が存在する場合.
		if(param != null && param.size() > 0) {
			// 送信情報を構築.
			buf = new StringBuilder();
			// do-while is safe here because the map is non-empty. Each entry becomes
			// key=URL-encoded value, and entries are joined with "&". Non-String values are
			// encoded through toString.
			Iterator<String>it = param.keySet().iterator();
			boolean nextFlag = false;
			do {
				s = it.next();
				if(nextFlag) {
					buf.append("&");
				}
				Object o = param.get(s);
				if(o instanceof String) {
					buf.append(s).append("=").append(URLEncoder.encode((String)o,
							"UTF8"));
				} else {
					buf.append(s).append("=").append(URLEncoder.encode(o
							.toString(), "UTF8"));
				}
				nextFlag = true;
			} while (it.hasNext());
			Object o = null;
			it = null;
			s = buf.toString();
			buf = null;
			
			// 送信情報を暗号化.
			s = Seabass32.encToString(s, key, secKey);
			
			// The caller's map is cleared and left holding only _seabass32, _sid and, in random
			// mode, _key.
			param.clear();
			param.put("_seabass32", s);
			param.put("_sid", sid);
			if(rand32) {
				param.put("_key", oKey);
			}
		} else {
			// A null map is replaced by a new one. An empty _seabass32 tells the server there is
			// no payload.
			if(param == null) {
				param = new HashMap<String, Object>();
			}
			param.put("_seabass32", "");
			param.put("_sid", sid);
			if(rand32) {
				param.put("_key", oKey);
			}
		}
		
		// リクエスト送信.
		HttpResult ret = HttpClientAccess.connection(
			true, url, null, h, param, userAgent);
		
		// 戻り情報を復号化(空の送信情報はサーバが暗号化せずに返す).
		if(((String)param.get("_seabass32")).length() > 0) {
			// Decrypts only when a payload was sent. The response bytes are read as UTF-8 and
			// decrypted with the same key and secKey, and the plain bytes replace the binary.
			ret.setBinary(
				Seabass32.dec(new String(ret.getBinary(), "UTF8"), key, secKey));
		}
		
		// The result carries decrypted bytes only when a payload was sent.
		return ret;
	}
	
}
