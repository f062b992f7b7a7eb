import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore
{

    /**
     * The settings record is always record id 1 and holds 2 bytes. The first save adds it, and
     * later saves overwrite it.
     */
    public static void saveState(byte abyte0[])
    {
        try
        {
            player = RecordStore.openRecordStore("states", true);
            if (player.getNumRecords() == 0)
            {
                player.addRecord(abyte0, 0, 2);
            } else
            {
                player.setRecord(1, abyte0, 0, 2);
            }
            player.closeRecordStore();
        }
        catch (RecordStoreNotOpenException recordstorenotopenexception)
        {
            recordstorenotopenexception.printStackTrace();
        }
        catch (RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
    }

    /**
     * Returns null when the store is empty or fails to open. Callers must handle null.
     */
    public static byte[] loadState()
    {
        try
        {
            player = RecordStore.openRecordStore("states", true);
            byte abyte0[] = null;
            if (player.getNumRecords() != 0)
            {
                abyte0 = player.getRecord(1);
            }
            player.closeRecordStore();
            return abyte0;
        }
        catch (RecordStoreNotOpenException recordstorenotopenexception)
        {
            recordstorenotopenexception.printStackTrace();
        }
        catch (RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
        return null;
    }

    /**
     * The "game" store keeps record 1 with 16 progress bytes and record 2 with 2 bytes from
     * ProgressTracker. The source array must hold at least 16 bytes.
     */
    public static void saveGame(byte abyte0[])
    {
        try
        {
            player = RecordStore.openRecordStore("game", true);
            if (player.getNumRecords() == 0)
            {
                player.addRecord(abyte0, 0, 16);
                byte abyte1[] = {
                    ProgressTracker.getWorld(),ProgressTracker.getLevel()
                };
                player.addRecord(abyte1, 0, 2);
            } else
            {
                player.setRecord(1, abyte0, 0, 16);
                byte abyte2[] = {
                    ProgressTracker.getWorld(),ProgressTracker.getLevel()
                };
                player.setRecord(2, abyte2, 0, 2);
            }
            player.closeRecordStore();
        }
        catch (RecordStoreNotOpenException recordstorenotopenexception)
        {
            recordstorenotopenexception.printStackTrace();
        }
        catch (RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
    }

    public static byte[] loadGame()
    {
        byte abyte0[] = null;
        try
        {
            player = RecordStore.openRecordStore("game", true);
            // The first run seeds defaults: byte 0 and byte 15 are 0, the rest are -1, and world
            // and level are 1. The records are then read back like an existing save.
            if (player.getNumRecords() == 0)
            {
                byte abyte1[] = {
                    0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
                    -1, -1, -1, -1, -1, 0
                };
                player.addRecord(abyte1, 0, 16);
                byte abyte2[] = {1, 1};
                ProgressTracker.loadProgress(abyte2);
                player.addRecord(abyte2, 0, 2);
            }
            abyte0 = player.getRecord(1);
            byte abyte3[] = player.getRecord(2);
            ProgressTracker.loadProgress(abyte3);
            player.closeRecordStore();
        }
        catch (RecordStoreNotOpenException recordstorenotopenexception)
        {
            recordstorenotopenexception.printStackTrace();
        }
        catch (RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
        // Returns null if any record store call failed.
        return abyte0;
    }

    /**
     * setRecord assumes both records exist, so loadGame must have run once before. Otherwise an
     * exception is caught and printed, and nothing is reset.
     */
    public static void resetGame()
    {
        byte abyte0[] = {
            0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, 0
        };
        try
        {
            player = RecordStore.openRecordStore("game", true);
            player.setRecord(1, abyte0, 0, 16);
            byte abyte1[] = {1, 1};
            ProgressTracker.loadProgress(abyte1);
            player.setRecord(2, abyte1, 0, 2);
            player.closeRecordStore();
        }
        catch (RecordStoreNotOpenException recordstorenotopenexception)
        {
            recordstorenotopenexception.printStackTrace();
        }
        catch (RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
    }

    private static RecordStore player;
}
