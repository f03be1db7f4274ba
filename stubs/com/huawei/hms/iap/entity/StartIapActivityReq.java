// Stands in for Huawei IAP's StartIapActivityReq (not served): which store screen to open.
package com.huawei.hms.iap.entity;

public class StartIapActivityReq {
    private int type;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
