package com.rensara.sdk.mgr;

public class NetWorkMgr {

    public interface EGNetCallBack {
        void onResult(int code, NetworkResult resultObj);
    }

    /**
     * A server's answer: code 0 is success; -200 means no answer from the server and -1 an answer
     * that could not be read.
     */
    public static class NetworkResult {
        public int code;
        public String result;

        public void serverErr() {
            code = -1;
            result = "server error";
        }

        public void networkErr() {
            code = -200;
            result = "network error";
        }
    }
}
