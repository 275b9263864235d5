package org.seltanex.dao.dbms;

/**
 * メタカラム情報(小項目)
 */
class ColumnChild {
	
	/** 指定カラム名. **/
	public String name = null;
	
	/** 指定カラムのタイプ. **/
	public int type = -1;
}
