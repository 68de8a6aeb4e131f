package cytalia;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 Computes the MD5 checksum of a file, as the hex string that md5sum prints.
 */
public class MD5Checksum
{
    public static String getMD5Checksum(String filename) throws Exception
    {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      FileInputStream in = new FileInputStream(filename);
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) > 0)
      { md5.update(buffer, 0, read); }
      in.close();
      return HexFormat.of().formatHex(md5.digest());
    }
}
