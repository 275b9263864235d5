// validate_lite.js : 簡易バリデーション.
