#!/bin/sh
# Stub server: builds it with javac into target/stubserver/classes and runs it in the foreground
# (mosquitto on 127.0.0.1:16884, HTTPS on 127.0.0.1:443, HTTP on 127.0.0.1:80). Ctrl-C stops both.
# Run from anywhere; paths are taken from the project root.
set -e
cd "$(dirname "$0")/../.."
mkdir -p target/stubserver/classes
javac -nowarn -encoding UTF-8 -d target/stubserver/classes stubs/server/java/stubserver/*.java
exec java -cp target/stubserver/classes -Dstubserver.dir=stubs/server -Dstubserver.target=target/stubserver \
  stubserver.StubServer "$@"
