#!/usr/bin/env bash
# The tests' private Samba: `samba.sh start` serves target/samba/share as //127.0.0.1/share to the
# user smbexplore (password smbexplore-pass), on 127.0.0.1:445 only, with no NetBIOS and no
# broadcast; `samba.sh stop` stops it by its pid files.
set -eu
dir=$(pwd)/target/samba
stop() {
  for pid in "$dir"/pid/*.pid; do
    [ -e "$pid" ] && kill "$(cat "$pid")" 2>/dev/null || true
  done
}
stop
[ "$1" = stop ] && exit 0
mkdir -p "$dir"/{share,private,lock,state,cache,pid,ncalrpc}
id smbexplore >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin smbexplore
cat > "$dir/smb.conf" <<CONF
[global]
interfaces = 127.0.0.1
bind interfaces only = yes
smb ports = 445
disable netbios = yes
multicast dns register = no
server role = standalone server
map to guest = never
passdb backend = tdbsam:$dir/passdb.tdb
private dir = $dir/private
lock directory = $dir/lock
state directory = $dir/state
cache directory = $dir/cache
pid directory = $dir/pid
ncalrpc dir = $dir/ncalrpc
log file = $dir/smbd.log
load printers = no
printing = bsd
printcap name = /dev/null
disable spoolss = yes
[share]
path = $dir/share
read only = no
valid users = smbexplore
force user = $(id -un)
CONF
printf 'smbexplore-pass\nsmbexplore-pass\n' | smbpasswd -c "$dir/smb.conf" -s -a smbexplore >/dev/null
smbd -s "$dir/smb.conf" -D
for i in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0
  sleep 0.2
done
echo "smbd did not start, see $dir/smbd.log" >&2
exit 1
