@echo off
rem Runs script files (or, with none, the console) with this projects configuration (ConsoleScript).
if "%SEABASS_HOME%"=="" set SEABASS_HOME=@seabass.home@
java %JAVA_OPTS% -cp "%SEABASS_HOME%\lib\*;jar\*" org.seltanex.seabass.ConsoleScript %*
