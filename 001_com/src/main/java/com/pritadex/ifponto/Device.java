/*
 * Drives one time-clock device as a polling thread. The constructor reads the device number,
 * address, paths and tuning values from a JSON config. run() first reads the device clock and may
 * sync it, then loops until the config gains a "suspended" key or a fatal error occurs. Each pass
 * fetches events until a pass yields none, keeping the last event sequence number (NSR) in
 * conf/<nro>.nsr and writing status and offline-event files under path_log and path_off. It then
 * pushes queued batch files and online user requests to the device and saves their results,
 * delegating device-specific work to abstract methods and native calls.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class Device extends Verbosity implements Runnable
{
   /**
    * Shared adapters that let sendBatchRequest treat list_ batches (sendUsers) and bio_ batches
    * (sendBio) the same way. They are created by the first constructor call whose config has a
    * "nro" key.
    */
   private static IfaceListPerform list = null;
   private static IfaceListPerform bio = null;
   protected boolean centralizador = false;
   /**
    * Holds the list of users collected for the prebio batch currently being processed;
    * processPrebio replaces it for each batch.
    */
   protected JSONArray jbiousers = null;
   protected JSONObject config = null;
   /**
    * Used as the pause before each event fetch and between phases of a run() pass.
    */
   protected int internal_delay = 2; // sleep (segundos)
   /**
    * Sequence number of the last event record, kept in conf/<nro>.nsr. It is reset to 1 when that
    * file is missing or holds no number.
    */
   protected int currentNSR = 0;
   protected long nativeptr = 0;
   protected User users = null;
   /**
    * Added to the host clock by setTime_in before it is compared with the device clock.
    */
   protected int timediff = 0; // horas
   protected String nro = "0";
   protected String port = "";
   protected String ip = "";
   protected String path_log = "log";
   protected String path_off = "off";
   
   private static void initListPerform()
   {
      list = new IfaceListPerform(){
         @Override
         public int perform(Device dev, JSONArray ul, JSONArray result, Object[] args)
         {
            return dev.sendUsers(ul, result);
         }
      };
      bio = new IfaceListPerform(){
         @Override
         public int perform(Device dev, JSONArray ul, JSONArray result, Object[] args)
         {
            return dev.sendBio(ul, result);
         }
      };
   }
   
   /**
    * Returns early with defaults when the config is null or lacks "nro", so the static adapters
    * and the id stay unset. The numeric keys share one try block, so a bad value stops the
    * remaining settings. For example, a non-numeric "timediff" leaves centralizador, verbosity and
    * internal_delay at their defaults.
    */
   public Device(JSONObject _config)
   {
      config = _config;
      
      if(config == null)
      {
         return;
      }
      if(!config.containsKey("nro"))
      {
         return;
      }
      
      if(list == null)
      {
         initListPerform();
      }
      
      nro = config.get("nro").toString();
      setId(nro);

      if(config.containsKey("ip"))
      {
         ip = config.get("ip").toString().trim();
      }
      if(config.containsKey("porta"))
      {
         port = config.get("porta").toString().trim();
      }
      if(config.containsKey("PATH_LOG"))
      {
         path_log = config.get("PATH_LOG").toString().trim();
      }
      if(config.containsKey("PATH_OFF"))
      {
         path_off = config.get("PATH_OFF").toString().trim();
      }

      try
      {
         // The NSR is loaded before any setting is parsed, so an IOException here also skips every
         // setting below.
         loadNSR();
         if(config.containsKey("timediff"))
         {
            timediff = Integer.parseInt(config.get("timediff").toString());
         }
         if(config.containsKey("centralizador"))
         {
            if(config.get("centralizador").toString().equals("1"))
            {
               centralizador = true;
            }
         }
         if(config.containsKey("verbosity"))
         {
            setLevel(Integer.parseInt(config.get("verbosity").toString()));
            verbose("verbosity: " + getLevel());
         }
         if(config.containsKey("internal_delay"))
         {
            internal_delay = Integer.parseInt(config.get("internal_delay").toString());
         }
      }
      catch(NumberFormatException ignore){}
      catch(IOException e)
      {
         verboseWARN("Falha ao tentar obter ultimo currentNSR.");
      }
   }
   
   /**
    * Decodes the "template" strings of the array's entries into byte arrays for one vendor. An
    * entry without a "vendor" key counts only for "suprema", which is also the vendor used when
    * none is given. "encode" selects hex (the default), b64 or raw, and entries with an unknown or
    * undecodable encoding are logged and skipped. Returns null for an empty array or when nothing
    * was decoded.
    */
   protected byte[][] getTemplates(final JSONArray jarray,String vendor)
   {
      IfaceJSONIter tmpl = new IfaceJSONIter(){
         public int perform(JSONObject e, Object[] args, int[] data)
         {
            Verbosity ver = (Verbosity)args[0];
            byte[][] t = (byte[][])args[1];
            String vendor = (String)args[2];
            byte[] b = null;
            String encode = "hex"; // hex padrao 
            String[] required = {"template"};
            
            for(String _key : required)
            {
               if(!e.containsKey(_key)) return 0;
            }
            
            if(e.containsKey("vendor"))
            {
               String template_vendor = e.get("vendor").toString();
               if(!template_vendor.equals(vendor)) return 0;
            }
            else
            {
               if(!vendor.equals("suprema")) return 0;
            }

            if(e.containsKey("encode"))
            {
               encode = e.get("encode").toString();
            }

            if(encode.equals("hex"))
            {
               b = Util.hex2byte(e.get("template").toString());
            }
            else if(encode.equals("b64"))
            {
               b = Util.base642byte(e.get("template").toString());
            }
            else if(encode.equals("raw"))
            {
               b = e.get("template").toString().getBytes();
            }
            else
            {
               ver.verboseERROR("Template encode '" + encode + "' nao implementado.");
               return 0;
            }
            
            if(b == null)
            {
               ver.verboseERROR("Template encode '" + encode + "' corrompido.");
               return 0;
            }
            
            // data[0] is the next free slot in t and, at the end, the number of decoded templates.
            t[data[0]] = b;
            data[0]++;
            return 0;
         }
      };
      
      // t is sized for every entry, so the copy below trims it to the filled slots. For example, 3
      // entries with one skipped give a 2-element result.
      int i = jarray.size();
      
      if(i < 1) return null;

      if(vendor == null)
      {
         vendor = "suprema";
      }
      
      int[] data = {0};
      byte[][] t = new byte[i][];
      
      Util.jsonIter(jarray,tmpl,new Object[]{this,t,vendor},data);
      
      if(data[0] < 1)
      {
         return null;
      }
      else
      {
         byte[][] n = new byte[data[0]][];
         for(i = 0; i < data[0]; i++)
         {
            n[i] = t[i];
         }
         return n;
      }
   }
   
   public String getNro()
   {
      return nro;
   }
   
   public int getNsr()
   {
      return currentNSR;
   }
   
   private String getNSRFilename()
   {
      return "conf" + File.separator + nro + ".nsr";
   }
   
   /**
    * A missing file or a non-numeric first line sets currentNSR to 1. An empty file gives a null
    * line and leaves currentNSR unchanged. Other IOExceptions reach the caller.
    */
   protected void loadNSR() throws IOException
   {
      FileReader fileReader;
      BufferedReader bufferedReader;
      String nsr = "";
      try
      {
         fileReader = new FileReader(getNSRFilename());
         bufferedReader = new BufferedReader(fileReader);
         nsr = bufferedReader.readLine();
         bufferedReader.close();
         fileReader.close();
         if(nsr != null) currentNSR = Integer.parseInt(nsr);
      }
      catch(NumberFormatException e)
      {
         currentNSR = 1;
         verboseERROR("Falha ao tentar ler NSR: " + nsr);
      }
      catch(FileNotFoundException e)
      {
         currentNSR = 1;
      }
   }
   
   /**
    * Overwrites the file with the number and a newline, the form loadNSR reads back with readLine.
    */
   protected void saveNSR() throws IOException
   {
      FileOutputStream fileOutputStream;
      DataOutputStream dataOutputStream;
      
      fileOutputStream = new FileOutputStream(getNSRFilename());
      dataOutputStream = new DataOutputStream(fileOutputStream);
      dataOutputStream.writeBytes(String.valueOf(currentNSR) + "\n");
      dataOutputStream.close();
      fileOutputStream.close();
   }
   
   public String getUsersFilename()
   {
      return "conf" + File.separator + "users_" + nro + ".jdat";
   }
   
   /**
    * A ClassNotFoundException while reading the stored users is logged and yields null.
    */
   protected User loadUsers()
   {
      String filename = getUsersFilename();
      User user = null;
      try
      {
         user = User.load(filename);
      }
      catch(ClassNotFoundException e)
      {
         verboseERROR("Arquivo corrompido: " + filename);
         verboseERROR(e.getMessage());
      }
      return user;
   }
   
   public abstract void getInfo(JSONObject config);
   public abstract Date getTime();
   public abstract boolean setTime(int timediff_hours);
   public abstract int sendUsers(JSONArray ul, JSONArray result);
   public abstract JSONArray getUsers();
   public abstract int sendBio(JSONArray bl, JSONArray result);
   public abstract int getBio(JSONArray result);
   public JSONArray getBioList()
   {
      return null;
   }
   public abstract int getEvents(JSONArray result);

   /**
    * Seconds run() sleeps after each full pass. A negative value from an override ends the thread.
    */
   protected int getEndIterDelay()
   {
      return 30;
   }
   
   public static native long initC(String basepath);
   public static native String getModelsC(String basepath);

   public native long        deviceNewC(String json);
   public native void        deviceFreeC(long deviceptr);
   public native long        getTimeC(long basepath, long deviceptr);
   public native void        setTimeC(long deviceptr, int timediff);
   public native String      getInfoC(long deviceptr, long len);
   
   public native String      getEventsC(long deviceptr, int currentNSR);
   public native String      sendUsersC(long deviceptr, String jul);
   public native String      getUsersC(long deviceptr);

   public native String      sendBioC(long deviceptr, String jbl);
   public native String      getBioC(long deviceptr, String jul);

   protected native int      getEndIterDelayC(long deviceptr);
   
   protected void saveUsers()
   {
      String filename = getUsersFilename();
      try
      {
         if(users != null) users.save(filename);
      }
      catch(IOException e0)
      {
         verboseERROR("Falha ao salvar: " + filename);
      }
   }

   /**
    * Takes the device time in Unix seconds. now is rebuilt from the shifted seconds so the log
    * line shows the host time after the timediff-hour shift. For example, a timediff of -3 and a
    * device 60 s away from that shifted time triggers setTime. Returns false only when that set
    * fails.
    */
   protected boolean setTime_in(long unixtime_seg)
   {
      Date now = new Date();
      long now_seg = now.getTime()/1000 + (timediff * 3600);
      now.setTime(now_seg * 1000);
      
      if(Math.abs(now_seg - unixtime_seg) > 50) // diferenca menor que 50 segundos nao considerar sinc
      {
         if(!setTime(timediff))
         {
            return false;
         }
         verboseINFO("Ajustada => " + now);
      }
      return true;
   }
   
   /**
    * Writes to path_off as result_<nro>_<millis>.json. A null or empty array writes nothing.
    */
   protected void saveResults(JSONArray result) throws IOException
   {
      if(result == null || result.size() < 1) return;

      Date now = new Date();
      String filename = path_off + File.separator + "result_" + nro + "_" + now.getTime() + ".json";
      FileWriter fileWriter = new FileWriter(filename);
      fileWriter.write(result.toJSONString());
      fileWriter.close();
   }
   
   /**
    * For each response in jresponse, takes the first IFPONTO_config.IDs key it holds and searches
    * jresult for an entry that has cod, codigo, nome and the same value under that key. On a match
    * it copies cod and codigo into the response and adds a status text built from the entry's name
    * and the message for the response's cod_error. data[0] counts the matched responses.
    */
   protected static void fillResult(JSONArray jresult,JSONArray jresponse)
   {
      final IfaceJSONIter find = new IfaceJSONIter(){
         public int perform(JSONObject reg, Object[] args, int[] data)
         {
            JSONObject resp = (JSONObject)args[0];
            String val = null;
            String id = null;

            for(String key : IFPONTO_config.IDs)
            {
               if(resp.containsKey(key))
               {
                  id = key;
                  val = resp.get(id).toString();
                  break;
               }
            }
            if(val == null)
            {
               return 1;
            }

            String[] required = {"cod","codigo","nome",id};
            for(String key : required)
            {
               if(!reg.containsKey(key)) return 0;
            }
            
            if(!reg.get(id).equals(val))
            {
               return 0;
            }
            
            // A response that matches must carry a numeric cod_error for the message lookup.
            String status = "ID: " + val + " - Nome: " + reg.get("nome") + " - " + IFPONTO_config.getMsg(Integer.parseInt(resp.get("cod_error").toString()));
            resp.put("cod"   , reg.get("cod"));
            resp.put("codigo", reg.get("codigo"));
            resp.put("status", status);
            data[0]++;
            return 1;
         }
      };
      
      IfaceJSONIter find_iter = new IfaceJSONIter(){
         public int perform(JSONObject respCell, Object[] args, int[] data)
         {
            JSONArray cachedResult = (JSONArray)args[0];
            
            Object[] findArgs = {respCell};
            Util.jsonIter(cachedResult,find,findArgs,data);
            return 0;
         }
      };
      
      int[] data = {0};
      Util.jsonIter(jresponse,find_iter,new Object[]{jresult},data);
   }
   
   /**
    * A user lacking cod or codigo adds nothing, so the result list can be shorter than the user
    * list.
    */
   protected void addResult(JSONObject user,JSONArray result,String msg,int cod)
   {
      JSONObject jobj = new JSONObject();
      
      String[] required = {"cod","codigo"};
      for(String key : required)
      {
         if(!user.containsKey(key)) return;
      }
      
      jobj.put("cod"      , user.get("cod"));
      jobj.put("codigo"   , user.get("codigo"));
      jobj.put("status"   , msg);
      jobj.put("cod_error", cod);
      
      result.add(jobj);
   }
   
   /**
    * Returns the key name, not its value, taken from the first IFPONTO_config.IDs entry the object
    * contains. Returns null for a null object or when no key matches.
    */
   public static String getID(JSONObject jobj)
   {
      if(jobj == null) return null;

      for(String key : IFPONTO_config.IDs)
      {
         if(jobj.containsKey(key))
         {
            return key;
         }
      }

      return null;
   }

   /**
    * Builds "<key>: <value> <operation> - <message for cod>" from the user's first ID key. A user
    * with no ID key is logged and gives null, which addResult then stores as the status.
    */
   protected String makeResultMsg(JSONObject user,String operation,int cod)
   {
      String id = getID(user);
      
      if(id == null)
      {
         verboseERROR("Nenhum ID encontrado: " + user.toString());
         return null;
      }
      String val = user.get(id).toString();
      return id + ": " + val + " " + operation + " - " + IFPONTO_config.getMsg(cod);
   }

   /**
    * Stores msg in the config so the status file reports it; a failed write is only logged.
    */
   protected void updateStatus(String msg)
   {
      try
      {
         config.put("msg", msg);
         updateStatus();
      }
      catch(IOException e)
      {
         verboseERROR("Falha ao tentar atualizar status.");
      }
   }
   
   /**
    * Stamps the config with the current Unix seconds under unixtime and ultimo_contato and mirrors
    * msg into notificacoes. msg defaults to a communication-failure text when absent. The whole
    * config is then written to path_log/status_<nro>.json, replacing the previous file.
    */
   protected void updateStatus() throws IOException
   {
      long unixtime = (new Date()).getTime()/1000;
      config.put("unixtime", unixtime);
      config.put("ultimo_contato", unixtime);
      if(!config.containsKey("msg")) config.put("msg", "Falha comunicacao...");
      config.put("notificacoes", config.get("msg"));
      String filename = path_log + File.separator + "status_" + nro + ".json";
      FileWriter fw = new FileWriter(filename);
      fw.write(config.toJSONString());
      fw.close();
   }
   
   /**
    * Accepts nsr as the new sequence number only between 2 and 1999999 and persists it; otherwise
    * the loaded value stays. msg is removed after the status write, so a later updateStatus() with
    * no new msg falls back to the failure text.
    */
   protected void updateOffs(JSONArray offline,int nsr) throws IOException
   {
      if(nsr > 1 && nsr < 2000000)
      {
         currentNSR = nsr;
         saveNSR();
      }
      config.put("ultimo_nsr", getNsr());
      config.put("notificacoes", "nsr: " + getNsr() + " - ONLINE");
      if(!config.containsKey("msg")) config.put("msg", "nsr: " + getNsr() + " - ONLINE");
      verboseINFO("NSR: " + getNsr() + " (" + nsr + ")");
      updateStatus();
      config.remove("msg");
      
      int i = offline.size();
      if(i < 1) return;
      String filename;
      
      Date now = new Date();
      // Events are written to a .tmp file and then renamed, so the off_ file only appears once it
      // is complete. A failed rename is logged and leaves the .tmp file in place.
      filename = path_off + File.separator + "off_" + nro + "_" + now.getTime() + ".json";
      
      File f0 = new File(filename);
      File f1 = new File(filename + ".tmp");
      
      FileWriter fw = new FileWriter(f1);
      fw.write(offline.toJSONString());
      fw.close();
      if(!f1.renameTo(f0))
      {
         verboseERROR("Falha ao tentar renomear arquivo temporario: " + filename);
      }
   }
   
   /**
    * Drains prebio_ batches, which are looked up with an empty device number. Each user in a batch
    * is passed alone to getBio, and users whose entry then holds a non-empty "templates" array are
    * collected into that batch's list. Every batch is marked DONE, and the method returns 0 in
    * every case.
    */
   public int processPrebio()
   {
      final IfaceJSONIter get = new IfaceJSONIter()
      {
         public int perform(JSONObject user, Object[] args, int[] data)
         {
            if(!user.containsKey("templates")) return 0;
            if(((JSONArray)user.get("templates")).size() < 1) return 0;

            jbiousers = (JSONArray)args[0];
            jbiousers.add(user);
            
            return 0;
         }
      };
      final IfaceJSONIter iter = new IfaceJSONIter()
      {
         public int perform(JSONObject user, Object[] args, int[] data)
         {
            JSONArray ul = new JSONArray();
            ul.add(user); // Compatibilidade com getBio
            if(getBio(ul) < 1)
            {
               return -1;
            }
            else
            {
               jbiousers = (JSONArray)args[0];
               Object[] get_args = {jbiousers};
               Util.jsonIter(ul, get,get_args,null);
               data[0]++;
               return 0;
            }
         }
      };
      
      int count = 0;
      BatchRequest br = null;
      while(true)
      {
         // The loop ends only when no prebio_ batch remains; each batch is marked DONE below.
         br = BatchRequest.getByNro("","prebio_");
         if(br == null) break;
         
         updateStatus("Processando: " + br.filename);
         
         verboseINFO(br.filename + " processando...");
         
         JSONArray ujlist = new JSONArray();
         Object[] args = {ujlist};
         int[] data = {0};
         
         Util.jsonIter(br.json, iter,args,data);
         
         long ms = (new Date()).getTime();
         // Routes the file by owner. A batch for this device (br.nro equals nro) is written only
         // to path_off, and a batch for another device only to path_log, provided the two paths
         // differ. An empty list writes nothing.
         for(String path : new String[]{path_log,path_off})
         {
            if(!br.nro.equals(nro) || !path.equals(path_log))
               if(br.nro.equals(nro) || !path.equals(path_off))
               {
                  String filename = path + File.separator + "bio_" + br.nro + "_" + ms + ".json";
                  if(ujlist.size() > 0)
                  {
                     Util.saveJSONArray(this, ujlist, filename);
                  }
               }
         }
         
         br.state = BatchRequest.State.DONE;
         count++;
      }
      
      return 0;
   }
   
   /**
    * Drains this device's list_ batches through sendUsers, then its bio_ batches through sendBio,
    * saving each batch's results. A batch is marked DONE when the call reports a count above zero,
    * else FAIL. count restarts for each prefix, so the value returned counts bio_ batches only.
    */
   private int sendBatchRequest()throws IOException,NoSuchMethodException,IllegalAccessException
   {
      int count = 0;
      BatchRequest br = null;
      IfaceListPerform iface = null;
         
      for(Object[] param : new Object[][]{{"list_",list},{"bio_",bio}})
      {
         String prefix = (String)param[0];
         iface = (IfaceListPerform)param[1];
         count = 0;
         while(true)
         {
            br = BatchRequest.getByNro(nro, prefix);
            if(br == null) break;
            
            verboseINFO(br.filename + " processando...");
            
            JSONArray result = new JSONArray();
            int resp_count = iface.perform(this,br.json,result,new Object[]{br});
                  
            saveResults(result);
            
            if(resp_count > 0)
            {
               br.state = BatchRequest.State.DONE;
            }
            else
            {
               br.state = BatchRequest.State.FAIL;
            }
            count++;
         }
      }
      return count;
   }
   
   /**
    * Handles pending online requests one by one. A null user list marks the request FAIL and an
    * empty list marks it DONE. Otherwise the users are sent, and the request is DONE only when
    * results exist and every cod_error is "0".
    */
   private int sendOnlineRequest()throws IOException
   {
      int count = 0;
      UserWebRequest online_request = null;
      
      while(true)
      {
         online_request = UserWebRequest.onlineRequestGetByNro(nro);
         if(online_request == null) break;
         
         JSONArray result = new JSONArray();
         JSONArray users = online_request.getUsers();
         
         if(users == null)
         {
            online_request.setState(UserWebRequest.State.FAIL);
         }
         else if(users.size() < 1)
         {
            online_request.setState(UserWebRequest.State.DONE);
         }
         else
         {
            sendUsers(users,result);
            saveResults(result);

            if(result.size() > 0)
            {
               UserWebRequest.State state = UserWebRequest.State.DONE;
               for(Object obj : result)
               {
                  if(!((JSONObject)obj).get("cod_error").toString().equals("0"))
                  {
                     state = UserWebRequest.State.FAIL;
                     break;
                  }
                  else
                  {
                     state = UserWebRequest.State.DONE;
                  }
               }
               online_request.setState(state);
            }
            else
            {
               online_request.setState(UserWebRequest.State.FAIL);
            }
         }
         
         count++;
      }
      return count;
   }

   public void labeledVerboseDEBUG(String msg, String label)
   {
      verboseDEBUG(String.format("%s:: %s", label, msg));
   }

   /**
    * Fetches events again while the last pass returned any. The NSR is reloaded from file before
    * each fetch, so the value updateOffs saved is where the next fetch starts. A negative
    * getEvents result is returned at once and makes run() end the thread.
    */
   private int getEventsLoop() throws IOException,InterruptedException
   {
      int items = 0;
      int n = 0;
      int last_nsr = 0;
      JSONArray jarray = null;

      do // Repete enquanto houver eventos recuperados
      {
         Thread.sleep(internal_delay*1000);

         jarray = new JSONArray();
         
         loadNSR();
         verboseINFO("Recupera NSR: " + getNsr());
         
         n = getEvents(jarray);
         if(n < 0) return n; // Nao conseguiu obter lista de eventos
         updateOffs(jarray,n); // atualiza status
         
         // Caso recuperou eventos deve ter 'n' maior que 0 e o 'n' do jarray deve ser maior que 0
         // de modo a conferir integridade do dados
         items = jarray.size();
         // Events came back but the NSR did not move since the previous pass, for example 500 on
         // two passes in a row. The loop waits 30 s and stops instead of rereading the same
         // records.
         if(n > 0 && items > 0)
         {
            if(last_nsr == getNsr()) // Indica registro corrompido
            {
               verboseWARN("Possível registro corrompido.");
               Thread.sleep(30 * 1000);
               break;
            }
         }
         
         last_nsr = getNsr();
         
      } while(items > 0);
      return items;
   }
   
   /**
    * Reads the device clock once. No clock means no link, so status is written, the device's
    * queued batches are cleared and the thread ends; a missing native library also ends it. Time
    * sync runs unless SYNCTIME starts with "0", and a failed set ends the thread. After that, an
    * IOException in a pass is logged and the loop continues, while an interrupt or a reflection
    * error ends it.
    */
   public void run()
   {
      int n = 0;
      Date date = null;
      
      try
      {
         date = getTime();
         if(date == null)
         {
            getInfo(config);
            updateStatus();
            int deleteQuantity = BatchRequest.clean(nro);
            if(deleteQuantity > 0)
            {
               verboseWARN("Falha comunicacao. (run) - descarrega fila: " + deleteQuantity);
            }
            return;
         }
         else
         {
            Thread.sleep(1000);
         }
      }
      catch(IOException e)
      {
         verboseERROR("Falha ao tentar gravar status.");
         return;
      }
      catch(UnsatisfiedLinkError e)
      {
         return;
      }
      catch(InterruptedException e)
      {
        // An interrupt during the startup pause is only logged, and startup continues.
        verboseFATAL("Thread Fail.");
      }

      verboseINFO("Data/hora: " + date.toString());

      if(Manager.getConfigValue("SYNCTIME").startsWith("0"))
      {
         verboseINFO("Sincronizacao de horario desabilitada.");
      }
      else if(!setTime_in((date.getTime()/1000)))
      {
         verboseINFO("Falha setTime.");
         return;
      }
      
      while(true)
      {
         try
         {
            if(!config.containsKey("suspended"))
            {
               Thread.sleep(internal_delay*1000);
               getInfo(config); //recupera informaçoes "ocasionais"
               if((n = getEventsLoop()) < 0)
               {
                  return; // falha ao obter eventos
               }
               
               Thread.sleep(internal_delay*1000);
          
               // Only a device configured as centralizador processes prebio_ batches, which are
               // shared across devices.
               if(centralizador)
               {
                  processPrebio();
               }
               n = sendBatchRequest();
               n = sendOnlineRequest();
               n = getEndIterDelay();
               if(n < 0) return;
               
               Thread.sleep(n * 1000);
            }
            else
            {
               // Suspenso
               break;
            }
         }
         catch(InterruptedException e)
         {
            verboseFATAL("Thread Fail.");
            return;
         }
         catch(IOException e)
         {
            verboseERROR("Erro ao tentar ler/salvar arquivos.");
            verboseFATAL(e.getMessage());
         }
         catch(NoSuchMethodException e)
         {
            verboseERROR("NoSuchMethodException: " + e.getMessage());
            return;
         }
         catch(IllegalAccessException e)
         {
            verboseERROR("IllegalAccessException: " + e.getMessage());
            return;
         }
      }
      
   }
   
   /**
    * Parses a decimal card number. With more than five digits, the last five digits form the low
    * part and the leading digits are multiplied by 65536. For example, "12345678" gives 45678 +
    * 123*65536 = 8106606. Non-numeric input returns 0.
    */
   public static long convertRFID_nominal2code(String rfid_nominal)
   {
      long rfid_code = 0;
      try
      {
        rfid_code = Long.parseLong(rfid_nominal);
        int size = rfid_nominal.length();
        if(size > 5) // tratamento sobre o nominal
        {
          rfid_code = Long.parseLong(rfid_nominal.substring(size - 5,size)) + 
                      65536L * Long.parseLong(rfid_nominal.substring(0,size - 5));   
        }
      }
      catch(NumberFormatException e)
      {
         rfid_code = 0;
      }
      return rfid_code;
   }

   public static String convertRFID_code2nominal(long rfid_code)
   {
      // Splits the code into bits 16-23 and the low 16 bits, the low part padded to five digits;
      // 8106606 gives "123" and "45678", so "12345678".
      return ((rfid_code & 0x00FF0000) >> 16) +  String.format("%05d", rfid_code & 0x0000FFFF);
   }
}
