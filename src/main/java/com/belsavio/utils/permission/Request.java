package com.belsavio.utils.permission;

import android.support.annotation.NonNull;

/**
 * Builder for a permission request. Each setter returns a Request so calls can be chained, and
 * start performs the request once the parameters are set.
 */
public interface Request {

    /**
     * set what method callback lifecycle method called
     */
    public Request callback( Object callback);

    /**
     * As the name suggests，Setting which permissions do you want to apply for grouping.
     */
    @NonNull
    Request permission( String... permission);

    /**
     * As the name suggests，Setting which permissions do you want to apply for grouping.
     */
    @NonNull
    Request permission( String[]... permissions);

    /**
     *  请求的 requestCode.
     */
    @NonNull
    Request requestCode(int requestCode);

    /**
     * 回调处理.
     */
    @NonNull
    Request rationale( RationaleListener listener);

    /**
     * 设置完毕参数后，开始执行请求权限.
     */
    void start();

    @Deprecated
    void send();

}
