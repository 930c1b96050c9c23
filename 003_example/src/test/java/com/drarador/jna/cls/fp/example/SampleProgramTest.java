/*
 * Runs SampleProgram in a child JVM once for each of two classpaths, with the JNA library path set
 * to stubs/target. It checks the exit codes and the bitmap written by a capture.
 */
package com.drarador.jna.cls.fp.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both SamplePrograms in a child JVM, with JNA pointed at the stand-in library: 002_fp's when its
 * classes come first, this module's own otherwise.
 */
class SampleProgramTest {

    /**
     * The first entry puts 002_fp's compiled classes ahead of the test classpath so its
     * SampleProgram is loaded; the second uses the test classpath alone.
     */
    static final String[] CLASSPATHS = {
        new File("../002_fp/target/classes").getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"),
        System.getProperty("java.class.path")};

    static int run(String cp, Path dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-Djna.library.path=" + new File("../stubs/target").getAbsolutePath();
        cmd[2] = "-cp";
        cmd[3] = cp;
        cmd[4] = SampleProgram.class.getName();
        System.arraycopy(args, 0, cmd, 5, args.length);
        // The child runs in the temporary folder and shares this console, and its exit code is
        // returned.
        return new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start().waitFor();
    }

    @Test
    void capturesAndWritesTheImageFile(@TempDir Path dir) throws Exception {
        for (String cp : CLASSPATHS) {
            assertEquals(0, run(cp, dir));
            assertEquals(0, run(cp, dir, "-g", "3", "-s", "1", "-t", "TX1"));
            byte[] bmp = Files.readAllBytes(dir.resolve("TX1_03.bmp"));
            // The file must be longer than 1078 bytes and start with "BM", the bitmap file
            // signature.
            assertTrue(bmp.length > 1078 && bmp[0] == 'B' && bmp[1] == 'M');
            Files.delete(dir.resolve("TX1_03.bmp"));
            assertEquals(1, run(cp, dir, "-g", "11"), "finger out of range");
        }
    }
}
