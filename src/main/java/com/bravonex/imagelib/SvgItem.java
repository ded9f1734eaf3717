package com.bravonex.imagelib;

import com.caverock.androidsvg.SVG;

/**
 * One path a text can run along: its key, the path data of its SVG (pathSource) and the SVG, which
 * is both the icon the list shows (displaySvg) and the path handed to the text (pathSvg).
 */
public class SvgItem {
    private final String key;
    private final String pathSource;
    private final SVG svg;

    public SvgItem(String key, String pathSource, SVG svg) {
        this.key = key;
        this.pathSource = pathSource;
        this.svg = svg;
    }

    public String getKey() {
        return key;
    }

    public String getPathSource() {
        return pathSource;
    }

    public SVG getSvg() {
        return svg;
    }

    public SVG getDisplaySvg() {
        return svg;
    }

    public SVG getPathSvg() {
        return svg;
    }
}
