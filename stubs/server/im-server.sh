#!/usr/bin/env bash
# Stand-in for the company IM server of the body-worn camera app: Debian's prosody (a real XMPP
# server), set up in a folder of its own with the accounts the backend stand-in (Backend.java)
# hands out, so the app's IM login (user = uid, password = the account's password) and its
# notices work against it.
#
#   stubs/server/im-server.sh start [port] [--domain name]... [--accounts file] [--dir dir]
#   stubs/server/im-server.sh stop [--dir dir]
#
# port: the c2s port, the one given to the backend as --im-port (default 5222).
# --domain: the XMPP domain, which must be the host name the app reaches the backend by (the
#   backend hands that name out as "imurl" and the app opens its stream to it); repeat it for
#   several names (default localhost).
# --accounts: the backend's accounts file (default /tmp/videolive-backend/accounts.txt, which the
#   backend writes on its first start); each line's uid is registered with its password.
# --dir: where the configuration, data, log and pid go (default /tmp/videolive-im).
#
# Besides the accounts, a sender account "console" is registered with a random password kept in
# <dir>/console.pwd; stubs/server/im-invite.py sends the live invites from it.
# The server: plain c2s (no TLS) with SASL PLAIN, stream management (mod_smacks), no s2s, no
# offline storage, and a small module that drops the app's keep-alive <p/> (see below).
set -euo pipefail

cmd=${1:-}
[ -n "$cmd" ] && shift || true
port=5222
domains=()
accounts=/tmp/videolive-backend/accounts.txt
dir=/tmp/videolive-im
while [ $# -gt 0 ]; do
	case "$1" in
		--domain) domains+=("$2"); shift 2 ;;
		--accounts) accounts=$2; shift 2 ;;
		--dir) dir=$2; shift 2 ;;
		[0-9]*) port=$1; shift ;;
		*) echo "unknown option $1" >&2; exit 2 ;;
	esac
done
[ ${#domains[@]} -gt 0 ] || domains=(localhost)
cfg=$dir/prosody.cfg.lua

case "$cmd" in
start)
	if ! command -v prosodyctl >/dev/null; then
		apt-get update
		DEBIAN_FRONTEND=noninteractive apt-get install -y prosody
	fi
	if [ ! -f "$accounts" ]; then
		echo "no accounts file $accounts: start the backend once first, or give --accounts" >&2
		exit 1
	fi
	if [ -f "$dir/prosody.pid" ] && kill -0 "$(cat "$dir/prosody.pid")" 2>/dev/null; then
		prosodyctl --config "$cfg" stop >/dev/null || true
	fi
	mkdir -p "$dir/data" "$dir/certs" "$dir/plugins"
	{
		echo "admins = { }"
		echo "plugin_paths = { \"$dir/plugins\" }"
		echo "data_path = \"$dir/data\""
		echo "certificates = \"$dir/certs\""
		echo "pidfile = \"$dir/prosody.pid\""
		echo "modules_enabled = { \"roster\"; \"saslauth\"; \"disco\"; \"ping\"; \"smacks\"; \"posix\"; \"keepalive_p\" }"
		echo "modules_disabled = { \"s2s\"; \"tls\"; \"offline\" }"
		echo "c2s_ports = { $port }"
		echo "c2s_interfaces = { \"*\" }"
		echo "s2s_ports = { }"
		echo "c2s_require_encryption = false"
		echo "allow_unencrypted_plain_auth = true"
		echo "authentication = \"internal_hashed\""
		echo "log = { info = \"$dir/prosody.log\" }"
		for d in "${domains[@]}"; do
			echo "VirtualHost \"$d\""
		done
	} > "$cfg"
	# The app's keep-alive is a bare <p/> written when its stream has been idle. Prosody would
	# count it as a stanza (stream management) and then close the stream for an unknown stanza;
	# this module drops it first.
	cat > "$dir/plugins/mod_keepalive_p.lua" <<'LUA'
local filters = require "util.filters";

local function drop_keepalive(stanza)
	if stanza.name == "p" and not stanza.attr.xmlns then
		return nil;
	end
	return stanza;
end

local function add_filter(session)
	filters.add_filter(session, "stanzas/in", drop_keepalive, 1000);
end

filters.add_filter_hook(add_filter);

function module.unload()
	filters.remove_filter_hook(add_filter);
end
LUA
	[ -f "$dir/console.pwd" ] || (umask 077; head -c 12 /dev/urandom | od -An -tx1 | tr -d ' \n' > "$dir/console.pwd")
	# Run as root, prosodyctl switches to the prosody user, which must own the folder.
	if [ "$(id -u)" = 0 ]; then
		chown -R prosody:prosody "$dir"
	fi
	for d in "${domains[@]}"; do
		prosodyctl --config "$cfg" register console "$d" "$(cat "$dir/console.pwd")"
		grep -v '^\s*#' "$accounts" | grep -v '^\s*$' | while IFS='|' read -r account password uid rest; do
			uid=$(echo "$uid" | tr -d '[:space:]')
			password=$(echo "$password" | sed 's/^[[:space:]]*//;s/[[:space:]]*$//')
			if [ -n "$uid" ]; then
				prosodyctl --config "$cfg" register "$uid" "$d" "$password"
			fi
		done
	done
	prosodyctl --config "$cfg" start 2>/dev/null
	for i in $(seq 1 50); do
		if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
			echo "IM server on port $port, domains ${domains[*]}, folder $dir"
			exit 0
		fi
		sleep 0.2
	done
	echo "IM server did not start; see $dir/prosody.log" >&2
	exit 1
	;;
stop)
	if [ -f "$cfg" ]; then
		prosodyctl --config "$cfg" stop 2>/dev/null || true
	fi
	;;
*)
	sed -n '2,24p' "$0" | sed 's/^# \{0,1\}//'
	exit 2
	;;
esac
