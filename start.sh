#!/bin/bash
# Starts the program against the stand-ins: builds if needed, starts the backend stand-in and two
# simulated DTCOs (R2 and R3/R4), prepares the working directory and runs the program with JavaFX.
# Usage: ./start.sh [WORKDIR]   (default ./run; BACKEND_PORT overrides the backend's port 18080)
set -euo pipefail
RUN=$(mkdir -p "${1:-./run}" && cd "${1:-./run}" && pwd)
ROOT=$(cd "$(dirname "$0")" && pwd)
PORT=${BACKEND_PORT:-18080}
URL="http://127.0.0.1:$PORT/json-interface"
R2_SERIAL=10000001
R3_SERIAL=20000001
cd "$ROOT"

APP_JAR=adansonia/target/adansonia-1.0.0.0.jar
STUBS_JAR=stubs/target/stubs-1.0.0.0.jar
if [ ! -f "$APP_JAR" ] || [ ! -f "$STUBS_JAR" ] \
	|| [ -n "$(find . -path ./run -prune -o \( -path '*/src/*' -o -name pom.xml \) -newer "$APP_JAR" -print -quit)" ]; then
	echo "Building..."
	mvn -B -q install -DskipTests -Dcommit.hash="$(git rev-parse --short HEAD 2>/dev/null || echo dev)"
fi

PIDS=()
cleanup() {
	for pid in "${PIDS[@]}"; do
		kill "$pid" 2>/dev/null || true
	done
	wait 2>/dev/null || true
}
trap cleanup EXIT

# Backend stand-in; its data (demo packages, secret, results) lives in WORKDIR/backend
java -jar "$STUBS_JAR" "$PORT" --data "$RUN/backend" --dtco "$R2_SERIAL=r2" --dtco "$R3_SERIAL=r4" >"$RUN/backend.log" 2>&1 &
PIDS+=($!)
for _ in $(seq 120); do
	grep -q '^Backend stand-in' "$RUN/backend.log" && break
	kill -0 "${PIDS[0]}" 2>/dev/null || { cat "$RUN/backend.log"; echo "Backend failed to start"; exit 1; }
	sleep 0.5
done
sleep 1
grep -v SLF4J "$RUN/backend.log"

# Simulated DTCOs, linked as COM7 and COM8 in the working directory
python3 stubs/dtco_simulator.py --dir "$RUN" \
	--device "COM7:r2:serial=$R2_SERIAL:version=0x0412" \
	--device "COM8:r3:serial=$R3_SERIAL:version=0x1020" >"$RUN/simulator.log" 2>&1 &
PIDS+=($!)
sleep 1
cat "$RUN/simulator.log"
echo "Logs: $RUN/backend.log, $RUN/simulator.log"

# Working directory: translations, the FTDI driver file the program looks for, a configuration
# pointing at the backend stand-in (no user id on the first start, so the id dialog shows)
mkdir -p "$RUN/localization" "$RUN/data1"
cp -r adansonia/localization/. "$RUN/localization/"
touch "$RUN"/'C:\Windows\System32\ftd2xx.dll'
CONFIG="$RUN/data1/config.xml"
if grep -q '<workshopReportUrl>' "$CONFIG" 2>/dev/null; then
	sed -i "s#<workshopReportUrl>.*</workshopReportUrl>#<workshopReportUrl>$URL</workshopReportUrl>#" "$CONFIG"
else
	cat >"$CONFIG" <<EOF
<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<externalCongfiguration>
    <workshopReportUrl>$URL</workshopReportUrl>
</externalCongfiguration>
EOF
fi

# The program: JavaFX from the module path, everything else on the class path
FX=$(find "$ROOT/adansonia/target/javafx" -name 'javafx-*.jar' | paste -sd:)
CP=$(find "$ROOT/adansonia/target/lib" -name '*.jar' | paste -sd:)
[ -n "${DISPLAY:-}${WAYLAND_DISPLAY:-}" ] || echo "Warning: no DISPLAY set; JavaFX needs a display."
cd "$RUN"
java --module-path "$FX" --add-modules javafx.controls,javafx.fxml -cp "$ROOT/$APP_JAR:$CP" \
	de.obvovan.adansonia.dtcoupdater.Main || true
