/*
 * Implements Device's list operations on top of per-user primitives. sendUsers, sendBio and getBio
 * each open one context, run a primitive for every entry of the list through Util.jsonIter, close
 * the context and return a count. A null context makes the call return 0 without touching the list
 * or the result.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class DeviceExtended extends Device
{
   public DeviceExtended(JSONObject _config)
   {
      super(_config);
   }

   public abstract Object openContext();
   public abstract void closeContext(Object context);

   public abstract int updateUser(Object context,JSONObject user);
   public abstract int deleteUser(Object context,JSONObject user);
   public abstract int sendUserBio(Object context,JSONObject user);
   public abstract int deleteUserBio(Object context,JSONObject user);
   public abstract int getUserBio(Object context,JSONObject user);
   
   /**
    * An entry with tipo "excluir" has its biometrics and then the user deleted; any other or
    * absent tipo updates the user. Each entry adds a result unless it lacks cod or codigo. Returns
    * inclusions plus deletions, counted whatever the codes.
    */
   public int sendUsers(JSONArray ul, JSONArray result)
   {
      IfaceJSONIter send = new IfaceJSONIter(){
         public int perform(JSONObject user, Object[] args, int[] data)
         {
            Object context = args[0];
            JSONArray result = (JSONArray)args[1];
            int cod_error = 0;
            String operation = null;

            if(user.containsKey("tipo"))
            {
               String tipo = user.get("tipo").toString();
               if(tipo.equals("excluir"))
               {
                  // The deleteUserBio code is discarded; only deleteUser's code is reported.
                  deleteUserBio(context,user);
                  cod_error  = deleteUser(context,user);
                  operation = "exclusao";
                  data[1]++;
               }
               else
               {
                  cod_error  = updateUser(context,user);
                  operation = "inclusao"; 
                  data[0]++;
               }
            }
            else
            {
               cod_error  = updateUser(context,user);
               operation = "inclusao";
               data[0]++;
            }
            
            String msg = makeResultMsg(user,operation,cod_error);
            addResult(user,result,msg,cod_error);

            return 0;
         }
      };

      Object context = openContext();
      if(context == null) return 0;
      
      int count[] = {0,0}; // inc, del
      Util.jsonIter(ul,send,new Object[]{context,result},count);

      closeContext(context);
      return count[0] + count[1];
   }
   
   /**
    * Sends each entry's biometrics and adds an "inclusao bio" result. The count includes sends
    * that returned an error code.
    */
   public int sendBio(JSONArray bl,JSONArray result)
   {
      IfaceJSONIter send = new IfaceJSONIter(){
         public int perform(JSONObject user, Object[] args, int[] data)
         {
            Object context = args[0];
            JSONArray result = (JSONArray)args[1];
            int cod_error = 0;

            cod_error = sendUserBio(context,user);
            String msg = makeResultMsg(user,"inclusao bio",cod_error);
            addResult(user,result,msg,cod_error);

            data[0]++;

            return 0;
         }
      };

      Object context = openContext();
      if(context == null) return 0;
      
      int count[] = {0};
      Util.jsonIter(bl,send,new Object[]{context,result},count);

      closeContext(context);
      return count[0];
   }
   
   /**
    * Counts the entries for which getUserBio returns 0. processPrebio treats a count below one for
    * a single user as failure.
    */
   public int getBio(JSONArray ul)
   {
      IfaceJSONIter get = new IfaceJSONIter(){
         public int perform(JSONObject user, Object[] args, int[] data)
         {
            Object context = args[0];
            
            if(getUserBio(context,user) == 0) data[0]++;
            
            return 0;
         }
      };

      Object context = openContext();
      if(context == null) return 0;
      
      int count[] = {0};
      Util.jsonIter(ul,get,new Object[]{context},count);

      closeContext(context);

      return count[0];
   }
}
