/*
 * An immutable holder for the device's manufacturer, brand, model and SDK level; its caller
 * supplies the values, and it looks nothing up itself.
 */
package app.util;

/**
 * The device vendor facts the app reports with its analytics events.
 */
public final class VendorConfig {
    public final String manufacturer;
    public final String brand;
    public final String model;
    public final int sdkInt;

    public VendorConfig(String manufacturer, String brand, String model, int sdkInt) {
        this.manufacturer = manufacturer;
        this.brand = brand;
        this.model = model;
        this.sdkInt = sdkInt;
    }
}
