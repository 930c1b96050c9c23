/*
 * Checks IfpontoDB against a SQLite file in a temporary folder. It covers storing devices with
 * people, cards and templates; the pending-user cycle of fetch, confirm and roll back; and events
 * that keep their AFD line until synced. Observer messages are collected as "level text" strings
 * so the opening message can be asserted.
 */
package com.pritadex.ifponto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IfpontoDBTest {

    /**
     * One device with nro 1 and codigo 11, its json_config held as an escaped JSON string, and one
     * person with a card and a hex template. SIINTest reuses this text as the server's device
     * list.
     */
    static final String DEVICES = "[{\"codigo\":\"11\",\"nro\":\"1\",\"modelo\":\"Hexa2\",\"nome\":\"Portaria\","
        + "\"ip\":\"127.0.0.1\",\"porta\":\"3000\",\"json_config\":\"{\\\"centralizador\\\":\\\"1\\\"}\","
        + "\"pessoas\":[{\"codigo\":\"101\",\"nome\":\"Ana\",\"pis\":\"12345678901\","
        + "\"nro_cartao\":[{\"nro\":\"5001\"}],\"templates\":[{\"template\":\"ABCD\",\"vendor\":\"suprema\",\"encode\":\"hex\"}]}]}]";

    @TempDir
    Path dir;
    IfpontoDB db;
    List<String> messages = new ArrayList<>();

    @BeforeEach
    void open() {
        db = new IfpontoDB(dir.resolve("rep.db").toString(), (p, level, msg) -> messages.add(level + " " + msg));
        assertTrue(db.open());
    }

    @AfterEach
    void close() {
        db.close();
    }

    /**
     * Calls a method by name the way the host does: it prefixes "method" and parses the returned
     * string as a JSON array. Parameters go as type and value pairs, such as "int", "11".
     */
    JSONArray call(String... args) throws Exception {
        String[] argv = new String[args.length + 1];
        argv[0] = "method";
        System.arraycopy(args, 0, argv, 1, args.length);
        return (JSONArray) new JSONParser().parse(db.callStringMethod(argv));
    }

    @Test
    void devicesWithPeopleCardsAndTemplatesRoundTrip() throws Exception {
        assertEquals("1", db.callStringMethod(new String[] {"method", "updateDevices", "JSONArray", DEVICES}));

        JSONObject dev = (JSONObject) call("getDevices").get(0);
        assertEquals("11", dev.get("codigo"));
        assertEquals("Hexa2", dev.get("modelo"));
        // getDeviceConfig is keyed by nro (1), while getPendingUsers is keyed by codigo (11).
        assertEquals("{\"centralizador\":\"1\"}", ((JSONObject) call("getDeviceConfig", "int", "1").get(0)).get("config"));

        JSONObject user = (JSONObject) call("getPendingUsers", "int", "11").get(0);
        assertEquals("12345678901", user.get("pis"));
        assertEquals("incluir", user.get("tipo"));
        assertEquals("5001", ((JSONObject) ((JSONArray) user.get("nro_cartao")).get(0)).get("nro"));
        assertEquals("ABCD", ((JSONObject) ((JSONArray) user.get("templates")).get(0)).get("template"));
        // Fetching takes the user out of the pending state, so a second call returns an empty
        // array.
        assertTrue(call("getPendingUsers", "int", "11").isEmpty(), "a fetched user is no longer pending");
        assertTrue(messages.contains("4 Inicializa Banco de Dados."));
        assertNull(db.callStringMethod(new String[] {"method", "semMetodo"}));
    }

    @Test
    void relinkedPersonIsPendingAgainAndEmptyTemplatesKeepStoredOnes() throws Exception {
        db.updateDevices((JSONArray) new JSONParser().parse(DEVICES));
        JSONArray pending = db.getPendingUsers(11);
        assertEquals(1, db.updatePendingUsers(pending));
        assertTrue(db.getPendingUsers(11).isEmpty());

        JSONArray again = (JSONArray) new JSONParser().parse(
            "[{\"codigo\":\"101\",\"nome\":\"Ana\",\"pis\":\"12345678901\",\"templates\":[]}]");
        // Sending the same person again with an empty templates array makes them pending again,
        // and the stored template is kept.
        db.updateUserList(again, 11);

        JSONArray relinked = db.getPendingUsers(11);
        assertEquals(1, relinked.size());
        assertEquals(1, ((JSONArray) ((JSONObject) relinked.get(0)).get("templates")).size());
        // Rolling back the fetched list makes the user pending once more.
        assertEquals(1, db.rollbackPendingUsers(relinked));
        assertEquals(1, db.getPendingUsers(11).size());

        db.updateUserList((JSONArray) new JSONParser().parse("[{\"codigo\":\"102\",\"pis\":\"10987654321\"}]"), 11);
        // A person sent without nome is stored with an empty name.
        assertEquals("", ((JSONObject) db.getUserByPis("10987654321").get(0)).get("nome"), "no name is no name");
    }

    @Test
    void eventsGiveTheAfdLineAndStayUntilSynced() throws Exception {
        db.updateDevices((JSONArray) new JSONParser().parse(DEVICES));
        JSONObject ev = (JSONObject) db.insertEventPIS("12345678901", 1).get(0);
        String afd = ev.get("afd").toString();
        // The line is 34 characters long and ends with the PIS, which has eleven digits here and
        // gains a leading zero.
        assertEquals(34, afd.length());
        assertTrue(afd.startsWith("000000001" + "3"), afd);
        assertTrue(afd.endsWith("012345678901"), afd);

        JSONArray notSync = db.getNotSyncEvents(1);
        assertEquals(1, notSync.size());
        // Fetching unsynced events marks them, and rollback makes the same line fetchable again.
        assertTrue(db.getNotSyncEvents(1).isEmpty());
        assertEquals(1, db.rollbackNotSyncEvents(notSync));
        assertEquals(afd, ((JSONObject) db.getNotSyncEvents(1).get(0)).get("afd"));
        assertEquals("Ana", ((JSONObject) db.getUserByPis("12345678901").get(0)).get("nome"));
        assertEquals("12345678901", ((JSONObject) db.getUserByName("An").get(0)).get("pis"));
    }
}
