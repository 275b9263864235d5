@echo off
rem Windows service start command (copied to .wsrv): starts the server of the project folder above.
cd /d "%~dp0.."
call seabass.cmd
