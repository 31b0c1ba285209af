/*
 * Holds one list row: id, name, status text and icon resource, plus three public flags that the
 * list screens set and read.
 */
package daltatra.lanmeLio.namespace;

/**
 * One row of the POI, route and route-import lists.
 */
public class Order {
    private String orderId;
    private String orderName;
    /**
     * Starts as an empty string, so a row that never receives a status shows no text instead of
     * null.
     */
    private String orderStatus = "";
    private int icon;

    /**
     * These flags are public fields with no accessors, and nothing in this class reads them.
     */
    public boolean IsActive;
    public boolean IsUploaded;
    public boolean IsAvaliable;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
