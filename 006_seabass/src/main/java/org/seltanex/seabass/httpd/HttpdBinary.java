/*
 * Holds one uploaded file: the client-side name, the MIME type and the raw bytes. The array is
 * stored and returned as given, without copying.
 */
package org.seltanex.seabass.httpd;

/**
 * アップロードされたファイル.
 */
public class HttpdBinary {

	private final String originalName;
	private final String mimeType;
	private final byte[] binary;

	public HttpdBinary(String originalName, String mimeType, byte[] binary) {
		this.originalName = originalName;
		this.mimeType = mimeType;
		this.binary = binary;
	}

	public byte[] getBinary() {
		return binary;
	}

	public int getLength() {
		return (binary == null) ? 0 : binary.length;
	}

	public String getOriginalName() {
		return originalName;
	}

	public String getMimeType() {
		return mimeType;
	}

	@Override
	public String toString() {
		// toString yields only the original name, which may be null.
		return originalName;
	}
}
