/*
 * Turns strings into a letter-pair text form and back, and offers a command line for writing that
 * form into property files. Each byte is XORed with 0x5c plus its position, then its low nibble is
 * added to 'D' and its high nibble to 'a'. enc and denc wrap the value with the alias and a 0x02
 * separator, while encode and decode handle the bare value. main picks its mode from the argument
 * count: decode a file, print an encoded value, or rewrite one property line in place.
 */
package oz.framework.db;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

public class Auth
{
  /**
   * Returns an empty string if any argument is null; otherwise returns a full
   * "alias.key_encrypted=" property line.
   */
  public static String enc(String alias, String key, String value)
  {
    StringBuffer buf = new StringBuffer();
    if ((alias != null) && (key != null) && (value != null))
    {
      buf.append(alias + "." + key + "_encrypted" + "=");

      // The platform default charset is used here and in denc, so encoding and decoding must run
      // with the same default.
      byte[] b = (alias + (char) 0x02 + value).getBytes();
      for (int i = 0; i < b.length; i++)
      {
        // Only the low 8 bits survive the masks below. For example, 'A' (0x41) at position 0 gives
        // 0x41 ^ 0x5c = 0x1d, which is written as 'D'+13 = 'Q' and then 'a'+1 = 'b', so the pair
        // is "Qb".
        int c = b[i] ^ (0x5c + i);
        buf.append((char) ('D' + (c & 0x0f)));
        buf.append((char) ('a' + ((c >> 4) & 0x0f)));
      }
    }
    return buf.toString();
  }

  /**
   * Reverses enc's encoding and returns the alias and the value. Both are empty strings when the
   * decoded text has no 0x02 separator.
   */
  public static String[] denc(String alias)
  {
    if ((alias == null) || (alias.length() <= 0))
      return null;
    char[] c = alias.toCharArray();
    // Two characters make one byte, so an odd trailing character is ignored.
    byte[] b = new byte[c.length / 2];
    int i = 0;
    for (int n = 0; n < b.length; n++)
    {
      // Shift binds tighter than '|' and '+' binds tighter than '^', so this is ((lo) | (hi << 4))
      // ^ (0x5c + n). With "Qb" at n = 0, that is (13 | 16) ^ 0x5c = 0x41.
      b[n] = (byte) ((c[(i++)] - 'D' | c[(i++)] - 'a' << 4) ^ 0x5c + n);
    }
    String au = new String(b);
    int idx = au.indexOf((char) 0x02);
    String aliName = idx < 0 ? "" : au.substring(0, idx);
    String value = idx < 0 ? "" : au.substring(idx + 1);
    return new String[] { aliName, value };
  }

  public static String encode(String value)
  {
    StringBuffer buf = new StringBuffer();
    byte[] b = value.getBytes();
    for (int i = 0; i < b.length; i++)
    {
      int c = b[i] ^ (0x5c + i);
      buf.append((char) ('D' + (c & 0x0f)));
      buf.append((char) ('a' + ((c >> 4) & 0x0f)));
    }

    return buf.toString();
  }

  /**
   * The inverse of encode; null or empty input gives "".
   */
  public static String decode(String value)
  {
    if ((value == null) || (value.length() <= 0))
      return "";
    char[] c = value.toCharArray();
    byte[] b = new byte[c.length / 2];
    int i = 0;
    for (int n = 0; n < b.length; n++)
    {
      b[n] = (byte) ((c[(i++)] - 'D' | c[(i++)] - 'a' << 4) ^ 0x5c + n);
    }
    return new String(b);
  }

  public static void main(String[] args)
  {
    if (args.length == 1)
    {
      BufferedReader reader = null;
      PrintWriter pw = null;
      try
      {
        reader = new BufferedReader(new FileReader(args[0]));
        String line = null;
        // The output name replaces everything after the last dot with "txt", so "db.enc" becomes
        // "db.txt". Autoflush plus the explicit flush write each decoded line as it is produced.
        pw = new PrintWriter(new BufferedWriter(new FileWriter(args[0].substring(0, args[0].lastIndexOf(".")) + ".txt")), true);

        while ((line = reader.readLine()) != null)
        {
          pw.println(decode(line));
          pw.flush();
        }
      } catch (Exception eee) {
      }
      finally
      {
        if (reader != null) {
        	try {
        		reader.close();
        	} catch (Exception ee) {
        	}
        }
        if (pw != null) {
        	try {
        		pw.close();
        	} catch (Exception ee) {
        	}
        }
      }
    }
    else if (args.length == 2)
    {
      System.out.println("encrypt property '" + args[0] + "=" + args[1]);

      // This form prints "name=encrypted_" plus encode's output, unlike enc's "_encrypted="
      // suffix.
      System.out.println("-> encrypted value : " + args[0] + "=encrypted_" + encode(args[1]));
    }
    else if (args.length == 3)
    {
      System.out.println("encrypt property '" + args[0] + "." + args[1] + "' has value '" + args[2] + "'");

      System.out.println("-> encrypted value : " + "\n" + enc(args[0], args[1], args[2]));
    }
    else if (args.length == 4)
      try
      {
        FileReader fr = new FileReader(args[3]);
        // The file is read with a single read call into a 1 MiB buffer.
        char[] b = new char[1048576];
        int r = fr.read(b, 0, b.length);
        fr.close();

        String contents = new String(b, 0, r);
        String key = args[0] + "." + args[1];
        // Matches the first occurrence of "alias.property" anywhere in the text, not only at the
        // start of a line.
        int l = contents.indexOf(key);
        if (l != -1)
        {
          // The end of the line is found as the first '\r' after the match, falling back to '\n'.
          // substring(et) keeps that terminator, so the rest of the file follows the new line
          // unchanged.
          int et = contents.indexOf("\r", l);
          if (et == -1)
            et = contents.indexOf("\n", l);
          if (et == -1)
            et = contents.length() - 1;

          String s0 = contents.substring(0, l);
          String s1 = s0 + enc(args[0], args[1], args[2]);
          String s2 = s1 + contents.substring(et);

          FileWriter fw = new FileWriter(args[3]);

          fw.write(s2);
          fw.close();

          System.out.println("encrypt property '" + args[0] + "." + args[1] + "' has value '" + args[2] + "'");

          System.out.println("-> encrypted value : " + "\n" + enc(args[0], args[1], args[2]));

          System.out.println("replace success : " + args[3]);
          System.out.println("####" + args[3] + "############################\r");
          System.out.println(s2);
        } else {
          System.out.println("can't find property '" + key + "' in '" + args[3] + "'");
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    else
      System.out.println("\nusages: ozencrypted.bat <db_alias_name> <property_name> <property_value> [<file_path>] \n        ozencrypted.bat <sap_alias_name> <property_name> <property_value> \n\n ex1) ozencrypted.bat oracle1 password tiger\n\n      copy the outputed encrypted string to \n\n           oracle1.password_encrypted=<encrypted_password>\n\n      in db.properties\n\n ex2) ozencrypted.bat oracle1 password tiger /usr/local/OZServer/conf/db.properties \n\n      automatically encripts given property \"oracle1.password\" in given file. \n\n      CAUTION> the given file must have the property before encripting.\n\n ex1) ozencrypted.bat sap password 111111\n\n      copy the outputed encrypted string to \n\n           sap.password_encrypted=<encrypted_password>\n\n      in sap.properties\n");
  }
}
