// Stands in for Huawei IAP's ConsumeOwnedPurchaseResult (not served): the project reads nothing
// from it.
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}
