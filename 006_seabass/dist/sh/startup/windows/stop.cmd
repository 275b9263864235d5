@echo off
rem Windows service stop command (copied to .wsrv): stops the server of the project folder above.
cd /d "%~dp0.."
call seabass.cmd stop
