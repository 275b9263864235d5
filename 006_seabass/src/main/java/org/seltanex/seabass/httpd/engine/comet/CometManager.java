/*
 * Parks long-poll connections by group id and later answers every parked connection of a group
 * with one body. add enforces a global cap under the groups lock, marks the live connection with
 * cometOn, and stores a slim request holding only the HTTP version, the URL path and a copy of the
 * connection info. send detaches a whole group under the lock and writes outside it. Each
 * connection still in use gets a 200 response that is then closed; a failure is logged and
 * destroys the connection, and every held connection info is cleared afterwards.
 */
package org.seltanex.seabass.httpd.engine.comet;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.HttpdStateException;
import org.seltanex.seabass.net.HttpdRequestImpl;
import org.seltanex.seabass.net.HttpdResponseImpl;
import org.seltanex.seabass.net.nio.ConnectionInfo;

/**
 * Comet(ロングポーリング)管理.
 * <p>
 * add で現在のリクエストの接続をグループ単位で保持し(レスポンスは返さない)、
 * send でグループの全接続に内容を返して切断します.
 * </p>
 */
public class CometManager {

	private static final Log LOG = LogFactory.getLog(CometManager.class);

	/** デフォルトの最大保持接続数. */
	public static final int DEFAULT_POOL_SIZE = 100;

	private final int poolSize;
	/**
	 * Guarded by synchronizing on groups, as is size, which counts parked requests across all
	 * groups.
	 */
	private final Map<String, List<HttpdRequestImpl>> groups = new HashMap<String, List<HttpdRequestImpl>>();
	private int size = 0;

	public CometManager() {
		this(DEFAULT_POOL_SIZE);
	}

	public CometManager(int poolSize) {
		this.poolSize = poolSize;
	}

	public int getPoolSize() {
		return poolSize;
	}

	/**
	 * リクエストの接続をグループに登録します. 呼び出し後、このリクエストにはレスポンスを返しません.
	 */
	public void add(String groupId, HttpdRequest request) throws Exception {
		// Only HttpdRequestImpl is accepted; any other implementation fails this cast.
		HttpdRequestImpl req = (HttpdRequestImpl) request;
		synchronized (groups) {
			// The cap is global, not per group. With poolSize 100 and 100 requests parked
			// anywhere, the next add throws 503 before the connection is touched.
			if (size >= poolSize) {
				throw new HttpdStateException(503, "comet接続数が上限を超えています");
			}
			ConnectionInfo conn = req.getConnectionInfo();
			conn.cometOn();
			// 送信用に、接続とHTTPバージョンのみを持つリクエストを生成.
			HttpdRequestImpl keep = new HttpdRequestImpl();
			keep.setHttpVersion(req.getHttpVersion());
			keep.setUrlPath(req.getUrlPath());
			keep.setConnectionInfo(conn.copy());
			List<HttpdRequestImpl> lst = groups.get(groupId);
			if (lst == null) {
				lst = new ArrayList<HttpdRequestImpl>();
				groups.put(groupId, lst);
			}
			lst.add(keep);
			size++;
		}
	}

	/**
	 * グループの全接続に内容を送信して切断します.
	 * 
	 * @return 送信した接続数.
	 */
	public int send(String groupId, String mimeType, String data) throws Exception {
		List<HttpdRequestImpl> lst;
		synchronized (groups) {
			// Because the group is removed under the lock, an add that arrives afterwards starts a
			// new list, which waits for the next send.
			if ((lst = groups.remove(groupId)) == null) {
				return 0;
			}
			size -= lst.size();
		}
		// The body is encoded once and shared by every connection; null data sends an empty body
		// with Content-Length 0.
		byte[] b = (data == null) ? new byte[0] : data.getBytes("UTF8");
		int ret = 0;
		for (HttpdRequestImpl req : lst) {
			try {
				// Skipped connections are not counted, but the finally block still clears their
				// connection info.
				if (!req.getConnectionInfo().isUse()) {
					continue;
				}
				HttpdResponseImpl res = new HttpdResponseImpl();
				res.create(req, req.getUrlPath(), 200, 0L, 0);
				res.setHttpCache(false);
				res.getHeader().setHeader("Content-Type",
						(mimeType == null) ? "text/plain; charset=utf-8" : mimeType);
				res.getHeader().setHeader("Content-Length", String.valueOf(b.length));
				OutputStream out = res.getOutput();
				out.write(b);
				res.flushAndClose();
				ret++;
			} catch (Exception e) {
				LOG.warn("comet send error", e);
				req.getConnectionInfo().destroy();
			} finally {
				// 保持していた接続情報を解放(要素は送信後に切断される).
				req.getConnectionInfo().clear();
			}
		}
		return ret;
	}
}
