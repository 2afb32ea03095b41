package com.adventnet.la.webclient;

import org.jfree.chart.renderer.category.BarRenderer;

/**
 * The bar renderer of the predefined-report charts; PreDefReportChart puts it in place of the
 * chart's own and sets its maximum bar width.
 */
public class CustomBarRenderer extends BarRenderer {

    public CustomBarRenderer() {
        super();
    }
}
