/*
 * Starts Manager as a separate JVM in a temporary folder with conf, log and off subfolders. It
 * runs against a HexaClock server and a prepared database holding one Hexa2 device, then waits
 * until a list file dropped into log has been processed. It checks the result file, the user on
 * the clock, the status file, and that the web server answers two forms of request.
 */
package com.pritadex.ifponto;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HexaClock;

/** Manager started as its README command starts it, in a folder with conf/, log/ and off/. */
class ManagerTest {

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void listFileReachesTheDeviceAndGivesItsResult(@TempDir Path dir) throws Exception {
        for (String d : new String[] {"conf", "log", "off"}) Files.createDirectory(dir.resolve(d));
        int port = freePort();
        HexaClock clock = new HexaClock(port, "admin", "1234", null, 0);
        IfpontoDB db = new IfpontoDB(dir.resolve("conf/ifponto.db").toString(), (p, l, m) -> { });
        db.open();
        db.updateDevices((org.json.simple.JSONArray) new org.json.simple.parser.JSONParser().parse(
            "[{\"codigo\":\"11\",\"nro\":\"1\",\"modelo\":\"Hexa2\",\"nome\":\"Portaria\",\"ip\":\"127.0.0.1\",\"porta\":\""
            + port + "\",\"user\":\"admin\",\"pass\":\"1234\",\"json_config\":\"{\\\"internal_delay\\\":\\\"1\\\"}\"}]"));
        db.close();
        Path list = Files.writeString(dir.resolve("log/list_1_a.json"),
            "[{\"cod\":\"1\",\"codigo\":\"101\",\"nome\":\"Ana\",\"pis\":\"12345678901\",\"nro_cartao\":[{\"nro\":\"5001\"}]}]");

        int web = freePort();
        // The child JVM reuses this test's classpath. It runs in the temporary folder, so relative
        // paths such as conf/ifponto.db resolve there, and it gets a free port for its web server
        // as a command-line pair.
        Process manager = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), Manager.class.getName(), "WEBSERVER_PORT", "" + web)
            .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("manager.log").toFile()).start();
        try {
            File[] results = null;
            // Polls once a second, for at most 120 tries, until a result_1_ file exists in off and
            // the list file is gone.
            for (int i = 0; i < 120 && (results == null || results.length == 0 || Files.exists(list)); i++) {
                Thread.sleep(1000);
                results = dir.resolve("off").toFile().listFiles((d, n) -> n.startsWith("result_1_"));
            }
            assertTrue(results.length > 0, Files.readString(dir.resolve("manager.log")));
            assertTrue(Files.readString(results[0].toPath()).contains("\"cod_error\":0"));
            assertFalse(Files.exists(list));
            assertTrue(clock.users.containsKey("12345678901"));
            assertTrue(Files.exists(dir.resolve("log/status_1.json")));
            // One request lacks the blank line that ends HTTP headers and one has it. Each must
            // still get a 200 reply after the output side is shut.
            for (String request : new String[] {"GET / HTTP/1.1\r\n", "GET / HTTP/1.1\r\n\r\n"}) {
                try (Socket s = new Socket("127.0.0.1", web)) {
                    s.setSoTimeout(10000);
                    s.getOutputStream().write(request.getBytes());
                    s.shutdownOutput();
                    assertTrue(new String(s.getInputStream().readAllBytes()).startsWith("HTTP/1.1 200"), request);
                }
            }
        } finally {
            // Runs even when an assertion fails, so the child process never outlives the test.
            manager.destroy();
            manager.waitFor();
            clock.close();
        }
    }
}
