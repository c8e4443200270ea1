#!/usr/bin/env bash
# Starts the camera stand-in on 127.0.1.254 (or $CAMERA_HOST) over a copy of samples/card (or over $CARD), then the
# app under Robolectric against it; each argument is a user's step (README), and the screen
# reached is printed and saved as target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
host=${CAMERA_HOST:-127.0.1.254}
card=${CARD:-$(mktemp -d)/card}
[ -d "$card" ] || cp -r samples/card "$card"
java stubs/camera/standin/CameraStandIn.java "$card" "$host" 80 &
camera=$!
trap 'kill $camera' EXIT
until (exec 3<>"/dev/tcp/$host/80") 2>/dev/null; do sleep 0.2; done
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dcamera.host="$host" -Dsteps="$*" -Dcard="$card"
echo "The camera's card: $card"
