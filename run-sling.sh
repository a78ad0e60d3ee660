#!/usr/bin/env bash
# Starts Apache Sling Starter 12 in the background, with its working folder in target/sling, and
# installs the bundle built by `mvn -B verify` (target/*.jar). The port is SLING_PORT (default 8080).
set -e
cd "$(dirname "$0")"
PORT=${SLING_PORT:-8080}
HOME_DIR=target/sling
URL=http://localhost:$PORT
mkdir -p $HOME_DIR

mvn -B -q dependency:copy -DoutputDirectory=$HOME_DIR \
    -Dartifact=org.apache.sling:org.apache.sling.starter:12:slingosgifeature:oak_tar
mvn -B -q dependency:copy -DoutputDirectory=$HOME_DIR \
    -Dartifact=org.apache.sling:org.apache.sling.feature.launcher:1.1.26

# Drop the bundles the registry does not serve, take generalchecks 2.0.6 for 2.0.14, and let this
# bundle log in as administrator (the configuration service uses getAdministrativeResourceResolver).
python3 - $HOME_DIR/org.apache.sling.starter-12-oak_tar.slingosgifeature $HOME_DIR/feature.json <<'EOF'
import json, sys
feature = json.load(open(sys.argv[1]))
dropped = ("com.composum.nodes:", "org.apache.sling:org.apache.sling.starter.content:",
           "org.apache.sling:org.apache.sling.models.caconfig:")
feature["bundles"] = [b for b in feature["bundles"] if not b["id"].startswith(dropped)]
for bundle in feature["bundles"]:
    bundle["id"] = bundle["id"].replace("healthcheck.generalchecks:2.0.14", "healthcheck.generalchecks:2.0.6")
feature["configurations"]["org.apache.sling.jcr.base.internal.LoginAdminWhitelist.fragment~tealium"] = {
    "whitelist.name": "tealium", "whitelist.bundles": ["tealium-plugin"]}
json.dump(feature, open(sys.argv[2], "w"), indent=2)
EOF

if [ -f $HOME_DIR/sling.pid ] && kill -0 "$(cat $HOME_DIR/sling.pid)" 2>/dev/null; then
    echo "Sling is already running (pid $(cat $HOME_DIR/sling.pid))"
else
    nohup java -jar $HOME_DIR/org.apache.sling.feature.launcher-1.1.26.jar -f $HOME_DIR/feature.json \
        -p $HOME_DIR/launcher -c $HOME_DIR/cache \
        -D org.osgi.service.http.port=$PORT > $HOME_DIR/sling.log 2>&1 &
    echo $! > $HOME_DIR/sling.pid
fi

echo "Waiting for Sling at $URL ..."
until [ "$(curl -s -o /dev/null -w '%{http_code}' -u admin:admin $URL/system/console/bundles.json)" = 200 ]; do
    kill -0 "$(cat $HOME_DIR/sling.pid)" 2>/dev/null || { echo "Sling stopped, see $HOME_DIR/sling.log"; exit 1; }
    sleep 5
done

JAR=$(ls target/tealium-plugin-*.jar)
curl -s -o /dev/null -u admin:admin -F action=install -F bundlestart=start -F bundlestartlevel=20 \
    -F bundlefile=@"$JAR" $URL/system/console/bundles
until [ "$(curl -s -o /dev/null -w '%{http_code}' -u admin:admin $URL/content.json)" = 200 ]; do sleep 2; done
curl -s -u admin:admin $URL/system/console/bundles/tealium-plugin.json | grep -o '"state":"[A-Za-z]*"' | head -1

echo "Sling runs at $URL (admin:admin, web console $URL/system/console)."
echo "Log: $HOME_DIR/sling.log. Stop it with: kill \$(cat $HOME_DIR/sling.pid)"
