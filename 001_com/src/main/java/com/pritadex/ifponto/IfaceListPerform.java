package com.pritadex.ifponto;

import org.json.simple.JSONArray;

public interface IfaceListPerform
{
   /**
    * Sends the list ul to dev, adding one entry per user to result; returns how many were processed.
    */
   public int perform(Device dev, JSONArray ul, JSONArray result, Object[] args);
}
