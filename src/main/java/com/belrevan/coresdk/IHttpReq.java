package com.belrevan.coresdk;

import java.io.IOException;

/**
 * Pluggable GET transport. Core.init installs the default, and Core.setHttpConnectProxy can
 * replace it.
 */
public interface IHttpReq {
    /**
     * @param url url
     * @return string from client
     */
    String get(String url) throws IOException;
}
