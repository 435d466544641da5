#!/usr/bin/env bash
# Starts the program against the stand-in update server and the stand-in launcher (see README).
# LAUNCHER_HOME: the user home the program runs in (a new temporary folder when unset).
# UPDATE_SERVER_PORT: the stand-in server's port on loopback (8765 when unset).
set -euo pipefail
cd "$(dirname "$0")/.."
for jdk in /usr/lib/jvm/temurin-25-jdk-*; do
  [ -d "$jdk" ] && export JAVA_HOME="$jdk"
done
: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}"
[ -f target/launcher-bootstrap.jar ] || mvn -B -q package -DskipTests
home="${LAUNCHER_HOME:-$(mktemp -d)}"
port="${UPDATE_SERVER_PORT:-8765}"
work=$(mktemp -d)
cp -r stubs/update-server/data "$work/data"
"$JAVA_HOME/bin/javac" -d "$work/classes" stubs/launcher/StubLauncher.java
"$JAVA_HOME/bin/jar" --create --file "$work/data/files/stub-launcher.jar" -C "$work/classes" .

"$JAVA_HOME/bin/java" stubs/update-server/UpdateServer.java "$port" "$work/data" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
  kill -0 $server || exit 1
  sleep 0.2
done

root="$home/.minecraft.ru.launcher"
mkdir -p "$root"
ln -sfn "$JAVA_HOME" "$root/jvm"
echo "Server data: $work/data"
echo "Root directory: $root"
"$JAVA_HOME/bin/java" -Duser.home="$home" -Dlauncher.updateServer="http://127.0.0.1:$port/" -jar target/launcher-bootstrap.jar
