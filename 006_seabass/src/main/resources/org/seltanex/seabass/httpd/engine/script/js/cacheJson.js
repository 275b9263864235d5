// cacheJSON.js : JSONキャッシュ.
