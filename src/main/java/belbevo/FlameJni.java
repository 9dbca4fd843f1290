package belbevo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads and keeps in memory the bridge to the native C wrappers.
 * * The native shared or dynamic linked library will be bundled in the jar of this library
 * * You don't have to worry about loading the native library, it will be extracted (at the first load action) and put into the "~/.insane/jni" folder
 * This works on Linux and Windows operating systems.
 */
public class FlameJni {

    /**
     * Return the first (2-)norm from the SVD factors
     * 
     * ~~~mtlb
     * [U,S,V] = svd(A);
     * n = S(1,1)
     * ~~~
     */

    public static native double flameSvdNorm2(double[] a, int lda, int ldb);

    /**
     * Return the condition number of A in the 2-norm
     * 
     * ~~~mtlb
     * [U,S,V] = svd(A);
     * n = s(1,1)/s(end,1)
     * ~~~
     */

    public static native double flameSvdCond2Norm(double[] a, int lda, int ldb);

    /**
     * Solve a linear system of equations A x = b
     */

    public static native double[] flameLU2(double[] a, double r[], double[] result, int flags, int rand) ;

    /**
     * Solve a linear system of equations A x = b
     *
     * @param a is the input matrix (double).
     * @param b is the input vector (double) representing the right-hand side.
     * @param result is the result vector of the linear system.
     */

    public static native double[] flameLU(double[] a, double[] b, double[] result);

    
    static
    {
      // Extract the bundled native library for this OS and load it
      try
      {
        // "./tmplib" is used only when user.home is unset and resolves against the working
        // directory.
        String tempNativeLibraryTargetDirectory = System.getProperty("user.home", "./tmplib");
        
        // Create base directory for native library
        File tempNativeLibraryTargetDir = new File(tempNativeLibraryTargetDirectory);
        if (!tempNativeLibraryTargetDir.isDirectory())
        {
          tempNativeLibraryTargetDir.mkdirs();
          // Checking again after mkdirs also accepts a directory that another process created at
          // the same moment.
          if (!tempNativeLibraryTargetDir.isDirectory())
          {
            throw new IOException("Unable to create temporary directory " + tempNativeLibraryTargetDir);
          }
        }
        
        // Create another sub-directory below
        tempNativeLibraryTargetDirectory = tempNativeLibraryTargetDirectory + File.separator + ".insane" + File.separator + "jni";
        // For a home of "/home/u" this gives "/home/u/.insane/jni".
        tempNativeLibraryTargetDir = new File(tempNativeLibraryTargetDirectory);
        if (!tempNativeLibraryTargetDir.isDirectory())
        {
          tempNativeLibraryTargetDir.mkdirs();
          if (!tempNativeLibraryTargetDir.isDirectory())
          {
            throw new IOException("Unable to create temporary directory " + tempNativeLibraryTargetDir);
          }
        }
        
        // Choose the resource directory for the current OS
        String jniNativeDirectoryName = "natives/linux_64/";
        if (OsHelper.isWindows())
        {
          jniNativeDirectoryName = "natives/windows_64/";
        }
        else if (OsHelper.isMac())
        {
          jniNativeDirectoryName = "natives/mac_64/";
        }
        
        // Any os.name that matches the Linux check loads the .so from the directory chosen above.
        // On macOS, or on a name matching no check, nothing is loaded and no error is raised here.
        if (OsHelper.isLinux())
        {
          extractAndLoadFile("libinsaneflame.so", jniNativeDirectoryName, tempNativeLibraryTargetDirectory);
        }
        else if (OsHelper.isWindows())
        {
          extractAndLoadFile("libinsaneflame_win64.dll", jniNativeDirectoryName, tempNativeLibraryTargetDirectory);
        }
        else if (OsHelper.isMac())
        {
          // Nothing is loaded on macOS
        }
        
      }
      catch (Exception e) // Catch exception if any
      {
        e.printStackTrace();
        // Any failure here ends the whole JVM with status 1 during class initialisation, so the
        // first use of FlameJni can terminate the application.
        System.exit(1);
      }
    }

    
    /**
     * Extract a file from a jar resource and load it as native library.
     * <p>
     * If a file with such a name already exists, it will not be overwritten.
     *
     * @param filename File name
     * @param source Source directory
     * @param destination Local directory for destination
     * 
     * @throws IOException IO Exception
     */
    private static void extractAndLoadFile(String filename, String source, String destination) throws IOException, FileNotFoundException, Exception
    {
      // The source needs no separator because the resource directory ends in "/". Resource paths
      // use "/" on every OS, while the destination uses File.separator.
      extractFile(source + filename, destination + File.separator + filename);
      File libPath = new File(destination, filename);
      // Runtime.load requires an absolute path, unlike loadLibrary.
      Runtime.getRuntime().load(libPath.getAbsolutePath());
    }
    
    /**
     * Extract libary file from jar and load it.
     * <p>
     * If a file with such a name already exists, it will not be overwritten.
     *
     * @param name Library name
     * @param source Source directory
     * @param destination Local directory for destination
     * 
     * @throws IOException IOException
     */
    private static void extractAndLoadLibrary(String name, String source, String destination) throws IOException, FileNotFoundException, Exception
    {
      // This maps "foo" to "libfoo.so" on Linux and "foo.dll" on Windows.
      String libraryFileName = System.mapLibraryName(name);
      extractAndLoadFile(libraryFileName, source, destination);
    }
    
    /**
     * Extract stream from jar resource.
     * <p>
     * If a file with such a name already exists, it will not be overwritten.
     *
     * @param source Source name
     * @param destination Local file path for destination
     * 
     * @throws IOException IO Exception
     */
    private static void extractFile(String source, String destination) throws IOException, FileNotFoundException, Exception
    {
      // The context loader is preferred, and the class's own loader serves threads that have none.
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if (loader == null)
      {
        loader = FlameJni.class.getClassLoader();
      }
      
      // An existing file is reused as it is and never replaced, so extraction happens only when
      // the file is absent.
      if (!new File(destination).exists())
      {
        // The copy goes to a temporary file that is renamed only once complete, so a copy that
        // fails midway never leaves a partial file at the destination to be reused.
        File outfile = new File(destination);
        File tmpfile = File.createTempFile(outfile.getName(), ".tmp", outfile.getParentFile());
        tmpfile.deleteOnExit();
        // This yields null when the resource is absent from the jar. The copy then fails and the
        // static block exits.
        try (InputStream inStream = loader.getResourceAsStream(source);
             OutputStream outStream = new FileOutputStream(tmpfile))
        {
          copyBetweenStreams(inStream, outStream);
        }
        Files.move(tmpfile.toPath(), outfile.toPath(), StandardCopyOption.ATOMIC_MOVE);
        
        // The file is removed only on normal JVM exit. A killed process leaves it in place, and
        // the next run reuses it.
        outfile.deleteOnExit();
      }
    }
    
    /**
     * Copy from input stream to output stream.
     *
     * @param inStream Input stream
     * @param outStream Output stream
     * @throws Exception
     */
    private static void copyBetweenStreams(InputStream inStream,
            OutputStream outStream)
            throws Exception
    {
      byte[] buffer = new byte[1000000];
      int len;
      
      while ((len = inStream.read(buffer)) != -1)
      {
        // A read may fill only part of the buffer, so only len bytes are written.
        outStream.write(buffer, 0, len);
      }
    }
    
    /**
     * OS helper
     */
    private static class OsHelper
    {
      
      public final static boolean isLinux()
      {
        if (System.getProperty("os.name").toLowerCase().indexOf("nix") >= 0 ||
                System.getProperty("os.name").toLowerCase().indexOf("nux") >= 0 ||
                System.getProperty("os.name").toLowerCase().indexOf("aix") >= 0)
        {
          return true;
        }
        return false;
      }
      
      public final static boolean isWindows()
      {
        if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0)
        {
          return true;
        }
        return false;
      }
      
      public final static boolean isMac()
      {
        if (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0)
        {
          return true;
        }
        return false;
      }
      
      public final static int jvmBits()
      {
        // Only an exact "x86" or "i386" counts as 32-bit, so "amd64" or "aarch64" give 64.
        if (System.getProperty("os.arch").toLowerCase().equals("x86"))
        {
          return 32;
        }
        if (System.getProperty("os.arch").toLowerCase().equals("i386"))
        {
          return 32;
        }
        return 64;
      }
      
    }
    
}
