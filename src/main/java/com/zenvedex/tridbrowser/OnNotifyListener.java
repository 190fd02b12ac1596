package com.zenvedex.tridbrowser;

/** engine 에서 전달되는 메세지를 받는 listener */
public interface OnNotifyListener {
    /**
     * @param msgType 메세지 이름
     * @param msgData 메세지 값
     * @return engine 으로 돌려줄 결과 값
     * */
    int onNotify(String msgType, String msgData);
}
