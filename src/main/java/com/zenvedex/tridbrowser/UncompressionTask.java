package com.zenvedex.tridbrowser;

/** 압축 해제 진행 상황을 받는 callback. 호출하는 쪽에서 넘겨준다 */
public interface UncompressionTask {
    /** @param percent 압축 해제 진행률 (0 ~ 100) */
    void progress(int percent);
}
