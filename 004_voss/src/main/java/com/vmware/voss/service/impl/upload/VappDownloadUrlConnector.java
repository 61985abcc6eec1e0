/*
 * Opens connections to a download URL for MultipartUploader. HTTPS URLs get an SSL socket factory
 * obtained for appEnv.getVcdEndpoint(); other URLs are returned as opened, and in both cases the
 * caller calls connect().
 */
package com.vmware.voss.service.impl.upload;

import com.vmware.voss.AppEnv;
import com.vmware.voss.constant.Schemes;
import com.vmware.voss.factory.SSLConnFactory;
import com.vmware.voss.service.upload.UrlConnector;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VappDownloadUrlConnector implements UrlConnector {
    @Autowired SSLConnFactory sslConnFactory;
    @Autowired AppEnv appEnv;

    @Override
    public URLConnection connect(String url) throws IOException {
        URLConnection connection =  new URL(url).openConnection();
        if (Schemes.isHttps(url)) {
            ((HttpsURLConnection)connection).setSSLSocketFactory(sslConnFactory.getSocketFactory(appEnv.getVcdEndpoint()));
        }
        return connection;
    }
}
