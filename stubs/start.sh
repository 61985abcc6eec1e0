#!/usr/bin/env bash
# Starts the hosts that the program talks to on this machine, in the background: S3Mock on
# 127.0.0.1:9089 behind the S3 front (S3 of every platform) on 127.0.0.1:9090, and the other
# stand-ins of stubs/hosts (see README) on their ports.
# Build first (mvn -B install). Logs and data go to target/hosts/.
# Stop them with: kill $(cat target/hosts/*.pid)
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/hosts/s3
java -jar target/s3mock/s3mock.jar --server.address=127.0.0.1 --root=target/hosts/s3 \
  --com.adobe.testing.s3mock.httpPort=9089 \
  > target/hosts/s3mock.log 2>&1 &
echo $! > target/hosts/s3mock.pid
java -jar stubs/hosts/target/stub-hosts.jar > target/hosts/stand-ins.log 2>&1 &
echo $! > target/hosts/stand-ins.pid
for _ in $(seq 1 60); do
  curl -sf -o /dev/null http://127.0.0.1:9090/ && { echo "S3Mock up behind the S3 front on 127.0.0.1:9090"; exit 0; }
  sleep 1
done
echo "S3Mock did not come up: see target/hosts/s3mock.log" >&2
exit 1
