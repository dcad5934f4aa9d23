#!/bin/bash
# Builds the native stand-ins in stubs/native/ for this machine (see the top of each .c file):
#   libcheckcpu.so        <- stubs/native/checkcpu.c  (tv.ip.myheart.core.CheckCpu natives)
#   libirmfiletransferjni.so <- stubs/native/irmfiletransfer.c (tv.ip.irm.filetransfer.FileTransfer natives)
#   libmyheart-<abi>.so   <- every other stubs/native/*.c (tv.ip.myheart.core.MyEngine natives)
# under the file name MyHeartJni loads for the CPU family CheckCpu reports here:
#   aarch64 -> libmyheart-v8a.so, x86_64/i686 -> libmyheart-x86.so, armv7 -> libmyheart-v7a(-neon).so
# Usage: build/native.sh OUTDIR     (then run java with -Djava.library.path=OUTDIR)
set -euo pipefail
out=${1:?usage: native.sh OUTDIR}
root=$(cd "$(dirname "$0")/.." && pwd)
src=$root/stubs/native
if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
case "$(uname -m)" in
  aarch64|arm64) names="myheart-v8a" ;;
  x86_64|amd64|i386|i486|i586|i686) names="myheart-x86" ;;
  armv7*|armv8l) names="myheart-v7a-neon myheart-v7a" ;;
  *) echo "native.sh: no myheart library name for $(uname -m)" >&2; exit 1 ;;
esac
mkdir -p "$out"
cc=${CC:-gcc}
flags=(-shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux")
"$cc" "${flags[@]}" -o "$out/libcheckcpu.so" "$src/checkcpu.c"
engine=()
for f in "$src"/*.c; do case "$(basename "$f")" in checkcpu.c|irmfiletransfer.c) ;; *) engine+=("$f") ;; esac; done
"$cc" "${flags[@]}" -o "$out/libirmfiletransferjni.so" "$src/irmfiletransfer.c" -lpthread
for n in $names; do
  "$cc" "${flags[@]}" -o "$out/lib$n.so" "${engine[@]}"
done
echo "native.sh: built $(cd "$out" && ls libcheckcpu.so libirmfiletransferjni.so $(for n in $names; do echo lib$n.so; done) | tr '\n' ' ')in $out"
