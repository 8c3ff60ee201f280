#!/usr/bin/env bash
# Builds the app, starts the device stand-in from stubs/ (not with "nodevice") and starts the app
# under Robolectric with the launcher, which reads what the user does from standard input.
# With "nowifi" the phone's Wi-Fi is off when the app starts.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile < /dev/null
case " $* " in *" nowifi "*) wifi=off ;; *) wifi=on ;; esac
if [[ " $* " != *" nodevice "* ]]; then
    java stubs/DeviceStub.java &
    trap "kill $! 2> /dev/null" EXIT
fi
export BEHA_DISCOVERY_ADDRESS=127.0.0.1
java -Dwifi=$wifi -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.bradevia.s200client.Launcher
