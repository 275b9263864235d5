// view.js : view用.
