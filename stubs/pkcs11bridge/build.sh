#!/usr/bin/env bash
# Builds the JNI bridge stand-in libactalisjpkcs11.so (see pkcs11bridge.c) into target/native.
# Needs gcc, a JDK (jni.h) and the PKCS#11 header of libp11-kit-dev.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="${1:-$here/../../target/native}"
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter \
    -I"$jdk/include" -I"$jdk/include/linux" -I/usr/include/p11-kit-1 \
    -o "$out/libactalisjpkcs11.so" "$here/pkcs11bridge.c" -ldl
