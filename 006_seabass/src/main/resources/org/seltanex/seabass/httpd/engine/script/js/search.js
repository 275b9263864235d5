// search.js : search用.
