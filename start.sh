#!/bin/sh
# Starts the app under Robolectric with the garment stand-ins; options and typed commands: README.
cd "$(dirname "$0")" && exec mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java \
  -Dexec.mainClass=com.example.hc01.stubs.Start -Dexec.classpathScope=test \
  -Drobolectric.usePreinstrumentedJars=false -Dexec.args="$*"
