#!/usr/bin/env bash
# Runs CMD... while the backend stand-in (stubs/server) listens on https://127.0.0.1:18443,
# then stops it and exits with CMD's exit code. Usage, from anywhere: bash stubs/with-server.sh CMD...
# The self-signed localhost certificate is made here with keytool into stubs/server/target/localhost.jks
# (password changeit): the server's keystore and the app JVM's trust store.
cd "$(dirname "$0")/.." || exit 1
S=stubs/server
KS=$S/target/localhost.jks
mkdir -p $S/target
mvn -q -B -f $S/pom.xml package > $S/target/build.log 2>&1 || { cat $S/target/build.log >&2; exit 1; }
if [ ! -f $KS ]; then
    keytool -genkeypair -keystore $KS -storepass changeit -keypass changeit -alias localhost \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext san=dns:localhost,ip:127.0.0.1 >/dev/null 2>&1 || { echo "keytool failed" >&2; exit 1; }
fi
java -cp "$S/target/classes:$S/target/lib/*" stub.server.StandInServer $KS 18443 $S/target/data \
    > $S/target/server.log 2>&1 &
PID=$!
trap 'kill $PID 2>/dev/null' EXIT
for i in $(seq 1 150); do
    (exec 3<>/dev/tcp/127.0.0.1/18443) 2>/dev/null && break
    if ! kill -0 $PID 2>/dev/null || [ $i = 150 ]; then
        echo "stand-in server did not start:" >&2
        cat $S/target/server.log >&2
        exit 1
    fi
    sleep 0.2
done
"$@"
RC=$?
kill $PID 2>/dev/null
wait $PID 2>/dev/null
trap - EXIT
exit $RC
