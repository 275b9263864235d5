// template.js : テンプレート.
