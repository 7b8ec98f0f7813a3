/*
 * URL constants for the event endpoints: the gene id, single-upload and batch-upload URLs sit
 * under the event host path, and the purchase URL adds "/order" to the AF upload URL.
 */
package com.rensara.event;

public class EventConfig {

    private static final String EVENT_HOST_URL = "https://events.sdk.example/dc";
    private static final String EG_HOST_URL = "https://events.sdk.example";

    static final String EVENT_GET_GENE_ID_URL = EVENT_HOST_URL + "/data/gene_id";//获取gen id url
    static final String EVENT_DATA_UP_URL = EVENT_HOST_URL + "/data/up"; //上传数据
    static final String EVENT_BATCH_UP_URL = EVENT_HOST_URL + "/data/batch_up"; //批量上传数据

    static final String AF_UPLOAD_URL = EG_HOST_URL + "/dc/s2s/android/af";
    static final String AF_UPLOAD_PUR_URL = AF_UPLOAD_URL + "/order";


}
