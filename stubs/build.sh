#!/bin/sh
# Stand-in builds: the CLSFPCaptureDLL library (gcc) and the sync server stand-in's keystore (keytool).
set -e
cd "$(dirname "$0")"
mkdir -p target
gcc -shared -fPIC -O2 -o target/libCLSFPCaptureDLL.so src/main/c/CLSFPCaptureDLL.c -lm
if [ ! -f target/siin.p12 ]; then
  keytool -genkeypair -alias siin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore target/siin.p12 \
    -storepass changeit -keypass changeit
fi
