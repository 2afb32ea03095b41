// Stand-in for the installer host's product service (com.installshield.product.service.product.ProductService): the summary of the installed product.
package com.installshield.product.service.product;

import java.util.Properties;

public class ProductService {

    private final String productName;
    private final String location;

    public ProductService(String productName, String location) {
        this.productName = productName;
        this.location = location;
    }

    /** summary.msg tells which product was installed where, as html or plain text. */
    public Properties getProductSummary(String productURL, int resultType, String format) {
        Properties summary = new Properties();
        summary.setProperty("summary.msg", "html".equals(format)
                ? "<b>" + productName + "</b> is installed in <b>" + location + "</b>."
                : productName + " is installed in " + location + ".");
        return summary;
    }
}
