package cytalia;

import com.enterprisedt.net.ftp.FTPClient;
import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 This class is the validator for EB (the files, not the data/trait combination). It does
 NOT validate one file independent of all others - that would not be too meaningful - it
 validates more generally that your installation of EB is the same as the original
 installation. Usage is to run it from the RTW folder where your copy of EB is installed.
 It may download a checklist to EB/Validation/ebCheckList.dat, and writes
 ebValidationResults.txt, which is your results file.            <p>
 When used with a parameter "createlist", it will create a checklist file instead from
 your current installation.     <p>
 <p><p>
 This class uses external packages:<ul>
 <li>jzlib, for compression of the checklist
 <li>edtftpj, to retrieve the checklists over FTP
 </ul>
 */

public class ValidateInstall
{
    private static final String LISTFILE_CLEAR = "EB/Validation/ebCheckList.txt";
    private static final String LISTFILE_PACKED = "EB/Validation/ebCheckList.dat";
    private static final String IGNOREFILE = "EB/Validation/ebIgnoreList.txt";
    private static final String RESULTFILE = "ebValidationResults.txt";
    private static final String FTP = "checklists.example";
    private static final String FTP_USER = "anonymous";
    private static final String FTP_PWD = "EB validation";
    private static final String VALIDATION_LISTS = "validationlistsEB12.txt";
    // both walks visit a folder's entries in this order, so that a checklist from another machine matches
    private static final Comparator<File> LISTING_ORDER = Comparator.comparing(f -> f.getPath().toLowerCase());

    private MD5CheckedFile[] expectedFileList;
    private String[] ignoreList;
    private boolean isTest;

    private void initFields()
    {
        expectedFileList = null;
        ignoreList = null;
        isTest = false;
    }

 // EB Constructor ============================================>
 // Purpose: Create it
 // Variables: none
 // Pseudocode:
 //  read in the ignore list
    public ValidateInstall() throws Exception
    {
      initFields();
      getIgnoreList();
    }

 // validateInstall ===========================================>
 // Purpose: Does everything. Regardless of whether this ran
 //          coming from main() or it is the calling Jet.
 // Variables: none
 // Pseudocode:
 //  get list of files to validate against
 //  travel through the folders, and do a motherfucking
 //   recursive call for each folder we encounter
 //  for each file, check if it exists in the validation list,
 //   and if so, check the MD5.
 //  compile list of missing files, and do a diff to see what
 //    might have been added (to make it look a little more
 //    advanced)
    public void validateInstall() throws Exception
    {
      System.out.println("Starting validation. This will take a while...");
      try
      { expectedFileList = getExpectedList(); }
      catch (IOException e)
      {
        System.err.println("Cannot validate your install because " +
            "there is no list file to match against.");
        System.err.println("Please make sure you are running the validation from " +
            "the RTW folder where you installed EB.");
        System.err.println("Also you have to download a checklist file, " +
            "this program should be able to do that for you.");
        System.err.println("Press enter to quit.");
        while (System.in.available() > 0)
        { System.in.read(); }
        System.in.read();
        return;
      }
      int expectedIndex = 0;
      ArrayList missing = new ArrayList();
      ArrayList added = new ArrayList();
      ArrayList mismatches = new ArrayList();
      expectedIndex = validate(".", expectedIndex, missing, added, mismatches);
      // add whatever files from expectedFileList are missing to missing list
      //  as we crossed them off but were immediately done after
      //  encountering the last folder
      for (int i = expectedIndex; i < expectedFileList.length; i++)
      { missing.add(expectedFileList[i].filename); }
      // create result file
      BufferedWriter results = new BufferedWriter(new FileWriter(RESULTFILE));
      if (missing.size() == 0 && mismatches.size() == 0)
      {
        if (added.size() == 0)
        {
          results.write("You seem to have a clean install.\r\n" +
                        "No change from the expected files is detected.\r\n");
          System.out.println("You seem to have a clean install.");
        }
        else
        {
          results.write("No changes to the original files seem to " +
                        "have been made, however some are added.\r\n");
          System.out.println("You seem to have a functioning install.");
        }
      }
      else
      {
        results.write("You don't have an original installation; There are changes " +
                      "to files, or some are missing.\r\n" +
                      "However, these may be conscious changes you have made, " +
                      "to remod EB. See below for details.\r\n");
        System.out.println("Changed and/or missing files are detected.");
        System.out.println("See the results file for details.");
      }
      results.write("==========\r\n");
      for (int i = 0; i < missing.size(); i++)
      {
        results.write("Missing file: " + missing.get(i) + "\r\n");
      }
      for (int i = 0; i < mismatches.size(); i++)
      {
        results.write("Changed file: " + mismatches.get(i) + "\r\n");
      }
      for (int i = 0; i < added.size(); i++)
      {
        results.write("Added file: " + added.get(i) + "\r\n");
      }
      results.close();
    }

 // validate ==================================================>
 // Purpose: recursive travel through the actual file structure
 //  vs the expected file list, verify it does match.
 // Variables: Parameters are where in the folder structure are
 //  we, where in the expectedFileList are we, and an
 //  ArrayList for each of missing, added, and mismatched files.
 // Pseudocode:
 //  Make a list of all files and folders in this folder.
 //  Loop through them. For each one we find on disc, check if the filename matches
 //   the filename of the next one in list we expect (by comparing filenames - any
 //   file not included in the list of files we expect will be considered to fail
 //   these requesites).
 //  If not, then check if it is in the remaining part of our list of expected files.
 //   If so, then add in-between to missing files list. If not, add its filename
 //   to the added files list.
 //  Then perform an advance in filename-check (on expectedfilelist).
 //  If the filenames matches an expected filename, check its MD5 checksum. If mismatch,
 //   add it to the mismatches list. Increment expectedIndex also in this case.
 //  End loop
    private int validate(String path, int expectedIndex, ArrayList missing,
          ArrayList added, ArrayList mismatches) throws Exception
    {
      File f = new File(path);
      File[] files = f.listFiles();
      Arrays.sort(files, LISTING_ORDER);
      for (int i = 0; i < files.length; i++)
      {
        String filename = files[i].getPath().toLowerCase();
        if (shouldIgnore(filename))
        { continue; }
        if (files[i].isDirectory())
        {
          expectedIndex = validate(files[i].getPath(), expectedIndex, missing, added, mismatches);
          continue;
        }
        // it's a file
        if (expectedIndex >= expectedFileList.length ||
            !filename.equals(expectedFileList[expectedIndex].filename))
        {
          // Find next occurrence of file in list of expected files
          // Whether it's occurrence zero from the start of the checklist, or
          // whether it's occurrence 100 measured from wherever we are currently.
          int realIndex = searchExpectedList(filename, expectedIndex);
          if (realIndex >= 0) // found it later
          {
            // mark to missing all those between expectedIndex and realIndex
            // in expectedFileList[] that we now realize were missing.
            // then carry on with it as usual.
            for (int j = expectedIndex; j < realIndex; j++)
            { missing.add(expectedFileList[j].filename); }
            expectedIndex = realIndex;
          }
          else
          { added.add(filename); }
        }
        if (expectedIndex < expectedFileList.length &&
            (expectedFileList[expectedIndex].filename).equals(filename))
        {
          // files match. Check checksum.
          String actualMd5 = MD5Checksum.getMD5Checksum(files[i].getPath());
          if (!expectedFileList[expectedIndex].checksum.equals(actualMd5))
          {
            mismatches.add(filename + " (expected checksum " +
                expectedFileList[expectedIndex].checksum + ", got " + actualMd5 + ")");
          }
          expectedIndex++;
        }
      }
      return expectedIndex;
    }

 // searchExpectedList =========================================>
 // Purpose: Search (without an index) where the specified
 //  file is in the expectedFileList list
 // Variables: Name of file, and where to start searching.
 // Pseudocode:
 //  Linear searching in the expectedFileList.
 //  Return -1 if it's not found.
    private int searchExpectedList(String filename, int expectedIndex)
    {
      for (int i = expectedIndex; i < expectedFileList.length; i++)
      {
        if (filename.equals(expectedFileList[i].filename))
        { return i; }
      }
      return -1;
    }

 // shouldIgnore ===============================================>
 // Purpose: Check whether the specified file is part of an
 //  ignore rule
 // Variables: Filename, as it would be encountered during
 //  traversion of the file structure in validate().
 // Pseudocode:
 //  Loop through ignorelist of folders to ignore
 //  Return true for any one that is at the start of this filename
 //  Return false if no part of ignorelist matches it
    private boolean shouldIgnore(String path)
    {
      for (int j = 0; j < ignoreList.length; j++)
      {
        if (path.toLowerCase().indexOf(ignoreList[j]) == 0)
        { return true; }
      }
      return false;
    }

 // getExpectedList ============================================>
 // Purpose: Read in list file (uncompress) and return as MD5CheckedFile objects
 // Variables: None
 // Pseudocode:
 // Create a FileInputStream and read compressed bytes into a
 //  ByteArrayOutputStream. Unpack, split into lines and return the
 //  entries that are not ignored.
    private MD5CheckedFile[] getExpectedList() throws IOException
    {
      FileInputStream r = new FileInputStream(LISTFILE_PACKED);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      while (r.available() > 0)
      { bos.write(r.read()); }
      byte[] bytes = unpack(bos.toByteArray());

      String [] lines = new String(bytes).split("\n");
      ArrayList list = new ArrayList();
      for (int i = 0; i < lines.length; i++)
      {
        String line = lines[i];
        MD5CheckedFile f = new MD5CheckedFile();
        f.filename = line.substring(0, line.indexOf("\u00a4\u00a4")).toLowerCase();
        if (shouldIgnore(f.filename))
        { continue; }
        f.checksum = line.substring(line.indexOf("\u00a4\u00a4") + 2);
        list.add(f);
      }
      r.close();
      MD5CheckedFile[] retur = new MD5CheckedFile[list.size()];
      list.toArray(retur);
      return retur;
    }

 // getIgnoreList ==============================================>
 // Purpose: Read in ignorelist from file
 // Variables: None
 // Pseudocode:
 //  Get buffered reader, read an entry and add to list until all entries are read
 //  Return string[] - or create an empty one if there is no ignorelist file
    private void getIgnoreList()
    {
      try
      {
        BufferedReader r = new BufferedReader(new FileReader(IGNOREFILE));
        String line = null;
        ArrayList ignores = new ArrayList();
        while ((line = r.readLine()) != null)
        { ignores.add(line.toLowerCase()); }
        r.close();
        ignoreList = new String[ignores.size()];
        ignores.toArray(ignoreList);
      }
      catch (IOException e)
      { ignoreList = new String[0]; }
    }

 // EB main ===================================================>
 // Purpose: Validate or create list, depending on parameter
    public static void main(String[] args) throws Exception
    {
      if (args.length > 0 && "createlist".equals(args[0]))
      {
        new ValidateInstall().createList();
      }
      else
      {
        ValidateInstall v = new ValidateInstall();
        v.updateChecklist();
        v.validateInstall();
      }
    }

 // updateChecklist ===========================================>
 // Purpose: Ask the user whether to fetch a new checklist, and if so
 //  let them pick one over FTP and store it as the packed list file.
    private void updateChecklist() throws Exception
    {
        System.out.println("*******************************************************");
        System.out.println("**Feel free to skip reading the stuff above the line.**");
        System.out.println("*******************************************************");
        System.out.println("");
        System.out.println("(Uses jzlib, which carries a BSD-style free license, and edtftpj, on LGPL");
        System.out.println("free license. jzlib's license is included in jzlib-1.0.7.jar. edtftpj's license");
        System.out.println("is available at http://www.gnu.org/copyleft/lesser.html.");
        System.out.println("Source code for this small validation tool (and a trait&ancillary checker) is");
        System.out.println("included in the eb.jar file. Feel free to use it to create a similar validation");
        System.out.println("for your own mod, although I won't be documenting its use.)");
        System.out.println("");
        System.out.println("-------------------------------------------------------------------------------");
        System.out.println("");
        System.out.println("The validation requires a checklist to confirm that your installation is");
        System.out.println("correct. You may have got one in a previous run, otherwise you will have to get");
        System.out.println("one now. You NEED a new checklist after installing the EB 1.2 patch. You need");
        System.out.println("to have an internet connection to get a checklist. Do you want to");
        System.out.println("get a checklist now (Y) or use the previous one (N)? [Y]: ");
        String confirmation = null;
        if (isTest)
        { confirmation = "Y"; }
        else
        { confirmation = "" + (char) System.in.read(); }
        if ("N".equalsIgnoreCase(confirmation))
        { return; }
        // Download the validation list options
        FTPClient ftp = new FTPClient();
        ftp.setRemoteHost(System.getProperty("ftp.host", FTP));
        ftp.setRemotePort(Integer.getInteger("ftp.port", 21));
        ftp.connect();
        ftp.login(FTP_USER, FTP_PWD);
        byte bytes[] = ftp.get(VALIDATION_LISTS);
        String[] validationLists = tokenize(new String(bytes), "\n");
        for (int i = 0; i < validationLists.length; i++)
        {
          System.out.println("" + (char) (i+97) + ": " + validationLists[i].substring(validationLists[i].indexOf("\u00a4")+1));
        }
        int index = -1;
        while (index < 0)
        {
          System.out.println("Which one do you want to download? (a-" + (char) (validationLists.length-1+97) + ", use lower case!)");
          while (System.in.available() > 0)
          { System.in.read(); }
          if (!isTest)
          {
            index = System.in.read() - 97;
            if (index == -1 - 97) // the input has ended, no answer can come
            { throw new IOException("No checklist chosen before the input ended."); }
            if (index >= validationLists.length)
            { index = -1; }
          }
          else
          { index = 0; }
        }
        bytes = ftp.get(validationLists[index].substring(0, validationLists[index].indexOf("\u00a4")));
        ftp.quit();
        // save as ebCheckList.dat, as downloaded
        FileOutputStream w = new FileOutputStream(LISTFILE_PACKED);
        w.write(bytes);
        w.close();
    }

    //  ============================================================
    //  These parts below are for creating a checklist. Undocumented.
    //  ============================================================

    private void createList() throws Exception
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      createList(".", bos);
      byte[] bytes = bos.toByteArray();
      FileOutputStream b = new FileOutputStream(LISTFILE_CLEAR);
      b.write(bytes);
      b.close();
      bytes = pack(bytes);
      FileOutputStream outStream = new FileOutputStream(LISTFILE_PACKED);
      outStream.write(bytes);
      outStream.close();
    }

    private void createList(String path, ByteArrayOutputStream bos) throws Exception
    {
      File f = new File(path);
      File[] files = f.listFiles();
      Arrays.sort(files, LISTING_ORDER);
      for (int i = 0; i < files.length; i++)
      {
        if (shouldIgnore(files[i].getPath()))
        { continue; }
        if (files[i].isDirectory())
        {
          createList(files[i].getPath(), bos);
          continue;
        }
        // it's a file
        bos.write((files[i].getPath() + "\u00a4\u00a4" + MD5Checksum.getMD5Checksum(files[i].getPath()) + "\n").getBytes());
      }
    }
    //  ============================================================
    //  These parts above are for creating a checklist. Undocumented.
    //  ============================================================

  // tokenize ======================================================>
  // Return array of strings, each one being a part in between the strings of firstparam[separator]
  // Ie tokenize("1;2;3", ";");
  private String[] tokenize(String str, String separator)
  {
    ArrayList tokens = new ArrayList();
    int separatorPos = str.indexOf(separator);
    while (separatorPos >= 0)
    {
      tokens.add(str.substring(0, separatorPos));
      str = str.substring(separatorPos+separator.length());
      separatorPos = str.indexOf(separator);
    }
    tokens.add(str);
    String[] retur = new String[tokens.size()];
    tokens.toArray(retur);
    return retur;
  }

  // pack =================================================>
  // Purpose: pack array of bytes using jzlib
  // Variables: byte[] to pack
  // Pseudocode: Compress-while-reading-data way
  public static byte[] pack(byte bytes[])
  {
    int err;
    int comprLen = bytes.length;
    byte[] compr = new byte[comprLen];

    ZStream c_stream = new ZStream();
    err = c_stream.deflateInit(JZlib.Z_BEST_COMPRESSION);
    CHECK_ERR(c_stream, err, "deflateInit");

    c_stream.next_in=bytes;
    c_stream.next_in_index=0;
    c_stream.next_out=compr;
    c_stream.next_out_index=0;

    while (c_stream.total_in != bytes.length && c_stream.total_out < comprLen)
    {
      c_stream.avail_out = c_stream.avail_in=1;
      err = c_stream.deflate(JZlib.Z_NO_FLUSH);
      CHECK_ERR(c_stream, err, "deflate");
    }

    // Finish the stream
    while (true)
    {
      c_stream.avail_out=1;
      err=c_stream.deflate(JZlib.Z_FINISH);
      if (err == JZlib.Z_STREAM_END)
      { break; }
      CHECK_ERR(c_stream, err, "deflate");
    }

    err=c_stream.deflateEnd();
    CHECK_ERR(c_stream, err, "deflateEnd");

    int i = compr.length-1;
    while (i > 0 && compr[i] == 0)
    { i--; }
    byte[] retur = new byte[i+1];
    for (int j = 0; j < retur.length; j++)
    { retur[j] = compr[j]; }
    return retur;
  }

  // unpack ===========================================================>
  // Purpose: unpack matter compressed using pack()
  // Variables:
  //  byte[] to unpack
  // Pseudocode:
  // Convert compressed byte[] into uncompressed.
  // Trick: Since I don't know uncompressed array length, allocate 100 times
  //  the input length and trim the trailing zero bytes afterwards.
    public static byte[] unpack(byte[] bytes)
  {
    int err;
    byte[] uncompr;
    int uncomprLen = 100*bytes.length;
    uncompr = new byte[uncomprLen];

    ZStream d_stream = new ZStream();
    d_stream.next_in = bytes;
    d_stream.next_in_index = 0;
    d_stream.next_out = uncompr;
    d_stream.next_out_index = 0;

    err = d_stream.inflateInit();
    CHECK_ERR(d_stream, err, "inflateInit");
    while (d_stream.total_out < uncomprLen && d_stream.total_in < bytes.length)
    {
      d_stream.avail_out = d_stream.avail_in = 1;
      err = d_stream.inflate(JZlib.Z_NO_FLUSH);
      if (err == JZlib.Z_STREAM_END)
      { break; }
      CHECK_ERR(d_stream, err, "inflate");
    }

    err = d_stream.inflateEnd();
    CHECK_ERR(d_stream, err, "inflateEnd");

    int k = uncompr.length-1;
    while (k > 0 && uncompr[k] == 0)
    { k--; }
    byte[] retur = new byte[k + 1];
    for (int l = 0; l < retur.length; l++)
    { retur[l] = uncompr[l]; }

    return retur;
  }

  static void CHECK_ERR(ZStream z, int err, String msg)
  {
    if (err != JZlib.Z_OK)
    {
      if (z.msg != null)
      {
        System.out.print(z.msg + " ");
      }
      System.out.println(msg + " error: " + err);
      System.exit(1);
    }
  }
}
