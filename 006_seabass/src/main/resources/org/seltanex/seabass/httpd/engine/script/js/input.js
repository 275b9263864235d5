// input.js : input用.
