#!/usr/bin/env bash
# Prepares a checkout for the build and the tests: Debian's packages (aapt, framework-res, ngircd),
# the AndroidX libraries and the compiled resources (tools/bootstrap.py), and a local IRC server,
# ngircd, on 127.0.0.1 (plain port 16667, TLS port 16697 with a self-signed certificate for
# localhost that the tests' JVM trusts through .build/irc/truststore.p12).
set -euo pipefail
cd "$(dirname "$0")/.."

packages="aapt android-framework-res ngircd openssl"
if ! dpkg -s $packages >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y $packages || { apt-get update && apt-get install -y $packages; }
fi

python3 tools/bootstrap.py

irc="$PWD/.build/irc"
mkdir -p "$irc/conf.d"
if [ ! -f "$irc/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -keyout "$irc/server.key" -out "$irc/server.crt" -days 365 \
        -subj "/CN=localhost" -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" 2>/dev/null
    keytool -importcert -noprompt -alias irc -file "$irc/server.crt" -keystore "$irc/truststore.p12" \
        -storetype PKCS12 -storepass changeit >/dev/null
fi
cat > "$irc/ngircd.conf" <<CONF
[Global]
Name = irc.wirc.test
Info = wIRC test server
Listen = 127.0.0.1
Ports = 16667
MotdPhrase = "wIRC test server"
[Limits]
MaxConnectionsIP = 0
MaxJoins = 0
MaxNickLength = 30
MaxPenaltyTime = 0
PingTimeout = 5
PongTimeout = 5
[Options]
DNS = no
Ident = no
PAM = no
IncludeDir = $irc/conf.d
[SSL]
CertFile = $irc/server.crt
KeyFile = $irc/server.key
Ports = 16697
[Operator]
Name = wircop
Password = wircop
CONF

# A server left from an earlier run is replaced, so that it uses this checkout's certificate.
pkill -f "ngircd -n -f .*/.build/irc/ngircd.conf" 2>/dev/null || true
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/16667) 2>/dev/null || break
    sleep 0.2
done
setsid ngircd -n -f "$irc/ngircd.conf" > "$irc/ngircd.log" 2>&1 < /dev/null &
for _ in $(seq 50); do
    grep -q 'ready' "$irc/ngircd.log" && break
    sleep 0.2
done
grep -q 'ready' "$irc/ngircd.log" || { cat "$irc/ngircd.log"; exit 1; }
