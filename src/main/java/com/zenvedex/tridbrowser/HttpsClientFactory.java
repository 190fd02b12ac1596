package com.zenvedex.tridbrowser;

import org.apache.http.client.HttpClient;

/** sendHttpData 가 사용할 HttpClient 를 만들어 주는 factory. 호출하는 쪽에서 넘겨준다 */
public interface HttpsClientFactory {
    HttpClient createHttpClient(String url);
}
