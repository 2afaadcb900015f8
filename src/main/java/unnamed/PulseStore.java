/*
 * Keeps pulse readings in the "puls" record store as a rolling window: savePulse appends one
 * 12-byte record holding the reading and the current time in milliseconds, deleting the oldest
 * once the limit is reached, and loadPulses reads the newest records back into the canvas arrays,
 * newest first. Both work out record IDs from the next record ID instead of enumerating, so they
 * rely on IDs running contiguously.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PulseStore
{
  public static void savePulse(int pulse, int pulsesToStore)
  {
    RecordStore rs = null;
    int recordId = 0;
    int recordCount = 0;
    try
    {
      rs = RecordStore.openRecordStore("puls", true);
      recordId = rs.getNextRecordID();
      recordCount = rs.getNumRecords();
    }
    catch (RecordStoreException rse)
    {
      rse.printStackTrace();
      return;
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try
    {
      dos.writeInt(pulse);
      dos.writeLong(System.currentTimeMillis());
      dos.close();
      byte[] bts = baos.toByteArray();
      // Deletes the record that lies limit places behind the new one: with 20 stored under IDs 1
      // to 20 and next ID 21, ID 1 goes and 21 is added.
      if (recordCount >= pulsesToStore)
      {
        rs.deleteRecord(recordId - pulsesToStore);
      }
      rs.addRecord(bts, 0, bts.length);
      rs.closeRecordStore();
    }
    catch (RecordStoreException rsex)
    {
      rsex.printStackTrace();
    }
    catch (IOException ex)
    {
    }
  }

  public static void loadPulses(int pulsesToLoad, PulseCanvas cvs)
  {
    // Cleared first, so when the store cannot be opened or is empty the canvas shows no reading.
    cvs.pulses = null;
    cvs.pulseTimes = null;
    RecordStore rs = null;
    int recordId = 0;
    int recordCount = 0;
    try
    {
      rs = RecordStore.openRecordStore("puls", true);
      recordCount = rs.getNumRecords();
      recordId = rs.getNextRecordID();
    }
    catch (RecordStoreException rse)
    {
      rse.printStackTrace();
    }
    if (recordCount > 0)
    {
      try
      {
        // Either branch reads the smaller of recordCount and pulsesToLoad records.
        if (recordCount < pulsesToLoad)
        {
          cvs.pulses = new int[recordCount];
          cvs.pulseTimes = new long[recordCount];
          for (int b = 0; b < recordCount; ++b)
          {
            if (rs != null)
            {
              // Walks back from the last added ID, so index 0 is the newest reading; the
              // int-then-long layout must match savePulse.
              byte[] bts = rs.getRecord(recordId - 1 - b);
              ByteArrayInputStream bais = new ByteArrayInputStream(bts);
              DataInputStream dis = new DataInputStream(bais);
              cvs.pulses[b] = dis.readInt();
              cvs.pulseTimes[b] = dis.readLong();
              dis.close();
            }
          }
        }
        else
        {
          cvs.pulses = new int[pulsesToLoad];
          cvs.pulseTimes = new long[pulsesToLoad];
          for (int b = 0; b < pulsesToLoad; ++b)
          {
            if (rs != null)
            {
              byte[] bts = rs.getRecord(recordId - 1 - b);
              ByteArrayInputStream bais = new ByteArrayInputStream(bts);
              DataInputStream dis = new DataInputStream(bais);
              cvs.pulses[b] = dis.readInt();
              cvs.pulseTimes[b] = dis.readLong();
              dis.close();
            }
          }
        }
        rs.closeRecordStore();
      }
      catch (RecordStoreException rsex)
      {
        // On a failed read the arrays stay allocated, with unread entries left at 0.
        rsex.printStackTrace();
      }
      catch (IOException ex)
      {
      }
    }
  }
}
