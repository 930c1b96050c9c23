package com.pritadex.utils;

import java.io.IOException;

public interface IfaceFilePerform {

    /**
     * Called by FiledirIter.perform with the full path of each matching file.
     */
    public int filePerform(String fname, Object p) throws IOException;
}
