/*
 * Resource handler contract: serves a request into a response using a caller-supplied buffer, and
 * answers last-update, file-time and path checks.
 */
package org.seltanex.seabass.httpd;

/**
 * URLに対するリソース処理.
 */
public interface HttpdExecutionManager {

	public void get(byte[] buffer, HttpdRequest request, HttpdResponse response) throws Exception;

	public long checkToLastUpdateTime(HttpdRequest request) throws Exception;

	public long getFileTime(String path);

	public boolean isDirectory(String path);

	public boolean isPath(String path);

	public boolean isRead(String path);
}
