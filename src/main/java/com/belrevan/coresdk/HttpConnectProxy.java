package com.belrevan.coresdk;

import java.io.IOException;

/*
 * @Description HTTP连接代理
 */
public interface HttpConnectProxy {
    /*
     * @Description 从网络上加载
     * @Param [i_strURL]
     * @return java.lang.String
     */
    String loadFromNetwork(String i_strURL) throws IOException;
}
