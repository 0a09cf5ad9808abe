#!/usr/bin/env bash
# Stand-in for the GMTSAR application on the cluster nodes (the streaming mapper of GMTSARAlgorithm).
# For each input line "slaveUID;masterPath;slavePath;bbox;" it packs the master, the slave and the
# bbox into <slaveUID>.tgz under the HDFS folder /<slaveUID>/. HDFS paths are mapped onto the stand-in
# HDFS's root.
local_path() {
    local path=${1#hdfs://}
    echo "$stubs_hdfs_root/${path#*/}"
}
while IFS=';' read -r uid master slave bbox rest || [ -n "$uid" ]; do
    [ -n "$uid" ] || continue
    work=$(mktemp -d)
    cp "$(local_path "$master")" "$(local_path "$slave")" "$work/"
    echo "$bbox" > "$work/bbox.txt"
    mkdir -p "$stubs_hdfs_root/$uid"
    tar czf "$stubs_hdfs_root/$uid/$uid.tgz" -C "$work" .
    rm -rf "$work"
    echo "$uid: $uid.tgz"
done
