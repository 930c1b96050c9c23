/*
 * Checks that FiledirIter.perform visits only files with the given prefix and suffix, oldest
 * modification time first, and returns how many it visited. A missing folder gives 0.
 */
package com.pritadex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FiledirIterTest {

    @Test
    void filesMatchingPrefixAndSuffixComeOldestFirst(@TempDir Path dir) throws Exception {
        String[] names = {"list_1_b.json", "list_1_a.json", "bio_1_c.json", "list_1_d.txt"};
        long t = 1_600_000_000_000L;
        for (String n : names) {
            File f = Files.writeString(dir.resolve(n), "[]").toFile();
            // Times are set 10 seconds apart in array order, so the expected order, b before a,
            // follows age rather than name.
            f.setLastModified(t);
            t += 10_000;
        }
        List<String> seen = new ArrayList<>();
        int n = new FiledirIter(dir.toString()).perform((fname, p) -> {
            seen.add(new File(fname).getName());
            return 0;
        }, "list_", ".json", null);

        assertEquals(2, n);
        assertEquals(List.of("list_1_b.json", "list_1_a.json"), seen);
        assertEquals(0, new FiledirIter(dir.resolve("missing").toString()).perform((f, p) -> 0, "", "", null));
    }
}
