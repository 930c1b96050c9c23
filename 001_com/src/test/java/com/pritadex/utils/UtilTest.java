/*
 * Checks that Util.getInfo describes this machine: the model from os.arch, so starting with
 * os.name, at least one network interface, and a hostname key.
 */
package com.pritadex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void infoDescribesThisMachine() {
        JSONObject info = Util.getInfo();
        assertEquals(System.getProperty("os.arch"), info.get("model"));
        assertTrue(info.get("so").toString().startsWith(System.getProperty("os.name")));
        assertFalse(((JSONArray) info.get("ifaces")).isEmpty());
        assertTrue(info.containsKey("hostname"));
    }
}
