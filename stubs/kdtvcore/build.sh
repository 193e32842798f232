#!/bin/sh
# Builds the plain stand-in for the native media core: libKDTVCore.so from kdtvcore.c, and an empty shared
# library for each runtime library that KDTVNativeLoader loads before it.
# Usage: build.sh OUT_DIR JAVA_HOME
set -eu
out=${1:?usage: build.sh OUT_DIR JAVA_HOME}
java_home=${2:?usage: build.sh OUT_DIR JAVA_HOME}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/libKDTVCore.so" "$here/kdtvcore.c" -lpthread
for name in c++_shared swiftCore swiftAndroid BlocksRuntime dispatch swift_Concurrency swiftSwiftOnoneSupport \
    swift_Volatile swift_Builtin_float swift_math swift_RegexParser swift_StringProcessing swiftRegexBuilder \
    swiftObservation swiftSynchronization swiftDispatch _FoundationICU FoundationEssentials \
    FoundationInternationalization FoundationNetworking Foundation; do
    gcc -shared -fPIC -o "$out/lib$name.so" -x c /dev/null
done
