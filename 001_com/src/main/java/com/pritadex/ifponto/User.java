package com.pritadex.ifponto;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Users file of a device (conf/users_<nro>.jdat), kept by Java serialization.
 */
public class User implements Serializable
{
   private static final long serialVersionUID = 1L;

   /**
    * Returns null when the file is missing or unreadable.
    */
   public static User load(String filename) throws ClassNotFoundException
   {
      try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(filename)))
      {
         return (User)in.readObject();
      }
      catch(IOException e)
      {
         return null;
      }
   }

   public void save(String filename) throws IOException
   {
      try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filename)))
      {
         out.writeObject(this);
      }
   }
}
