// startup.js : startup/*Startup.ms 用.
