/*
 * Tests the LocalPackagePlugin mojo against an in-process HTTP server on a loopback port. Each
 * test fills the served map with path-to-body entries, builds a mojo whose fields are set by
 * reflection, runs execute and checks the files it wrote under a temporary folder. startServer
 * runs before each test and stopServer after it, so each test gets a fresh server and port, and
 * baseUrl is only valid between those two calls.
 */
package com.brivitra.mavenplugins.localpackage;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.maven.model.Build;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class LocalPackagePluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    //path -> body that the test's config service answers with, 404 for any other path
    private final Map<String, String> served = new HashMap<>();
    private HttpServer server;
    private String baseUrl;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the operating system pick a free port, which is read back into baseUrl once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = served.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, so a 404, or a 200 with an
            // empty string, is sent with no content; otherwise the exact byte count is announced.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    //a mojo with its fields set as Maven sets them from the <configuration>
    private LocalPackagePlugin mojo(String readConfigUrl, Map<String, String> needDownloadFileMap) throws Exception {
        MavenProject project = new MavenProject();
        project.setBuild(new Build());
        Map<String, Object> values = new HashMap<>();
        values.put("project", project);
        values.put("productId", 1);
        values.put("projectName", "demo");
        values.put("readConfigUrl", readConfigUrl);
        values.put("confiFilePath", tmp.getRoot() + "/config.properties");
        values.put("logPrefix", "[test] ");
        values.put("needDownloadFileMap", needDownloadFileMap);
        values.put("needDownloadFilePath", tmp.getRoot() + "/downloads");
        LocalPackagePlugin mojo = new LocalPackagePlugin();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // getDeclaredField only finds fields declared on LocalPackagePlugin itself, so a
            // renamed or inherited field makes this throw NoSuchFieldException; setAccessible lets
            // the write succeed whatever the field's access modifier.
            Field field = LocalPackagePlugin.class.getDeclaredField(entry.getKey());
            field.setAccessible(true);
            field.set(mojo, entry.getValue());
        }
        return mojo;
    }

    @Test
    public void writesConfigAndDownloadsMappedFiles() throws Exception {
        // The settings are nested under data; logoUrl and licenseUrl point back at this server so
        // the mojo can fetch them, and their keys match those in needDownloadFileMap.
        served.put("/config", "{\"code\":0,\"data\":{\"db.url\":\"jdbc:h2:mem\",\"logoUrl\":\"" + baseUrl
                + "/files/logo.txt\",\"licenseUrl\":\"" + baseUrl + "/files/license.txt\"}}");
        served.put("/files/logo.txt", "logo content");
        served.put("/files/license.txt", "license content");
        Map<String, String> needDownloadFileMap = new HashMap<>();
        needDownloadFileMap.put("logoUrl", "logo.txt");
        needDownloadFileMap.put("licenseUrl", "license.txt");

        mojo(baseUrl + "/config", needDownloadFileMap).execute();

        // The lines are compared as sets, so the order in which the properties file lists its keys
        // is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("db.url=jdbc:h2:mem",
                        "logoUrl=" + baseUrl + "/files/logo.txt", "licenseUrl=" + baseUrl + "/files/license.txt")),
                new HashSet<>(Files.readAllLines(new File(tmp.getRoot(), "config.properties").toPath())));
        for (String name : new String[]{"logo", "license"}) {
            // Each mapped key's URL is saved under needDownloadFilePath with the name from the
            // map, so logoUrl ends up as downloads/logo.txt.
            assertEquals(Arrays.asList(name + " content"), Files.readAllLines(new File(tmp.getRoot(), "downloads/" + name + ".txt").toPath()));
        }
    }

    @Test
    public void failsWhenConfigOrDownloadCannotBeHad() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that is very likely unused,
        // so the first URL tests a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        served.put("/nested", "{\"data\":{\"db\":{\"url\":\"jdbc:h2:mem\"}}}");
        served.put("/noData", "{\"code\":1}");
        served.put("/nullData", "{\"code\":1,\"data\":null}");
        // Four failure cases: an unreachable host, data holding a nested object, a body with no
        // data, and data set to null.
        for (String url : new String[]{"http://127.0.0.1:" + closedPort + "/config", baseUrl + "/nested",
                baseUrl + "/noData", baseUrl + "/nullData"}) {
            try {
                mojo(url, null).execute();
                fail("no MojoFailureException for " + url);
            } catch (MojoFailureException expected) {
                // The check runs after every case, so the mojo must fail before it creates the
                // properties file.
                assertFalse(new File(tmp.getRoot(), "config.properties").exists());
            }
        }
        // The config itself is valid, but logoUrl names a path missing from served, so the server
        // answers 404 and the download step must fail.
        served.put("/config", "{\"data\":{\"logoUrl\":\"" + baseUrl + "/files/missing.txt\"}}");
        try {
            mojo(baseUrl + "/config", Collections.singletonMap("logoUrl", "logo.txt")).execute();
            fail("no MojoFailureException for a download that fails");
        } catch (MojoFailureException expected) {
        }
    }
}
