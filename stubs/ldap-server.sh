#!/usr/bin/env bash
# Stand-in for the z/OS LDAP server: the UnboundID in-memory directory server with its changelog on.
# It publishes lastChangeNumber on its root DSE and keeps entries changeNumber=N,cn=changelog with a
# targetDN. Listens on localhost:1389; bind as "cn=Directory Manager" with password "secret".
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q dependency:copy -Dartifact=com.unboundid:unboundid-ldapsdk:7.0.6 -DoutputDirectory=target
exec java -cp target/unboundid-ldapsdk-7.0.6.jar com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
    --port 1389 --baseDN dc=example,dc=com --ldifFile stubs/seed.ldif --useDefaultSchema \
    --additionalBindDN "cn=Directory Manager" --additionalBindPassword secret --maxChangeLogEntries 1000
