package it.sellatec.ellips.fp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Adds a jar to the system class path at run time. This works only where the system class loader
 * is a URLClassLoader (Java 8 and older); elsewhere, and for a missing file, IOException is thrown.
 */
public class ClassPathHacker
{
  public static void addFile(String s) throws IOException
  {
    addFile(new File(s));
  }

  public static void addFile(File f) throws IOException
  {
    if (!f.isFile())
      throw new FileNotFoundException(f.getPath());
    addURL(f.toURI().toURL());
  }

  public static void addURL(URL u) throws IOException
  {
    ClassLoader sysloader = ClassLoader.getSystemClassLoader();
    if (!(sysloader instanceof URLClassLoader))
      throw new IOException("Error, could not add URL to system classloader");
    try
    {
      Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
      method.setAccessible(true);
      method.invoke(sysloader, u);
    }
    catch (Exception e)
    {
      throw new IOException("Error, could not add URL to system classloader", e);
    }
  }
}
