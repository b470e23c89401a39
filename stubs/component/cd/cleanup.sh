#!/bin/sh
# Stand-in for the CD component's cleanup script: cleanup.sh <id> removes the media session <id>.
# It is given HOME alone and finds TMP at $HOME/tmp, where the installation keeps it.
rm -rf "$HOME/tmp/mediasession_$1"
