#!/bin/sh
# Browser command of conf/tray.properties: records the URL it is given in logs/browser.log.
# Set "command" there to a real browser (e.g. xdg-open) to open the web client.
cd "$(dirname "$0")/.." && mkdir -p logs && echo "$1" >> logs/browser.log
