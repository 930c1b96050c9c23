/*
 * Exercises Hexa2 and HexaAdv against a HexaClock server on a free local port. It covers sending
 * users with cards, a biometric template round trip, reading events from a prepared AFD text file,
 * and a failed login. Each test gets its own temporary folder, port, clock and a Hexa2 built from
 * a JSON config that uses that port, with the folder as PATH_LOG.
 */
package com.pritadex.ifponto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritadex.utils.Util;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HexaClock;

class Hexa2Test {

    @TempDir
    Path dir;
    HexaClock clock;
    Hexa2 hexa;
    int port;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static JSONArray json(String s) throws Exception {
        return (JSONArray) new JSONParser().parse(s);
    }

    @BeforeEach
    void start() throws Exception {
        // Three fixed AFD lines are written for the clock to serve. The event checks below expect
        // the second line to become the first event returned.
        Path afd = Files.writeString(dir.resolve("afd.txt"), "0000000011171220260800\n"
            + "0000000023171220260801012345678901\n0000000033171220260802010987654321\n");
        port = freePort();
        clock = new HexaClock(port, "admin", "1234", afd.toString(), 0);
        // nro, ip, porta, user and pass are all strings, as in the database rows. PATH_LOG points
        // at the temporary folder, where the status files are written.
        JSONObject config = (JSONObject) new JSONParser().parse("{\"nro\":\"7\",\"ip\":\"127.0.0.1\",\"porta\":\"" + port
            + "\",\"user\":\"admin\",\"pass\":\"1234\",\"PATH_LOG\":\"" + dir + "\"}");
        hexa = new Hexa2(config);
    }

    @AfterEach
    void stop() throws Exception {
        clock.close();
    }

    @Test
    void usersTemplatesAndEventsGoThroughTheClock() throws Exception {
        JSONArray result = new JSONArray();
        // One user is sent and counted. The clock is then read back to check that the PIS, the
        // name and both card numbers survived.
        assertEquals(1, hexa.sendUsers(json("[{\"cod\":\"1\",\"codigo\":\"101\",\"pis\":\"12345678901\",\"nome\":\"Ana\","
            + "\"nro_cartao\":[{\"nro\":\"5001\"},{\"nro\":\"5002\"}]}]"), result));
        assertEquals(0L, ((Number) ((JSONObject) result.get(0)).get("cod_error")).longValue());
        JSONObject user = (JSONObject) hexa.getUsers().get(0);
        assertEquals("12345678901", user.get("pis"));
        assertEquals("Ana", user.get("nome"));
        assertEquals(2, ((JSONArray) user.get("nro_cartao")).size());

        byte[] t = new byte[Hexa2.SUPREMA_BIO_LEN];
        // The template is filled with i*7, so neighbouring bytes always differ. A truncated or
        // shifted copy would then fail the hex comparison.
        for (int i = 0; i < t.length; i++) t[i] = (byte) (i * 7);
        result = new JSONArray();
        hexa.sendBio(json("[{\"cod\":\"1\",\"codigo\":\"101\",\"pis\":\"12345678901\",\"cracha\":\"5001\","
            + "\"templates\":[{\"template\":\"" + Util.byte2hex(t) + "\",\"vendor\":\"suprema\"}]}]"), result);
        assertEquals(0L, ((Number) ((JSONObject) result.get(0)).get("cod_error")).longValue());
        JSONArray read = json("[{\"cracha\":\"5001\"}]");
        assertEquals(1, hexa.getBio(read));
        JSONObject tmpl = (JSONObject) ((JSONArray) ((JSONObject) read.get(0)).get("templates")).get(0);
        assertEquals(Util.byte2hex(t), tmpl.get("template"));

        // With currentNSR at 1, only later records are expected: two events, the first with nsr 2.
        hexa.currentNSR = 1;
        JSONArray events = new JSONArray();
        assertEquals(3, hexa.getEvents(events));
        assertEquals(2, events.size());
        JSONObject ev = (JSONObject) events.get(0);
        assertEquals(2, ev.get("nsr"));
        assertEquals("012345678901", ev.get("pis"));
        assertEquals("0801", ev.get("hora"));
    }

    @Test
    void userWithoutCardsIsListedAndTemplateWithoutVendorIsTakenAsSuprema() throws Exception {
        assertEquals(1, hexa.sendUsers(json("[{\"cod\":\"1\",\"codigo\":\"102\",\"pis\":\"10987654321\",\"nome\":\"Bia\","
            + "\"nro_cartao\":[]}]"), new JSONArray()));
        JSONObject user = (JSONObject) hexa.getUsers().get(0);
        assertEquals("Bia", user.get("nome"));
        assertTrue(((JSONArray) user.get("nro_cartao")).isEmpty());
        // With no vendor key and a null second argument, getTemplates must still yield one entry.
        assertEquals(1, hexa.getTemplates(json("[{\"template\":\"ABCD\"}]"), null).length);
    }

    @Test
    void wrongPasswordFailsLoginAndStatusSaysSo() throws Exception {
        JSONObject config = (JSONObject) new JSONParser().parse("{\"nro\":\"8\",\"ip\":\"127.0.0.1\",\"porta\":\""
            + port + "\",\"user\":\"admin\",\"pass\":\"errada\",\"PATH_LOG\":\"" + dir + "\"}");
        HexaAdv adv = new HexaAdv(config);
        // With the wrong password, openContext gives null, and status_8.json must hold the text of
        // code 135. The JSON writer escapes the slash as \/, which is why the Java literal doubles
        // the backslash.
        assertTrue(adv.openContext() == null);
        assertTrue(Files.readString(dir.resolve("status_8.json")).contains("Falha login\\/senha"));
    }
}
