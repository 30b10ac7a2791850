/*
 * Stand-in for Huawei HMS GRS (com.huawei.hms.framework.network.grs.GrsApp): no device brand is
 * configured, so getBrand gives "" and brand assets are read from the assets root.
 */
package com.huawei.hms.framework.network.grs;

public class GrsApp {

    private static final GrsApp INSTANCE = new GrsApp();

    private GrsApp() {
    }

    public static GrsApp getInstance() {
        return INSTANCE;
    }

    /** The brand followed by separator; "" as there is no brand. */
    public String getBrand(String separator) {
        return "";
    }
}
