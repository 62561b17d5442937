#!/usr/bin/env bash
# Starts LocateA in MicroEmulator's Swing window, with the stand-ins it needs: the tracking
# server (127.0.0.1:80 and :443), BlueCove's emulated Bluetooth stack with a GPS device, and the
# JSR 179 location stand-in. Other files: LOCATEA_USERS, LOCATEA_NMEA, LOCATEA_FIXES.
# Everything it started ends when the emulator window closes.
set -euo pipefail
cd "$(dirname "$0")/.."
USERS=${LOCATEA_USERS:-stubs/users.txt}
NMEA=${LOCATEA_NMEA:-stubs/route.nmea}
FIXES=${LOCATEA_FIXES:-stubs/fixes.txt}

mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
jar_of() { tr ':' '\n' < target/classpath.txt | grep "/$1-[0-9.]*\.jar$"; }
PHONE=$(jar_of microemulator):$(jar_of bluecove):$(jar_of bluecove-emu)
STUBS=target/locatea-stubs.jar
BLUETOOTH="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost"

if [ ! -f target/tracker.jks ]; then
    keytool -genkeypair -keystore target/tracker.jks -storetype JKS -storepass locatea -keypass locatea \
        -alias tracker -keyalg RSA -keysize 2048 -validity 3650 -dname CN=tracker.example \
        -ext SAN=dns:tracker.example,dns:www.tracker.example
fi

PIDS=()
stop_all() { # the last started first
    for ((i = ${#PIDS[@]} - 1; i >= 0; i--)); do kill "${PIDS[i]}" 2>/dev/null || true; wait "${PIDS[i]}" 2>/dev/null || true; done
}
trap stop_all EXIT
wait_for() { # command, what
    for _ in $(seq 100); do eval "$1" 2>/dev/null && return; sleep 0.2; done
    echo "$2 did not start" >&2; exit 1
}

java -cp $STUBS stub.TrackerServer "$USERS" target/tracker.jks locatea &
PIDS+=($!)
wait_for "(exec 3<>/dev/tcp/127.0.0.1/80) && (exec 3<>/dev/tcp/127.0.0.1/443)" "The tracking server"

java -cp $PHONE com.intel.bluetooth.emu.EmuServer > target/emuserver.log 2>&1 &
PIDS+=($!)
wait_for "(exec 3<>/dev/tcp/127.0.0.1/8090)" "The Bluetooth emulator server"

java $BLUETOOTH -cp $STUBS:$PHONE stub.GpsDevice "$NMEA" > >(tee target/gps.log) 2>&1 &
PIDS+=($!)
wait_for "grep -q 'offers service' target/gps.log" "The GPS device"

echo "Starting LocateA; its log goes to target/emulator.log"
java $BLUETOOTH -Djdk.net.hosts.file=stubs/hosts \
    -Djavax.net.ssl.trustStore=target/tracker.jks -Djavax.net.ssl.trustStorePassword=locatea \
    -Dmicroedition.location.version=1.0 -Dlocation.fixes="$FIXES" \
    -cp $PHONE:$STUBS:target/locatea.jar org.microemu.app.Main com.dalvivik.locatea.LocateA > target/emulator.log 2>&1
