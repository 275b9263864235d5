package org.seltanex.seabass;

/**
 * サービス定義.
 * 
 * seabassのグローバル的な設定.
 * 
 */
public class ServiceDef {
	
	/** コンストラクタ. **/
	private ServiceDef() {
	}

	/** 設定マネージャ： HTTPD設定. **/
	public static final String MANAGER_BY_HTTPD = "HTTPD";
	
	/** 設定マネージャ： DBMSプール. **/
	public static final String MANAGER_BY_DBMS_POOL = "DBMS_POOL";

	/** 設定マネージャ： セッション. **/
	public static final String MANAGER_BY_SESSION = "SESSION_MANAGER";
	
	/** 設定マネージャ： Webアプリケーションファクトリ. **/
	public static final String MANAGER_BY_WEB_APP_FACTORY = "WEBAPP_FACTORY";

	/** 設定マネージャ： コンフィグ設定. **/
	public static final String MANAGER_BY_CONFIG = "CONFIG_MANAGER";
	
	/** 設定マネージャ： SeaBass32. **/
	public static final String MANAGER_BY_SEABASS32 = "MANAGER_BY_SEABASS32";

	/** 設定マネージャ： マイムタイプ. **/
	public static final String MANAGER_BY_MIME_TYPE = "MIME_TYPE";

	/** 設定マネージャ： メール設定. **/
	public static final String MANAGER_BY_MAIL_CONFIG = "MAIL_CONFIG";

	/** 設定マネージャ： 認証. **/
	public static final String MANAGER_BY_AUTH = "AUTH_MANAGER";

	/** 設定マネージャ： ユーザー情報関連. **/
	public static final String MANAGER_BY_USERS = "USERS_MANAGER";

	/** 設定マネージャ： エラーページ関連. **/
	public static final String MANAGER_BY_ERROR_PAGE = "ERROR_PAGE_MANAGER";
	
	/** 設定マネージャ： パブリックページ関連. **/
	public static final String MANAGER_BY_PUBLIC_PAGE = "PUBLIC_PAGE_MANAGER";

	/** 設定マネージャ： アプリケーションページ関連. **/
	public static final String MANAGER_BY_APPLICATON_PAGE = "APPLICATION_PAGE_MANAGER";

	/** 設定マネージャ： COMET関連. **/
	public static final String MANAGER_BY_COMET = "COMET_MANAGER";

	/** 設定マネージャ： パッケージング関連. **/
	public static final String MANAGER_BY_PACKAGES = "PACKAGES_MANAGER";

	/** データアクセスオブジェクトファクトリ. **/
	public static final String DAO_FACTORY = "DAO_FACTORY";
	
	/** スクリプトキャッシュ管理. **/
	public static final String SCRIPT_CACHE_MANAGER = "SCRIPT_CACHE_MANAGER";

	/** スクリプト用クーロンタブ. **/
	public static final String CRON_TAB_MANAGER = "CRON_TAB_MANAGR";
	
	/** マスターDBキャッシュ. **/
	public static final String MASTER_DB_CACHE_MANAGER = "MASTER_DB_CACHE_MANAGER";
	
	/** 共有メモリキャッシュ. **/
	public static final String SHARED_MEMORY_MANAGER = "SHARED_MEMORY_MANAGER";

	/** スクリプト用システムクラスロック. **/
	public static final String SCRIPT_SYSTEM_LOCK = "SYSTEM_LOCK_MANAGER";

	/** スクリプト用ロックマネージャ. **/
	public static final String SCRIPT_LOCK_MANAGER = "LOCK_MANAGER";
	
	/** スクリプト用IOフィルターマネージャ. **/
	public static final String IO_FILTER_MANAGER = "IO_FILTER_MANAGER";

	/** バリデーションキャッシュマネージャ. **/
	public static final String VALIDATE_CACHE_MANAGER = "VALIDATE_CACHE_MANAGER";
	
}
