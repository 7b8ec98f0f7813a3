/*
 * Starts the replacements of the servers that the app reaches by name and that cannot be reached
 * here: the EG event server and the Qiniu cloud. Both answer https on 127.0.0.1:443 with the
 * certificate in stubs/servers/localhost.jks; the run settings in pom.xml (a hosts file and that
 * trust store) point events.sdk.example and uc.qbox.me at them.
 */
package servers;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LocalServers {
    public static final EventServer events = new EventServer();
    public static final QiniuCloud qiniu = new QiniuCloud();
    private static HttpsServer https;

    /** Starts both replacements, or does nothing where they run already. */
    public static synchronized void start() throws Exception {
        if (https != null) {
            return;
        }
        qiniu.startUploadServer();
        KeyStore keys = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream(new File("stubs/servers/localhost.jks"));
        keys.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/dc/", events);
        https.createContext("/v2/query", qiniu);
        https.start();
    }

    /** Takes the https side down, so that the app finds no server. */
    public static synchronized void stop() {
        if (https != null) {
            https.stop(0);
            https = null;
        }
    }
}
