#!/bin/sh
# Makes the stand-ins' TLS certificate (once): a self-signed key pair for the host names the app
# names, in a PKCS12 file that the stand-ins serve with and the app's JVM trusts (password changeit).
out=${1:-target/stubs.p12}
[ -f "$out" ] && exit 0
mkdir -p "$(dirname "$out")"
keytool -genkeypair -keystore "$out" -storetype PKCS12 -storepass changeit -alias stubs \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stubs" \
  -ext "SAN=dns:*.e-kreta.hu,dns:*.ingest.sentry.io,dns:eu.aptabase.com,dns:updates.example,dns:discord.com,dns:localhost,ip:127.0.0.1" >/dev/null 2>&1
