/*
 * Creates an empty file or a directory at the path given as the first argument and leaves any
 * existing file or directory with that name untouched.
 */
package org.seltanex.seabass;

import java.io.FileOutputStream;

import org.seltanex.util.FileUtil;

/**
 * ファイル作成ツール.
 *
 * 第一引数: ファイル名
 * 第二引数: 種別.("file":ファイル追加[デフォルト]), ("dir":ディレクトリを追加)
 *
 */
public class NewFile {
	public static final void main(String[] args) throws Exception {
		if (args == null || args.length <= 0) {
			System.out.println("ファイル名を設定してください");
			return;
		}

		String name = args[0];
		String mode = "f";

		if (args.length >= 2) {
			mode = args[1];
			if (mode.length() <= 0) {
				mode = "f";
			} else {
				// Only the lowercased first letter counts, so "Dir" gives "d" and any other
				// letter, e.g. "x", keeps file mode.
				mode = mode.substring(0, 1).toLowerCase();
			}
		}

		int type = 0;
		if ("d".equals(mode)) {
			type = 1;
		}

		// ファイルを追加.
		if (type == 0) {
			// The empty file comes from opening an output stream and closing it at once.
			if (!FileUtil.isFileExists(name) && !FileUtil.isDirExists(name)) {
				FileOutputStream out = new FileOutputStream(
						name);
				out.close();
			}
		} else {
			if (!FileUtil.isFileExists(name) && !FileUtil.isDirExists(name)) {
				FileUtil.mkdirs(name);
			}
		}
	}
}
