#!/usr/bin/env bash
# Installs Debian's aapt and the Android framework resources that the build hands to aapt, when missing.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends aapt android-framework-res unzip
fi
