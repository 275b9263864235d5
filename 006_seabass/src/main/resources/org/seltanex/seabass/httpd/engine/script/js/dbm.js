// dbm.js : BerkeleyDB.

// 指定名のBdbを取得.
function getBdb(name) {
	return Packages.org.seltanex.seabass.dbm.BdbFactory.get(String(name));
}
