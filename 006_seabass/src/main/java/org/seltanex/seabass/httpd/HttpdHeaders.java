/*
 * Header collection contract: values are read by key or by key plus index, counted overall or per
 * key, iterated, and merged in from another collection.
 */
package org.seltanex.seabass.httpd;

import java.util.Iterator;

/**
 * HTTPヘッダ(キーは大文字小文字を区別しない、複数値).
 */
public interface HttpdHeaders {

	public void addHeader(String key, String value);

	public void setHeader(String key, String value);

	public String getHeader(String key);

	public String getHeader(String key, int no);

	public Iterator<String> iterator();

	public int size();

	public int size(String key);

	public void add(HttpdHeaders header);
}
