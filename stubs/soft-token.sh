#!/usr/bin/env bash
# Stands in for the USB PKI token and its PKCS#11 driver mpki: opencryptoki's software token,
# set up as slot 1 and the only slot, reached through mpki64.so (KeyGen) and mpki64.dll
# (ImportCert), which this script links in the working directory. Run it as root; it can run
# again at any time and prints the user PIN to type.
set -euo pipefail

SO_PIN=76543210
USER_PIN=12345678

if ! command -v pkcsslotd >/dev/null; then
    apt-get update -qq
    apt-get install -y -qq opencryptoki >/dev/null
fi

# opencryptoki reads its slots from this file alone; a running daemon keeps the slots it read.
conf=$(mktemp)
printf 'version opencryptoki-3.1\n\nslot 1\n{\nstdll = libpkcs11_sw.so\n}\n' > "$conf"
if ! cmp -s "$conf" /etc/opencryptoki/opencryptoki.conf; then
    cp "$conf" /etc/opencryptoki/opencryptoki.conf
    pkill -x pkcsslotd && sleep 1 || true
fi
rm -f "$conf"
pgrep -x pkcsslotd >/dev/null || pkcsslotd

# pkcsconf -I on a token that is already initialized leaves it unusable, so a token that is not
# wholly set up starts again from blank.
if ! pkcsconf -t -c 1 | grep -q USER_PIN_INITIALIZED; then
    rm -rf /var/lib/opencryptoki/swtok/* /dev/shm/var.lib.opencryptoki.swtok
    install -d -g pkcs11 -m 770 /var/lib/opencryptoki/swtok/TOK_OBJ
    echo mpki | pkcsconf -I -c 1 -S 87654321 >/dev/null
    pkcsconf -P -c 1 -S 87654321 -n "$SO_PIN" >/dev/null
    pkcsconf -u -c 1 -S "$SO_PIN" -n "$USER_PIN" >/dev/null
fi

lib=$(ls /usr/lib/*/pkcs11/libopencryptoki.so | head -n 1)
ln -sf "$lib" mpki64.so
ln -sf "$lib" mpki64.dll
echo "Stand-in token ready in slot 1; user PIN: $USER_PIN"
