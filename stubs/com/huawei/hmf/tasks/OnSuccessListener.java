// Stands in for Huawei HMF tasks' OnSuccessListener (not served); only what the project calls.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
