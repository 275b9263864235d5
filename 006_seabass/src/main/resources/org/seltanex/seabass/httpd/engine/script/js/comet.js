// comet.js : comet.
