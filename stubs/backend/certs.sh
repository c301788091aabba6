#!/bin/bash
# Makes the TLS files of the backend stand-in (BackendServer) in the directory given as $1, once:
# a self-signed certificate whose SAN lists every host the app calls, server.p12 (its key, for the
# server), server.crt and truststore.p12 (the certificate, for clients; password "changeit") and
# hosts (each name -> 127.0.0.1, for -Djdk.net.hosts.file).
set -e
out=${1:-target/backend}
names="api2.branch.io cdn.branch.io files.example api.looks.example us.looks.example uploads.example localhost"
[ -f "$out/hosts" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/truststore.p12"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend-stand-in \
    -ext "SAN=$(printf 'dns:%s,' $names)ip:127.0.0.1" -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit
keytool -exportcert -rfc -alias backend -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt"
# Certificates left unencrypted, so the trust store also loads without its password
keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -importcert -noprompt -alias backend \
    -file "$out/server.crt" -storetype PKCS12 -keystore "$out/truststore.p12" -storepass changeit
for n in $names; do echo "127.0.0.1 $n"; done > "$out/hosts"
