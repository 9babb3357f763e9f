#!/bin/bash
# Stand-in for CLiDE batch (clide-batch.sh): `clide-batch.sh --format=mrv [--indicate-coordinates=yes]
# [other args] IMAGE` hands the image on to OSRA (Debian package osra) and writes the structures to
# <IMAGE without extension>.mrv through the molconvert stand-in, as CLiDE does. With
# --indicate-coordinates=yes each structure gets X, Y, WIDTH, HEIGHT and IMAGE.WIDTH/IMAGE.HEIGHT
# (PAGE.WIDTH/PAGE.HEIGHT and PAGE.NUMBER for a PDF). Other arguments are ignored.
bin=$(dirname "$0")
image=
coordinates=
for arg in "$@"; do
    case "$arg" in
        --format=mrv) ;;
        --format=*) echo "clide-batch.sh stand-in: only --format=mrv is supported" >&2; exit 2 ;;
        --indicate-coordinates=yes) coordinates=yes ;;
        -*) ;;
        *) image="$arg" ;;
    esac
done
if [ -z "$image" ]; then
    echo "Usage: clide-batch.sh --format=mrv [--indicate-coordinates=yes] IMAGE  (stand-in for CLiDE, runs osra)" >&2
    exit 1
fi

sdf=$(mktemp --suffix=.sdf) || exit 1
trap 'rm -f "$sdf"' EXIT
if [ -n "$coordinates" ]; then
    osra -f sdf --coordinates --page "$image" > "$sdf" || exit $?
    case "${image,,}" in
        *.pdf) size=$(pdfinfo "$image" | sed -n 's/^Page size: *\([0-9.]*\) x \([0-9.]*\).*/\1 \2/p'); kind=PAGE ;;
        *) size=$(file -b "$image" | grep -o -E '[0-9]+ ?x ?[0-9]+' | head -1 | tr -c '0-9\n' ' '); kind=IMAGE ;;
    esac
    read -r width height <<< "$size"
    # Surrounding_box "x1xy1-x2xy2" becomes X, Y, WIDTH, HEIGHT; Page becomes PAGE.NUMBER
    awk -v kind="$kind" -v w="$width" -v h="$height" '
        function prop(k, v) { printf ">  <%s>\n%s\n\n", k, v }
        /^>  <Surrounding_box>/ { getline b; split(b, c, /[x-]/)
            prop("X", c[1]); prop("Y", c[2]); prop("WIDTH", c[3] - c[1]); prop("HEIGHT", c[4] - c[2]); getline; next }
        /^>  <Page>/ { getline p; if (kind == "PAGE") prop("PAGE.NUMBER", p); getline; next }
        /^\$\$\$\$/ { if (w != "") { prop(kind ".WIDTH", w); prop(kind ".HEIGHT", h) } }
        { print }' "$sdf" > "$sdf.tmp" && mv "$sdf.tmp" "$sdf"
else
    osra -f sdf "$image" > "$sdf" || exit $?
fi
if ! grep -q 'M  END' "$sdf"; then
    echo "No structure has been saved" >&2
    exit 0
fi
"$bin/molconvert" mrv "$sdf{sdf}" -o "${image%.*}.mrv"
