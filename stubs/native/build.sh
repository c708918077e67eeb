#!/usr/bin/env bash
# Builds the native replacements in this folder into <out>: libUFOSDK.so (over FFmpeg's libraries),
# libup_handSDK.so and libupuavtrack.so. Usage: build.sh <out> <java.home>
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
jni="-I$2/include -I$2/include/linux"
mkdir -p "$out"
build() { # library, source, extra flags
  local lib="$out/lib$1.so" src="$here/$2"
  if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ]; then
    gcc -shared -fPIC -O2 -Wall $jni "$src" -o "$lib" "${@:3}"
  fi
}
build UFOSDK ufosdk.c $(pkg-config --cflags --libs libavcodec libavformat libswscale libavutil) -lpthread
build up_handSDK up_hand.c
build upuavtrack upuavtrack.c
