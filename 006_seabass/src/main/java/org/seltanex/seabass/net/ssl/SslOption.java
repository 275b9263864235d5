/*
 * Reads the [ssl] config section and builds a server-side SSLContext from the keystore it names.
 * create returns null when SSL is not configured. getSSLEngine then makes one server-mode engine
 * per connection from the shared context.
 */
package org.seltanex.seabass.net.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.seltanex.conf.Config;
import org.seltanex.util.FileUtil;

/**
 * SSL設定.
 * <p>
 * [ssl] port(有効なポートでSSLを起動), keystore(キーストアファイル), password(キーストアのパスワード),
 * key-password(鍵のパスワード, 省略時はpassword), keystore-type(省略時はJKS), protocol(省略時はTLSv1.2).
 * SslElementのハンドシェイク処理はTLSv1.3に対応していないため、接続はprotocolの版のみに制限します.
 * </p>
 */
public class SslOption {

	private static final String SECTION = "ssl";

	private final int port;
	private final String keystore;
	private final String type;
	private final String protocol;
	private final SSLContext context;

	private SslOption(int port, String keystore, String type, String protocol, SSLContext context) {
		this.port = port;
		this.keystore = keystore;
		this.type = type;
		this.protocol = protocol;
		this.context = context;
	}

	/**
	 * SSL設定を生成. SSLが無効な場合はnull.
	 */
	public static final SslOption create(Config conf) throws Exception {
		if (conf == null) {
			return null;
		}
		int port = conf.getInt(SECTION, "port", 0);
		String keystore = conf.get(SECTION, "keystore", 0);
		// SSL stays off unless both a positive port and a non-blank keystore path are set, and no
		// other key is read before this check.
		if (port <= 0 || keystore == null || (keystore = keystore.trim()).length() <= 0) {
			return null;
		}
		String pass = value(conf.get(SECTION, "password", 0), "");
		String keyPass = value(conf.get(SECTION, "key-password", 0), pass);
		String type = value(conf.get(SECTION, "keystore-type", 0), "JKS");
		String protocol = value(conf.get(SECTION, "protocol", 0), "TLSv1.2");
		keystore = FileUtil.getFullPath(keystore);
		KeyStore ks = KeyStore.getInstance(type);
		InputStream in = new FileInputStream(keystore);
		try {
			ks.load(in, pass.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, keyPass.toCharArray());
		SSLContext ctx = SSLContext.getInstance(protocol);
		// Only key managers are supplied, and the null trust managers and random source select the
		// provider's defaults.
		ctx.init(kmf.getKeyManagers(), null, null);
		return new SslOption(port, keystore, type, protocol, ctx);
	}

	private static final String value(String v, String def) {
		// Trims before testing, so a whitespace-only value counts as missing and " JKS " is used
		// as "JKS".
		return (v == null || (v = v.trim()).length() <= 0) ? def : v;
	}

	/**
	 * 接続単位のサーバーモードSSLEngineを生成.
	 */
	public SSLEngine getSSLEngine() throws Exception {
		SSLEngine ret = context.createSSLEngine();
		ret.setUseClientMode(false);
		// A protocol starting with TLSv pins the engine to that single version, so TLSv1.2 enables
		// only TLSv1.2. Other names, such as TLS, keep the context's default set.
		if (protocol.startsWith("TLSv")) {
			ret.setEnabledProtocols(new String[] { protocol });
		}
		return ret;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return new StringBuilder("port:").append(port).append(" keystore:").append(keystore).append(" type:")
				.append(type).append(" protocol:").append(protocol).toString();
	}
}
