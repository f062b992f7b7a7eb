/*
 * Persists settings and game progress in MIDP record stores: "states" holds one two-byte settings
 * record, and "game" holds a 16-byte progress record (id 1) and a two-byte world and level record
 * (id 2). Every method opens its store, creating it if absent, does its reads or writes and closes
 * it again, so the static store field is used only within one call. Record ids in a new store
 * start at 1, so the ids used by setRecord and getRecord are those of the records added on first
 * use. Record store errors are printed and not rethrown.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore
{

    /**
     * Writes only the first two bytes of settings, so the array needs at least two; the first call
     * adds record 1 and later calls overwrite it.
     */
    public static void saveState(byte settings[])
    {
        try
        {
            store = RecordStore.openRecordStore("states", true);
            if (store.getNumRecords() == 0)
            {
                store.addRecord(settings, 0, 2);
            } else
            {
                store.setRecord(1, settings, 0, 2);
            }
            store.closeRecordStore();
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
     * Returns null when nothing has been saved yet and on a store error; otherwise the stored
     * record, two bytes when written by saveState.
     */
    public static byte[] loadState()
    {
        try
        {
            store = RecordStore.openRecordStore("states", true);
            byte settings[] = null;
            if (store.getNumRecords() != 0)
            {
                settings = store.getRecord(1);
            }
            store.closeRecordStore();
            return settings;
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
     * Saves bytes 0 to 15 of progress plus the world and level read from ProgressTracker; an empty
     * store gets both records added in order, so they take ids 1 and 2.
     */
    public static void saveGame(byte progress[])
    {
        try
        {
            store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() == 0)
            {
                store.addRecord(progress, 0, 16);
                byte position[] = {
                    ProgressTracker.getWorld(),ProgressTracker.getLevel()
                };
                store.addRecord(position, 0, 2);
            } else
            {
                store.setRecord(1, progress, 0, 16);
                byte position[] = {
                    ProgressTracker.getWorld(),ProgressTracker.getLevel()
                };
                store.setRecord(2, position, 0, 2);
            }
            store.closeRecordStore();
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
     * On first use seeds the store with default progress (0, fourteen -1 values, 0) and position
     * world 1, level 1, then reads both records back and passes the position to ProgressTracker,
     * so the tracker is updated on every load.
     */
    public static byte[] loadGame()
    {
        byte progress[] = null;
        try
        {
            store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() == 0)
            {
                byte defaults[] = {
                    0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
                    -1, -1, -1, -1, -1, 0
                };
                store.addRecord(defaults, 0, 16);
                byte position[] = {1, 1};
                ProgressTracker.loadProgress(position);
                store.addRecord(position, 0, 2);
            }
            progress = store.getRecord(1);
            byte position[] = store.getRecord(2);
            ProgressTracker.loadProgress(position);
            store.closeRecordStore();
        }
        catch (RecordStoreNotOpenException recordstorenotopenexception)
        {
            recordstorenotopenexception.printStackTrace();
        }
        catch (RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
        return progress;
    }

    /**
     * Overwrites both records with the same defaults loadGame seeds; setRecord needs records 1 and
     * 2 to exist already, so on a store that loadGame or saveGame never filled the call throws and
     * only the stack trace is printed.
     */
    public static void resetGame()
    {
        byte progress[] = {
            0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, 0
        };
        try
        {
            store = RecordStore.openRecordStore("game", true);
            store.setRecord(1, progress, 0, 16);
            byte position[] = {1, 1};
            ProgressTracker.loadProgress(position);
            store.setRecord(2, position, 0, 2);
            store.closeRecordStore();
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

    private static RecordStore store;
}
