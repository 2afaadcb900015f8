/*
 * Keeps two strings in the record stores "uid" and "key", each written as a UTF string in a
 * record, and checks that the stored key equals a numeric checksum computed from the stored uid.
 * saveUid generates a random ten-letter uid and appends it, readUid and readKey read back record 1
 * only, and saveKey writes the key to record 1, adding it the first time and overwriting it
 * afterwards. remaining is derived by saveUid from the next record ID.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class IdentityStore
{
  /**
   * Set to 6 minus the next record ID of "uid" each time saveUid opens it; with one record already
   * stored the next ID is 2, giving 4.
   */
  public int remaining;
  
  /**
   * Builds ten characters from codes 65 to 89, that is 'A' to 'Y', each appended with concat.
   */
  private static String randomToken()
  {
    final String templa = new String();
    final Random rnd = new Random();
    String token = templa;
    for (int i = 0; i < 10; ++i)
    {
      token = token.concat(String.valueOf((char )(rnd.nextInt(25) + 65)));
    }
    rnd.nextLong();
    return token;
  }
  
  public final boolean verify()
  {
    boolean verified = false;
    final String uid = readUid();
    final String key = readKey();
    if (uid != null && key != null)
    {
      // the stored key must match a checksum derived from the uid
      int calcKey = 0;
      for (int b = 0; b < uid.length(); ++b)
      {
        // Worked example for uid "AB": b=0 gives 65; b=1 gives 65*1 + (66<<1) + 2*66 = 329, so the
        // key must be "329". Int overflow wraps silently, so longer uids can yield a negative
        // value, compared as its signed decimal text.
        calcKey = (calcKey * b) + (uid.charAt(b) << b) + ((b << 1) * uid.charAt(b));
      }
      if (key.equals(String.valueOf((calcKey))))
      {
        verified = true;
      }
    }
    return verified;
  }
  
  /**
   * Returns null when the store cannot be opened, is empty or the record cannot be decoded;
   * opening with create set to true makes an empty "uid" store on first use.
   */
  public static String readUid()
  {
    RecordStore rs = null;
    int recordCount = 0;
    try
    {
      rs = RecordStore.openRecordStore("uid", true);
      recordCount = rs.getNumRecords();
    }
    catch (RecordStoreException rsex)
    {
      return null;
    }
    if (recordCount > 0)
    {
      try
      {
        byte[] bts = rs.getRecord(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(bts);
        DataInputStream dis = new DataInputStream(bais);
        String uid = dis.readUTF();
        dis.close();
        return uid;
      }
      catch (RecordStoreException rsex1)
      {
        return null;
      }
      catch (IOException ex)
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }
  
  private static String readKey()
  {
    RecordStore rs = null;
    int recordCount = 0;
    try
    {
      // Opened without create, so a missing "key" store throws and yields null.
      rs = RecordStore.openRecordStore("key", false);
      recordCount = rs.getNumRecords();
    }
    catch (RecordStoreException rsex)
    {
      return null;
    }
    if (recordCount > 0)
    {
      try
      {
        byte[] bts = rs.getRecord(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(bts);
        DataInputStream dis = new DataInputStream(bais);
        String uid = dis.readUTF();
        dis.close();
        return uid;
      }
      catch (RecordStoreException rsex1)
      {
        return null;
      }
      catch (IOException ex)
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }
  
  public final void saveUid()
  {
    RecordStore rs = null;
    int recordId = 0;
    try
    {
      rs = RecordStore.openRecordStore("uid", true);
      recordId = rs.getNextRecordID();
      remaining = 6 - recordId;
    }
    catch (RecordStoreException rse)
    {
      rse.printStackTrace();
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try
    {
      dos.writeUTF(randomToken());
      dos.close();
      byte[] bts = baos.toByteArray();
      // Appends only while the next ID is below 6, so the store holds at most five uids, IDs 1 to
      // 5, while readUid keeps returning the first.
      if (recordId < 6)
      {
        rs.addRecord(bts, 0, bts.length);
      }
    }
    catch (RecordStoreException rsex)
    {
    }
    catch (IOException ex)
    {
    }
  }
  
  public static void saveKey(final String key)
  {
    RecordStore rs = null;
    int recordId = 0;
    try
    {
      rs = RecordStore.openRecordStore("key",true);
      recordId = rs.getNextRecordID();
    }
    catch (RecordStoreException rse)
    {
      rse.printStackTrace();
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try
    {
      dos.writeUTF(key);
      dos.close();
      byte[] bts = baos.toByteArray();
      // A next ID of 1 means the store has never held a record, so the key is added as record 1;
      // otherwise record 1 is overwritten in place.
      if (recordId <= 1)
      {
        if (rs != null)
        {
          rs.addRecord(bts, 0, bts.length);
        }
      }
      else if (rs != null)
      {
        rs.setRecord(1, bts, 0, bts.length);
      }
    }
    catch (RecordStoreException rsex)
    {
    }
    catch (IOException ex)
    {
    }
  }
}
