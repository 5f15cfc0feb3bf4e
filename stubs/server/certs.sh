#!/bin/bash
# Makes the InControl stand-in's certificates and hosts file under target/standin/ (see README):
# server.p12 (self-signed, trusted by truststore.p12), untrusted.p12 (self-signed, trusted by
# nothing) and hosts (the fixed server names on loopback, for -Djdk.net.hosts.file). Password: standin.
set -e
cd "$(dirname "$0")/../.."
dir=target/standin
hosts="api.master.example api.dev.example id.master.example id.dev.example"
[ -f $dir/server.p12 ] && [ -f $dir/truststore.p12 ] && [ -f $dir/untrusted.p12 ] && [ -f $dir/hosts ] && exit 0
mkdir -p $dir
rm -f $dir/server.p12 $dir/truststore.p12 $dir/untrusted.p12 $dir/server.crt
san="dns:localhost,ip:127.0.0.1$(printf ',dns:%s' $hosts)"
for name in server untrusted; do
    keytool -genkeypair -keystore $dir/$name.p12 -storetype PKCS12 -storepass standin -alias standin \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=InControl stand-in $name" -ext "SAN=$san"
done
keytool -exportcert -rfc -keystore $dir/server.p12 -storepass standin -alias standin -file $dir/server.crt
keytool -importcert -noprompt -keystore $dir/truststore.p12 -storetype PKCS12 -storepass standin \
    -alias standin -file $dir/server.crt
echo "127.0.0.1 localhost $hosts" > $dir/hosts
