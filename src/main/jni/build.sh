#!/bin/sh
# Builds the project's native libraries: sh build.sh <java.home> <outdir>
set -e
src=$(dirname "$0")
jh=$1
out=$2
mkdir -p "$out"
# -ffp-contract=off: no fused multiply-add (the Arm64 default), so rgb2YUV420 rounds like Java.
lib() {
	gcc -shared -fPIC -O2 -ffp-contract=off -I"$jh/include" -I"$jh/include/linux" -o "$out/$1" "$src/$2"
}
lib libYUV.so yuv.c
lib libtest.so arraytool.c
