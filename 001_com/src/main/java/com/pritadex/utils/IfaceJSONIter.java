package com.pritadex.utils;

import org.json.simple.JSONObject;

public interface IfaceJSONIter {

    /**
     * Called by Util.jsonIter for each element; a non-zero return stops the iteration.
     */
    public int perform(JSONObject obj, Object[] args, int[] data);
}
