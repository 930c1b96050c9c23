/*
 * Runs HostExample.main against a fresh SQLite file and checks its printed output: both the
 * observer's messages and the method's answer.
 */
package com.jalravik;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostExampleTest {

    static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so later output is
        // unaffected even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            HostExample.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    void buildsTheModuleByNameAndPrintsItsMessagesAndAnswer(@TempDir Path dir) {
        String db = dir.resolve("rep.db").toString();
        String out = run(db, "getDevices");
        assertTrue(out.contains("(4) Inicializa Banco de Dados."), out);
        assertTrue(out.contains("[]"), out);

        // An unknown method name must produce a level 2 message.
        out = run(db, "naoExiste");
        assertTrue(out.contains("(2) Metodo nao encontrado"), out);
    }
}
