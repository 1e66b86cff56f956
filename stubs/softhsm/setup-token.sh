#!/usr/bin/env bash
# Stand-in for a smart card: a SoftHSM2 token (Debian softhsm2) in <dir>, initialised with a user
# PIN, an RSA key pair and its self-signed certificate (same CKA_ID and label), loaded with
# OpenSC's pkcs11-tool. Prints the SOFTHSM2_CONF to export for the processes that use the token.
# usage: setup-token.sh <dir> [pin] [so-pin] [label]
set -euo pipefail
dir="$(mkdir -p "$1" && cd "$1" && pwd)"
pin="${2:-12345678}"
sopin="${3:-87654321}"
label="${4:-Firma}"
module="${PKCS11_MODULE:-/usr/lib/softhsm/libsofthsm2.so}"
rm -rf "$dir/tokens" && mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label "Security test" --pin "$pin" --so-pin "$sopin" >/dev/null
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/CN=Security test signer/O=Test" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in "$dir/key.pem" -outform DER -out "$dir/key.der"
openssl x509 -in "$dir/cert.pem" -outform DER -out "$dir/cert.der"
openssl rsa -in "$dir/key.pem" -pubout -outform DER -out "$dir/pub.der" 2>/dev/null
p11() { pkcs11-tool --module "$module" --token-label "Security test" --login --pin "$pin" "$@" >/dev/null 2>&1; }
p11 --write-object "$dir/key.der" --type privkey --id 01 --label "$label" --usage-sign --usage-decrypt
p11 --write-object "$dir/pub.der" --type pubkey --id 01 --label "$label"
p11 --write-object "$dir/cert.der" --type cert --id 01 --label "$label"
rm -f "$dir/key.pem" "$dir/key.der"
echo "SOFTHSM2_CONF=$SOFTHSM2_CONF"
