#!/bin/bash
# Makes what the stub API server (stubs/server) and its clients need, in target/stub-tls (or $STUB_TLS_DIR):
# keystore.p12 (a self-signed certificate for every host name the code calls, password changeit),
# truststore.p12 (that certificate, for -Djavax.net.ssl.trustStore) and hosts (for -Djdk.net.hosts.file).
# Existing key and trust stores are kept.
set -e
cd "$(dirname "$0")/../.."
dir=${STUB_TLS_DIR:-target/stub-tls}
ip=${STUB_IP:-127.0.0.1}
hosts="api.news.example news.example www.news.example api.newsportal.example shop-api.example publisher.panel.example
  api.portal-two.example daily.example staging.example tech-magazine.example books.example club.example podcast.example
  talk.portal.example www.bookstore.example donate.example www.portal-one.example www.newsoutlet.example
  audience.example dotmetrics.example adocean.example"
mkdir -p "$dir"
if [ ! -f "$dir/keystore.p12" ]; then
  san=$(printf 'dns:%s,' $hosts)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=news.example, O=Stub server" \
    -ext "SAN=${san}dns:*.example" -keystore "$dir/keystore.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit
  rm -f "$dir/truststore.p12"
fi
if [ ! -f "$dir/truststore.p12" ]; then
  keytool -exportcert -alias stub -keystore "$dir/keystore.p12" -storepass changeit -rfc -file "$dir/stub.pem"
  keytool -importcert -noprompt -alias stub -file "$dir/stub.pem" -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
fi
# This machine's own name too: with jdk.net.hosts.file set, the JVM resolves names from this file alone.
{ echo "127.0.0.1 localhost $(hostname)"; for h in $hosts; do echo "$ip $h"; done; } > "$dir/hosts"
