package org.seltanex.seabass.service.client;

/**
 * Httpアクセス結果.
 */
public class HttpResult {
	
	// HTTPステータス.
	private int state = -1;
	
	// レスポンスヘッダー.
	private HttpHeader header = null;
	
	// レスポンスボディ.
	private byte[] binary = null;
	
	/**
	 * コンストラクタ.
	 * 
	 * @param state
	 * @param header
	 * @param binary
	 */
	public HttpResult(int state, HttpHeader header, byte[] binary) {
		this.state = state;
		this.header = header;
		this.binary = binary;
	}
	
	/**
	 * HTTPステータスを取得.
	 * 
	 * @return int
	 */
	public int getState() {
		return state;
	}
	
	/**
	 * レスポンスヘッダーを取得.
	 * 
	 * @return HttpHeader
	 */
	public HttpHeader getHeader() {
		return header;
	}
	
	/**
	 * Content-Typeを取得.
	 * 
	 * @return String
	 */
	public String getContentType() {
		// The lookup is case-insensitive because HttpHeader keys are.
		return header.get("Content-Type");
	}
	
	/**
	 * Content-Typeの文字コードを取得.
	 * 
	 * @return String 存在しない場合は[UTF8]が返されます.
	 */
	public String getCharset() {
		String s = getContentType();
		int p;
		// Matched case-insensitively: "text/html; Charset=\"Shift_JIS\"; q=1" gives "Shift_JIS".
		if(s != null && (p = s.toLowerCase().indexOf("charset=")) >= 0) {
			s = s.substring(p + 8);
			if((p = s.indexOf(";")) >= 0) {
				s = s.substring(0, p);
			}
			s = s.replace("\"", "").trim();
			if(s.length() > 0) {
				return s;
			}
		}
		// "UTF8" is Java's alias for UTF-8.
		return "UTF8";
	}
	
	/**
	 * レスポンスボディを取得.
	 * 
	 * @return byte[]
	 */
	public byte[] getBinary() {
		return binary;
	}
	
	/**
	 * レスポンスボディを設定.
	 * 
	 * @param binary
	 */
	public void setBinary(byte[] binary) {
		this.binary = binary;
	}
	
	/**
	 * レスポンスボディを文字列で取得(Content-Typeの文字コードで変換).
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String getString() throws Exception {
		// An unsupported charset name throws UnsupportedEncodingException.
		return new String(binary, getCharset());
	}
}
