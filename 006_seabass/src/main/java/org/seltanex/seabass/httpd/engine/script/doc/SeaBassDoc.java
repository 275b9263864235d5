/*
 * Holds the document data for one main file: a list of categories, chained files, a title, a
 * template name and a mode number. FileToTime records each file's modification time, so isUpdate
 * can report whether the main file or any chain file has changed since the last check. flush
 * empties the categories' contents in a way chosen by the mode. destroy drops the lists and the
 * main file.
 */
package org.seltanex.seabass.httpd.engine.script.doc;

import java.util.ArrayList;
import java.util.List;

import org.seltanex.seabass.httpd.engine.script.scripts.ParentMhtml;
import org.seltanex.util.FileUtil;

/**
 * SeaBassでのドキュメント情報.
 *
 * fileName と そのリスト(fileList), タグドキュメントカテゴリ(categorys)が対象.
 *
 */
public class SeaBassDoc implements ParentMhtml {

	// タグファイル情報.
	private static class FileToTime {
		// ファイル名.
		String fileName = null;

		// ファイル最終更新日.
		long lastUpdate = -1;

		FileToTime() {
		}

		public FileToTime(final String fileName, final long lastUpdate) {
			this.fileName = fileName;
			this.lastUpdate = lastUpdate;
		}

		/**
		 * Reads the file's current modification time at creation, so a chain file counts as
		 * unchanged until it is modified after being added.
		 */
		public FileToTime(final String fileName) {
			this.fileName = fileName;
			this.lastUpdate = FileUtil.getLastTime(this.fileName);
		}

		public String getFileName() {
			return fileName;
		}

		public long getLastUpdate() {
			return lastUpdate;
		}

		// 更新されていた場合は最終更新日を更新して[false]を返す.
		public boolean isUpdateFile() {
			// The result is inverted: false means the time differs. The stored time is also
			// updated, so a second call returns true unless the file changes again.
			final long t = FileUtil.getLastTime(fileName);
			if (t != lastUpdate) {
				lastUpdate = t;
				return false;
			}
			return true;
		}

	}

	// タグライブラリカテゴリで指定されたカテゴリ情報.
	private List<SeaBassDocCategory> categorys = null;

	// 対象のファイルリスト.
	private List<FileToTime> fileList = null;

	// メインのファイル情報.
	private FileToTime mainFile = null;

	// タイトル文字列.
	private String title = null;

	// テンプレート名.
	private String templateName = null;

	// モード番号.
	private int mode = -1;

	/**
	 * コンストラクタ.
	 *
	 * @param fileName
	 *            対象のファイル名が設定されます.
	 * @param lastUpdate
	 *            対象のファイル最終更新時間が設定されます.
	 */
	public SeaBassDoc(String fileName, final long lastUpdate) {
		// Surrounding whitespace is trimmed and the trimmed name is stored, so a name of only
		// spaces is rejected.
		if (fileName == null || (fileName = fileName.trim()).length() <= 0) {
			throw new IllegalArgumentException("ファイル名を設定してください");
		}
		categorys = new ArrayList<SeaBassDocCategory>();
		fileList = new ArrayList<FileToTime>();
		// The main file keeps the time the caller supplies rather than reading the file, so the
		// first isUpdate compares the file against that value.
		mainFile = new FileToTime(fileName, lastUpdate);
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		categorys = null;
		fileList = null;
		mainFile = null;
		templateName = null;
		mode = -1;
	}

	/**
	 * フラッシュ.
	 *
	 * モードに応じてカテゴリ情報を解放します.
	 */
	public void flush() {
		// Mode 1 empties each category. Mode 2 keeps each category's items but empties each item.
		// Any other mode, including the default -1, changes nothing.
		switch (mode) {
		case 1: // パラメータのターゲットを削除.
			removeTarget(categorys);
			break;
		case 2: // パラメータの情報を削除.
			removeParams(categorys);
			break;
		default: // なにもしない.
			break;
		}
	}

	/**
	 * SeaBassDocCategoryを追加.
	 *
	 * @param category
	 *            カテゴリ情報が設定されます.
	 */
	public void add(final SeaBassDocCategory category) {
		// A null category is ignored rather than stored.
		if (category == null) {
			return;
		}
		categorys.add(category);
	}

	/**
	 * SeaBassDocCategoryを取得.
	 *
	 * @param no
	 *            数値が設定されます.
	 * @return SeaBassDocCategory カテゴリ情報が取得されます.
	 */
	public SeaBassDocCategory get(final int no) {
		// An out-of-range index returns null instead of throwing.
		if (no < 0 || no >= categorys.size()) {
			return null;
		}
		return categorys.get(no);
	}

	/**
	 * 登録数を取得.
	 *
	 * @return int 情報数が取得されます.
	 */
	public int size() {
		return categorys.size();
	}

	/**
	 * 対象のファイルリスト群を追加.
	 *
	 * @param fileName
	 *            対象のチェーンファイルが設定されます.
	 */
	public void addChain(final String fileName) {
		fileList.add(new FileToTime(fileName));
	}

	/**
	 * テンプレートファイル名を設定.
	 *
	 * @param templateName
	 *            テンプレートファイル名が設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public void setTemplateName(String templateName) throws Exception {
		// The name is trimmed and the trimmed value is stored. A null or blank name throws,
		// leaving the previous name in place.
		if (templateName == null
				|| (templateName = templateName.trim()).length() <= 0) {
			throw new IllegalArgumentException("テンプレート名が存在しません");
		}
		this.templateName = templateName;
	}

	/**
	 * テンプレートファイル名を取得.
	 *
	 * @return テンプレートファイル名が取得されます.
	 */
	public String getTemplateName() {
		return templateName;
	}

	/**
	 * ファイル名を取得.
	 *
	 * @return ファイル名が取得されます.
	 */
	public String getFileName() {
		return mainFile.getFileName();
	}

	/**
	 * タイトルを設定.
	 *
	 * @param title
	 *            タイトルが設定されます.
	 */
	public void setTitle(final String title) {
		this.title = title;
	}

	/**
	 * タイトルを取得.
	 *
	 * @return タイトルが取得されます.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * モードを設定.
	 *
	 * @param mode
	 *            モードが設定されます.
	 */
	public void setMode(final int mode) {
		this.mode = mode;
	}

	/**
	 * モードを取得.
	 *
	 * @return int モードが取得されます.
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * 対象のファイルの最終更新時間を取得.
	 *
	 * @return long 対象のファイルの最終更新時間が取得されます.
	 */
	public long getLastUpdate() {
		return mainFile.getLastUpdate();
	}

	/**
	 * mainFile と fileListの中で、ファイルが更新された場合[TRUE]が 取得されます.
	 *
	 * @return boolean falseの場合、更新されていません.
	 */
	public boolean isUpdate() {
		boolean ret = false;
		// Every file is checked, with no early exit, so each FileToTime refreshes its stored time
		// on every call. For example, if only the second chain file changed, this returns true,
		// and an immediate second call returns false.
		if (!mainFile.isUpdateFile()) {
			ret = true;
		}
		final int len = fileList.size();
		for (int i = 0; i < len; i++) {
			if (!fileList.get(i).isUpdateFile()) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * toStringで情報を文字列化して出力.
	 *
	 * @return String 情報が文字列で出力されます.
	 */
	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		buf.append(" [@tagLibDoc] {");
		buf.append(" fileName:").append(mainFile.getFileName())
				.append(" lastUpdate:").append(mainFile.getLastUpdate());
		buf.append(" template:").append(templateName).append(" title:")
				.append(title).append(" mode:").append(mode);
		// Chain file names are listed only when there are any, separated by commas inside " chain
		// [...]".
		int len = fileList.size();
		if (len > 0) {
			buf.append(" chain [");
			for (int i = 0; i < len; i++) {
				if (i != 0) {
					buf.append(",");
				}
				buf.append(fileList.get(i).getFileName());
			}
			buf.append("]");
		}
		// Each category's own text is appended directly, with no separator.
		len = categorys.size();
		for (int i = 0; i < len; i++) {
			buf.append(categorys.get(i).toString());
		}
		buf.append("}");
		return buf.toString();
	}

	// パラメータのターゲットを削除.
	private static final void removeTarget(List<SeaBassDocCategory> categorys) {
		final int len = categorys.size();
		for (int i = 0; i < len; i++) {
			// Each category's removeAll is called. Categories stay in the list.
			categorys.get(i).removeAll();
		}
	}

	// パラメータの情報を削除.
	private static final void removeParams(List<SeaBassDocCategory> categorys) {
		SeaBassDocCategory category;
		final int len = categorys.size();
		for (int i = 0; i < len; i++) {
			category = categorys.get(i);
			for (int j = 0, lenJ = category.size(); j < lenJ; j++) {
				// Empties each element that category.get returns, two levels down, without
				// removing anything from the category itself.
				category.get(j).removeAll();
			}
		}
	}
}
