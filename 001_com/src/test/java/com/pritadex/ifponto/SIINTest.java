/*
 * Runs SIIN against a local SyncServer over TLS. The first exchange registers and stores a
 * 16-character CHAVE in config and the ini file. The second stores the server's device list in the
 * database. A wrong CLIENTID with no key is refused.
 */
package com.pritadex.ifponto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritadex.utils.Getopts;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SyncServer;

/** Runs with the stand-in's keystore as trust store (set by the surefire configuration). */
class SIINTest {

    @Test
    void registersThenStoresTheDevicesAndRefusesAWrongPassword(@TempDir Path dir) throws Exception {
        Path devices = Files.writeString(dir.resolve("devices.json"), IfpontoDBTest.DEVICES);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SyncServer server = new SyncServer(port, "empresa", "segredo", devices.toString(), "../stubs/target/siin.p12");
        try {
            // SIIN keeps INIFILE and config in static fields, so they are pointed at the temporary
            // folder before the instance is created.
            SIIN.INIFILE = dir.resolve("ifponto.ini").toString();
            SIIN.config = IFPONTO_config.getParams();
            Getopts.parseStringArray(SIIN.config, new String[] {"WEBHOST", "localhost", "WEBPORT", "" + port,
                "CLIENTID", "empresa/segredo", "DB", dir.resolve("rep.db").toString()});
            SIIN siin = new SIIN(null, null);

            // erro 0 means the request was accepted. processResponse then saves the returned key.
            JSONObject resp = siin.processSIIN();
            assertEquals(0L, resp.get("erro"));
            siin.processResponse(resp);
            String chave = SIIN.config.get("CHAVE");
            assertEquals(16, chave.length());
            assertTrue(Files.readString(dir.resolve("ifponto.ini")).contains("CHAVE=" + chave));

            // The second round, now with a key, stores the devices, and their person Ana becomes
            // pending for codigo 11.
            siin.processResponse(siin.processSIIN());
            IfpontoDB db = new IfpontoDB(dir.resolve("rep.db").toString(), siin);
            db.open();
            JSONArray users = db.getPendingUsers(11);
            db.close();
            assertEquals("Ana", ((JSONObject) users.get(0)).get("nome"));

            // Clearing CHAVE forces a new registration, which the wrong CLIENTID must fail with
            // erro 2.
            SIIN.config.put("CHAVE", "");
            SIIN.config.put("CLIENTID", "empresa/errada");
            resp = siin.processSIIN();
            assertEquals(2L, resp.get("erro"));
        } finally {
            server.stop();
        }
    }
}
