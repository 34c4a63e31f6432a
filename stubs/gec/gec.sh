#!/bin/sh
# Stand-in for the GEC optimizer's command: runs GecOptimizer (beside this file) on the input file
# named last on the command line; it writes vir.result in the input file's folder.
here=$(dirname "$(readlink -f "$0")")
exec java -cp "$here/../../target/classes" gec.GecOptimizer "$@"
