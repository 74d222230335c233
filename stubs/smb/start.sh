#!/usr/bin/env bash
# Stand-in SMB server: starts Debian's smbd as a private instance on 127.0.0.1, sharing
# stubs/data/smb as "share" for user fensavan (password "fensavan-pass"). Prints the port;
# the pid is in $SMB_DIR/run/smbd.pid. Usage: start.sh [port]  (default: a free port)
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
dir="${SMB_DIR:-/tmp/fensavan-smb}"
user=fensavan
port="${1:-}"
for p in $(shuf -i 20000-60999 -n 50); do
  [ -n "$port" ] && break
  (exec 3<>"/dev/tcp/127.0.0.1/$p") 2>/dev/null || port=$p
done
id "$user" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$user"
[ -f "$dir/run/smbd.pid" ] && kill "$(cat "$dir/run/smbd.pid")" 2>/dev/null || true
rm -rf "$dir" && mkdir -p "$dir"/{run,lock,state,cache,private,ncalrpc}
sed -e "s|@PORT@|$port|" -e "s|@DIR@|$dir|g" -e "s|@USER@|$user|" \
    -e "s|@SHARE@|$(cd "$here/../data/smb" && pwd)|" "$here/smb.conf.in" > "$dir/smb.conf"
printf 'fensavan-pass\nfensavan-pass\n' | smbpasswd -c "$dir/smb.conf" -s -a "$user" >/dev/null
smbd -D -s "$dir/smb.conf"
for _ in $(seq 50); do
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && { echo "$port"; exit 0; }
  sleep 0.2
done
echo "smbd did not start; see $dir/log.smbd" >&2; exit 1
