#!/usr/bin/env bash
# Starts the stand-in for the submission service (stubs/servicestub) and then the program against
# it with the sample submission's link. Makes, when they are missing, the server's key store for
# localhost, a trust store holding its certificate, and a PKCS#12 signing key (password changeit).
# Usage: bash stubs/run.sh [SESSION]   (the sample's session is "vzor")
set -euo pipefail
cd "$(dirname "$0")/.."
W=target/stub
PASS=changeit
PORT=${PORT:-8443}
mkdir -p "$W"
if [ ! -f "$W/server.p12" ]; then
  keytool -genkeypair -keystore "$W/server.p12" -storetype PKCS12 -storepass $PASS -alias localhost \
    -keyalg RSA -keysize 2048 -dname CN=localhost -ext san=dns:localhost -validity 7300
  keytool -exportcert -keystore "$W/server.p12" -storepass $PASS -alias localhost -file "$W/server.cer"
  rm -f "$W/trust.p12"
  keytool -importcert -noprompt -keystore "$W/trust.p12" -storetype PKCS12 -storepass $PASS \
    -alias localhost -file "$W/server.cer"
fi
if [ ! -f "$W/signer.p12" ]; then
  keytool -genkeypair -keystore "$W/signer.p12" -storetype PKCS12 -storepass $PASS -alias signer \
    -keyalg RSA -keysize 2048 -dname "CN=Jan Novak, O=Example" -ext ku=digitalSignature,nonRepudiation -validity 7300
fi
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile="$W/cp.txt"
CP="target/classes:target/test-classes:$(cat "$W/cp.txt")"
java -cp "$CP" servicestub.ServiceStub "$PORT" stubs/podani "$W/server.p12" $PASS &
STUB=$!
trap 'kill $STUB' EXIT
sleep 2
echo "Signing key: $PWD/$W/signer.p12 (password $PASS)"
java -Djavax.net.ssl.trustStore="$W/trust.p12" -Djavax.net.ssl.trustStorePassword=$PASS ${JAVA_OPTS:-} -cp "$CP" \
  cz.i.rzp.signjrf.RZPsign "czrzpwww://localhost:$PORT/podani?sesid=${1:-vzor}&urad=OFFICE"
