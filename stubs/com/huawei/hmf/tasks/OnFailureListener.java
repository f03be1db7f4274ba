// Stands in for Huawei HMF tasks' OnFailureListener (not served); only what the project calls.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
