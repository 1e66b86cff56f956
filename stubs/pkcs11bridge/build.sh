#!/usr/bin/env bash
# Builds the JNI stand-ins libactalisjpkcs11.so (pkcs11bridge.c) and libpcscutiljni2.so
# (../pcscutil/pcscutiljni2.c) into target/native.
# Needs gcc, a JDK (jni.h) and the PKCS#11 header of libp11-kit-dev.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="${1:-$here/../../target/native}"
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter \
    -I"$jdk/include" -I"$jdk/include/linux" -I/usr/include/p11-kit-1 \
    -o "$out/libactalisjpkcs11.so" "$here/pkcs11bridge.c" -ldl
gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter \
    -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libpcscutiljni2.so" "$here/../pcscutil/pcscutiljni2.c" -ldl
