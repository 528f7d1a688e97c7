#!/usr/bin/env bash
# The app's commands: `bash run.sh test` builds it and runs its tests, `bash run.sh start` starts it.
# Either installs first what the build needs and the machine lacks (run as root).
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v aapt >/dev/null || ! command -v mvn >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update
    apt-get install -y aapt android-framework-res maven openjdk-17-jdk-headless
fi

case "${1:-test}" in
    test) mvn -B test ;;
    start) mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false ;;
    *) echo "usage: bash run.sh test|start" >&2; exit 2 ;;
esac
