#!/bin/sh
# Stand-in for the Android tools of a TV (getprop, settings, pm, cmd, dumpsys, am, input, ps, reboot), part of the
# TV stand-in (stubs/tv). One script under each tool's name; it works on the TV's state folder $TV_STATE.
S=$TV_STATE
P=$S/pkg
tool=${0##*/}

known() { [ -n "$1" ] && [ -d "$P/$1" ]; }
on() { known "$1" && [ ! -f "$P/$1/disabled" ]; }
home_now() {
  h=$(cat "$S/home" 2>/dev/null)
  on "${h%%/*}" && { echo "$h"; return; }
  h=$(cat "$S/stock_home" 2>/dev/null)
  on "${h%%/*}" && echo "$h"
}
focus_now() { f=$(cat "$S/focus" 2>/dev/null); if on "${f%%/*}"; then echo "$f"; else home_now; fi; }
drop() { echo "$1" > "$S/.drop"; }

install_apk() { # file replace
  b=$(aapt dump badging "$1" 2>/dev/null)
  n=$(echo "$b" | sed -n "s/^package: name='\([^']*\)'.*/\1/p")
  if [ -z "$n" ]; then echo "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse $1]"; return 1; fi
  if known "$n" && [ -z "$2" ]; then echo "Failure [INSTALL_FAILED_ALREADY_EXISTS: Attempt to re-install $n without first uninstalling.]"; return 1; fi
  d=$P/$n; mkdir -p "$d" "$S/data/app/$n"
  cp "$1" "$S/data/app/$n/base.apk"
  [ -f "$d/system" ] || echo "/data/app/$n/base.apk" > "$d/apk"
  echo "$b" | sed -n "s/^package: .* versionCode='\([^']*\)'.*/\1/p" > "$d/code"
  echo "$b" | sed -n "s/^package: .* versionName='\([^']*\)'.*/\1/p" > "$d/version"
  echo "$b" | sed -n "s/^launchable-activity: name='\([^']*\)'.*/\1/p" | head -1 > "$d/activity"
  rm -f "$d/disabled"; touch "$d/stopped"
  echo Success
}

pm() {
  c=$1; shift
  [ "$1" = --user ] && shift 2
  case $c in
  list)
    [ "$1" = packages ] && shift
    f=; for a; do case $a in -d|-e|-s|-3) f="$f$a";; -*) ;; *) q=$a;; esac; done
    for d in "$P"/*/; do p=$(basename "$d")
      case $f in *-d*) [ -f "$d/disabled" ] || continue;; esac
      case $f in *-e*) [ -f "$d/disabled" ] && continue;; esac
      case $f in *-s*) [ -f "$d/system" ] || continue;; esac
      case $f in *-3*) [ -f "$d/system" ] && continue;; esac
      case $p in *"$q"*) echo "package:$p";; esac
    done ;;
  disable-user|disable)
    known "$1" || { echo "Exception occurred while executing '$c':"; echo "java.lang.IllegalArgumentException: Unknown package: $1"; return 1; }
    touch "$P/$1/disabled" "$P/$1/stopped"
    echo "Package $1 new state: disabled-user"
    n=$(( $(cat "$S/.disables" 2>/dev/null || echo 0) + 1 )); echo $n > "$S/.disables"
    [ "$n" = "$(cat "$S/drop_after_disables" 2>/dev/null)" ] && drop "$(cat "$S/drop_ms" 2>/dev/null || echo -1)"
    return 0 ;;
  enable)
    known "$1" || { echo "Exception occurred while executing '$c':"; echo "java.lang.IllegalArgumentException: Unknown package: $1"; return 1; }
    rm -f "$P/$1/disabled"; echo "Package $1 new state: enabled" ;;
  path)
    known "$1" || return 1
    echo "package:$(cat "$P/$1/apk" 2>/dev/null || echo "/system/app/$1/$1.apk")" ;;
  install)
    r=; sz=; f=
    while [ $# -gt 0 ]; do case $1 in -r) r=1;; -S) sz=$2; shift;; --user|-i) shift;; -*) ;; *) f=$1;; esac; shift; done
    if [ -z "$f" ]; then
      f=$S/.stdin.apk; head -c "${sz:-0}" > "$f"
      [ "$(wc -c < "$f")" -eq "${sz:-0}" ] || { rm -f "$f"; echo "Failure [INSTALL_FAILED_INVALID_APK: short read]"; return 1; }
      install_apk "$f" "$r"; x=$?; rm -f "$f"; return $x
    fi
    [ -f "$f" ] || { echo "Failure [INSTALL_FAILED_INVALID_URI: $f]"; return 1; }
    install_apk "$f" "$r" ;;
  uninstall)
    [ "$1" = -k ] && shift
    [ "$1" = --user ] && shift 2
    if known "$1" && [ ! -f "$P/$1/system" ]; then rm -rf "${P:?}/$1" "$S/data/app/$1"; echo Success
    else echo "Failure [DELETE_FAILED_INTERNAL_ERROR]"; return 1; fi ;;
  resolve-activity)
    case "$*" in *android.intent.category.HOME*) h=$(home_now);; *) h=;; esac
    if [ -n "$h" ]; then echo "priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true"; echo "$h"
    else echo "No activity found"; fi ;;
  set-home-activity)
    known "${1%%/*}" && case $1 in */*) true;; *) false;; esac || { echo "Error: Unknown component: $1"; return 1; }
    # Firmware that does not let a third-party home stay keeps its own home.
    if [ -f "$S/keeps_third_party_home" ] || [ -f "$P/${1%%/*}/system" ]; then echo "$1" > "$S/home"; fi
    echo "Success: Default home activity set to: ComponentInfo{$1}" ;;
  compile|clear) eval "l=\${$#}"; if known "$l"; then echo Success; else echo "Failure: package $l not found"; return 1; fi ;;
  *) echo "Unknown command: $c"; return 1 ;;
  esac
}

dumpsys_package() {
  known "$1" || return 0
  d=$P/$1; st=false; [ -f "$d/stopped" ] && st=true
  en=1; [ -f "$d/disabled" ] && en=3
  fl="HAS_CODE ALLOW_CLEAR_USER_DATA"; [ -f "$d/system" ] && fl="SYSTEM $fl"
  echo "Packages:"
  echo "  Package [$1] (5f1c2a0):"
  echo "    codePath=$(dirname "$(cat "$d/apk" 2>/dev/null || echo "/system/app/$1/x")")"
  echo "    versionCode=$(cat "$d/code" 2>/dev/null || echo 1) minSdk=21 targetSdk=30"
  echo "    versionName=$(cat "$d/version" 2>/dev/null || echo 1.0)"
  echo "    flags=[ $fl ]"
  echo "    pkgFlags=[ $fl ]"
  echo "    requested permissions:"
  echo "      android.permission.INTERNET"
  [ -f "$d/tvinput" ] && echo "      android.permission.TV_INPUT_HARDWARE"
  echo "    install permissions:"
  echo "      android.permission.INTERNET: granted=true"
  echo "    User 0: ceDataInode=0 installed=true hidden=false suspended=false stopped=$st notLaunched=false enabled=$en instant=false virtual=false"
}

case $tool in
getprop)
  if [ $# -eq 0 ]; then cat "$S/props"; else grep -F "[$1]: [" "$S/props" | head -1 | sed 's/^[^]]*\]: \[\(.*\)\]$/\1/'; fi ;;
settings)
  c=$1; ns=$2; k=$3; d=$S/settings/$ns
  case $ns in global|secure|system) ;; *) echo "Invalid namespace '$ns'"; exit 1;; esac
  case $c in
  get) if [ -f "$d/$k" ]; then cat "$d/$k"; echo; else echo null; fi ;;
  put) mkdir -p "$d"; printf %s "$4" > "$d/$k"
    if [ "$ns/$4" = global/0 ]; then
      [ "$k" = adb_enabled ] && drop -1
      [ "$k" = adb_wifi_enabled ] && [ -f "$S/wireless" ] && drop -1
    fi; true ;;
  delete) if [ -f "$d/$k" ]; then rm -f "$d/$k"; echo "Deleted 1 rows"; else echo "Deleted 0 rows"; fi ;;
  list) for f in "$d"/*; do [ -f "$f" ] && echo "${f##*/}=$(cat "$f")"; done ;;
  *) echo "Invalid command: $c"; exit 1 ;;
  esac ;;
pm) pm "$@" ;;
cmd)
  case $1 in package) shift; pm "$@";; *) echo "Can't find service: $1"; exit 20;; esac ;;
dumpsys)
  case $1 in
  wifi)
    echo "Wi-Fi is enabled"
    o=com.android.tv.settings; [ -f "$S/wifi_setupwraith" ] && o=com.google.android.tungsten.setupwraith
    echo "WifiConfigManager - Configured networks Begin ----"
    echo " ID: 0 SSID: \"Home\" PROVIDER-NAME: null BSSID: null"
    echo " creatorUid=1000 creatorName=$o lastUpdateUid=1000 lastUpdateName=$o" ;;
  activity)
    f=$(focus_now); h=$(home_now)
    echo "ACTIVITY MANAGER ACTIVITIES (dumpsys activity activities)"
    echo "Display #0 (activities from top to bottom):"
    echo "  * Task{4e2a1f0 #12 type=standard A=10052:${f%%/*} U=0 visible=true mode=fullscreen}"
    echo "    mResumedActivity: ActivityRecord{9b3c2d1 u0 $f t12}"
    echo "  mFocusedApp=ActivityRecord{9b3c2d1 u0 $f t12}"
    echo "  mHomeProcess: ProcessRecord{51ac0e2 1480:${h%%/*}/u0a42}" ;;
  package) dumpsys_package "$2" ;;
  *) echo "Can't find service: $1" ;;
  esac ;;
am)
  c=$1; shift; n=; a=; x=; t=
  while [ $# -gt 0 ]; do case $1 in -n) n=$2; shift;; -a|-c) [ "$1" = -a ] && a=$2; shift;; --es) x="$x $2=$3"; shift 2;; -*) ;; *) t=$1;; esac; shift; done
  p=${n%%/*}
  case $c in
  start)
    echo "Starting: Intent { act=$a cmp=$n }"
    act=$(cat "$P/$p/activity" 2>/dev/null); cls=${n#*/}
    case $cls in .*) cls=$p$cls;; esac
    if ! on "$p" || { [ -n "$act" ] && [ "$act" != "$cls" ]; }; then echo "Error: Activity not started, unable to resolve Intent { act=$a cmp=$n }"; exit 1; fi
    rm -f "$P/$p/stopped"; [ -f "$P/$p/procs" ] || echo "$p 52000" > "$P/$p/procs"
    echo "$n" > "$S/focus"
    printf 'Status: ok\nLaunchState: COLD\nActivity: %s\nTotalTime: 412\nWaitTime: 420\nComplete\n' "$n" ;;
  broadcast)
    echo "Broadcasting: Intent { act=$a flg=0x10 cmp=$n }"
    on "$p" && echo "$a$x" >> "$P/$p/broadcasts"
    echo "Broadcast completed: result=0" ;;
  force-stop) known "$t" && touch "$P/$t/stopped"; true ;;
  *) echo "Error: unknown command '$c'"; exit 1 ;;
  esac ;;
input)
  case "$*" in *KEYCODE_HOME*|"keyevent 3") home_now > "$S/focus";; esac ;;
ps)
  case "$*" in *-o*) echo "  PID   RSS NAME"; fmt='%5d %5d %s\n';; *) echo "USER           PID  PPID     VSZ    RSS WCHAN            ADDR S NAME"; fmt='u0_a42       %5d   320 1123456 %6d 0                   0 S %s\n';; esac
  i=100
  { printf 'init 3100\nzygote 98000\nsystem_server 210000\nsurfaceflinger 31000\n'
    for d in "$P"/*/; do [ -f "$d/procs" ] && [ ! -f "$d/disabled" ] && [ ! -f "$d/stopped" ] && cat "$d/procs"; done
  } | while read -r name rss; do i=$((i + 37)); printf "$fmt" "$i" "$rss" "$name"; done ;;
reboot)
  for d in "$P"/*/; do rm -f "$d/stopped"; done
  h=$(cat "$S/home" 2>/dev/null)
  [ -f "$S/keeps_third_party_home" ] || [ -f "$P/${h%%/*}/system" ] || cp "$S/stock_home" "$S/home"
  rm -f "$S/focus"
  drop "$(cat "$S/reboot_ms" 2>/dev/null || echo 3000)" ;;
*) echo "$tool: not found"; exit 127 ;;
esac
