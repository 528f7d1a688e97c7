#!/usr/bin/env bash
# The app's commands: `bash run.sh test` builds it and runs its tests, `bash run.sh start` starts it.
# Either installs first what the build needs and the machine lacks (run as root), and brings up the
# 500px API stand-in (stubs/500px) on this machine for as long as it runs; `test` also brings up
# the Parse backend of My apps (backend/start.sh).
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v aapt >/dev/null || ! command -v mvn >/dev/null || ! command -v node >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update
    apt-get install -y aapt android-framework-res maven openjdk-17-jdk-headless nodejs
fi

PX_PORT=${PX_PORT:-8500}
node stubs/500px/server.js "$PX_PORT" &
pids=$!
trap 'kill $pids 2>/dev/null' EXIT
for _ in $(seq 50); do
    (exec 3<>"/dev/tcp/127.0.0.1/$PX_PORT") 2>/dev/null && break
    sleep 0.1
done
endpoint="-Dfiveadvancedconfig.api.endpoint=http://127.0.0.1:$PX_PORT"

case "${1:-test}" in
    test)
        backend_log=$(mktemp)
        bash backend/start.sh > "$backend_log" 2>&1 &
        pids="$pids $!"
        for _ in $(seq 600); do
            grep -q '^Seeded' "$backend_log" && break
            kill -0 $! 2>/dev/null || { cat "$backend_log"; exit 1; }
            sleep 0.5
        done
        grep -q '^Seeded' "$backend_log" || { cat "$backend_log"; exit 1; }
        mvn -B test "$endpoint" ;;
    start) mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false "$endpoint" ;;
    *) echo "usage: bash run.sh test|start" >&2; exit 2 ;;
esac
