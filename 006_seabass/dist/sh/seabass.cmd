@echo off
rem Starts the seabass server (Startup) in this project folder; "seabass stop" stops it.
if "%SEABASS_HOME%"=="" set SEABASS_HOME=@seabass.home@
if "%1"=="stop" (
  java %JAVA_OPTS% -cp "%SEABASS_HOME%\lib\*;jar\*" org.seltanex.seabass.Shutdown
) else (
  java %JAVA_OPTS% -cp "%SEABASS_HOME%\lib\*;jar\*" org.seltanex.seabass.Startup %*
)
