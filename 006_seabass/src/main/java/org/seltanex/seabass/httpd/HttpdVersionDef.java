/*
 * Static identity strings for the server; none of them changes at run time. getPrintServerName
 * joins the name and version constants with a slash into a single token.
 */
package org.seltanex.seabass.httpd;

/**
 * バージョン定義.
 */
public class HttpdVersionDef {
	private static final String NAME = "seabass";
	private static final String VERSION = "1.0";
	private static final String DATE = "2026-12-12";

	public static final String getName() {
		return NAME;
	}

	public static final String getVersion() {
		return VERSION;
	}

	public static final String getDate() {
		return DATE;
	}

	public static final String getPrintServerName() {
		return NAME + "/" + VERSION;
	}

	public static final String getCopyright() {
		return "Copyright (c) seltanex";
	}
}
