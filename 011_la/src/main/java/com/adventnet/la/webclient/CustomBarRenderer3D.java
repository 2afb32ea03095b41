package com.adventnet.la.webclient;

import org.jfree.chart.renderer.category.BarRenderer3D;

/**
 * The 3D bar renderer of the predefined-report charts; PreDefReportChart puts it in place of the
 * chart's own and sets its maximum bar width.
 */
public class CustomBarRenderer3D extends BarRenderer3D {

    public CustomBarRenderer3D() {
        super();
    }
}
