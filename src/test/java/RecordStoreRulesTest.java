/*
 * Tests the record store and player rules the game's saving and music depend on: record ids, open
 * and close counting, stores outliving the sound cleanup, failed player creation, gain and loop
 * count, and MidiPlayer's handling of a missing tune. Each test runs in a sandbox of its own, and
 * the setup first points both temp paths at that test's empty folder, so files from one test never
 * reach another.
 */
import android.media.MediaPlayer;
import android.os.Looper;

import com.sylelin.dorbezo.impl.AudioPlayerImpl;
import com.sylelin.dorbezo.util.Const;
import com.sylelin.dorbezo.util.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The record store and player rules that SaveStore and MidiPlayer rest on, and MidiPlayer's own. */
@RunWith(MidpTestRunner.class)
public class RecordStoreRulesTest {

    /**
     * A fresh empty root for each test, removed afterwards; the file count of zero checked after a
     * failed player creation relies on this.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;

    @Before
    public void appFolder() {
        // What DorbeZo.onCreate does: one folder for the sounds and the stores.
        dir = tmp.getRoot();
        // The sound and store paths are the same folder, so the cleanup test shows that deleting
        // the sound path spares the store files kept beside them.
        Const.rms_Tmp_Path = Const.sound_Tmp_Path = dir.getPath() + "/";
    }

    @Test
    public void recordIdsStartAtOneAndBadIdsThrow() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("game", true);
        // Offset 1 and length 2 store only {1, 2}; the first id handed out is 1 and the next is 2.
        assertEquals(1, rs.addRecord(new byte[] {9, 1, 2}, 1, 2));
        assertEquals(2, rs.addRecord(new byte[] {3}, 0, 1));
        // A record can be replaced with data of a different length than it had.
        rs.setRecord(1, new byte[] {5, 6}, 0, 2);
        assertArrayEquals(new byte[] {5, 6}, rs.getRecord(1));
        assertArrayEquals(new byte[] {3}, rs.getRecord(2));
        // Only ids 1 and 2 exist, so 0 and 3 both lie out of range.
        assertThrows(InvalidRecordIDException.class, () -> rs.getRecord(0));
        assertThrows(InvalidRecordIDException.class, () -> rs.getRecord(3));
        assertThrows(InvalidRecordIDException.class, () -> rs.setRecord(3, new byte[1], 0, 1));
        assertEquals(2, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void storeOpenedTwiceNeedsTwoClosesThenRefusesEverything() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("states", true);
        // A second open returns the same object and counts one more opening, so the first close
        // leaves the store usable.
        assertSame(rs, RecordStore.openRecordStore("states", false));
        rs.closeRecordStore();
        assertEquals(1, rs.addRecord(new byte[] {1, 0}, 0, 2));
        rs.closeRecordStore();
        // After the opens and closes balance, every operation, a further close included, is
        // refused.
        assertThrows(RecordStoreNotOpenException.class, rs::getNumRecords);
        assertThrows(RecordStoreNotOpenException.class, () -> rs.addRecord(new byte[1], 0, 1));
        assertThrows(RecordStoreNotOpenException.class, () -> rs.getRecord(1));
        assertThrows(RecordStoreNotOpenException.class, () -> rs.setRecord(1, new byte[1], 0, 1));
        assertThrows(RecordStoreNotOpenException.class, rs::closeRecordStore);
    }

    @Test
    public void storeSurvivesExitCleanUpWhileSoundsGo() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("game", true);
        rs.addRecord(new byte[] {4, 2}, 0, 2);
        rs.closeRecordStore();
        File sound = new File(dir, "sound1.tmp");
        sound.createNewFile();

        // Removes the sound file in the shared folder, yet the reopened store still holds its
        // record.
        Util.delFolder(Const.sound_Tmp_Path);

        assertFalse(sound.exists());
        rs = RecordStore.openRecordStore("game", false);
        assertEquals(1, rs.getNumRecords());
        assertArrayEquals(new byte[] {4, 2}, rs.getRecord(1));
        rs.closeRecordStore();
    }

    @Test
    public void streamThatGivesNoPlayerThrowsMediaExceptionAndLeavesNoFile() throws Exception {
        // The device has no sound it can make of these bytes.
        assertThrows(MediaException.class,
                () -> Manager.createPlayer(new ByteArrayInputStream(new byte[] {1, 2, 3}), "audio/midi"));
        // A failed creation leaves no temporary sound file in the folder.
        assertEquals(0, dir.list().length);
        assertThrows(MediaException.class, () -> Manager.createPlayer(null, "audio/midi"));
    }

    @Test
    public void tuneAtLevel100HasFullGainAndALoopCountOf2PlaysTwice() throws Exception {
        // The device plays every sound file it is given, each pass for 1000 ms. The player is
        // opened as MidiPlayer opens its tunes.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Player player = Manager.createPlayer(new ByteArrayInputStream(new byte[] {1, 2, 3}), "audio/midi");
        player.realize();
        player.prefetch();
        player.setLoopCount(2);
        ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
        MediaPlayer device = ((AudioPlayerImpl) player).getMediaPlayer();
        assertEquals(1f, shadowOf(device).getLeftVolume(), 0);
        assertEquals(1f, shadowOf(device).getRightVolume(), 0);

        player.start();
        // At 1500 ms the first 1000 ms pass has ended and the second is playing; by 2500 ms both
        // are over, so a loop count of 2 means two passes in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue("the second pass", device.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse("no third", device.isPlaying());
    }

    @Test
    public void midiPlayerGoesOnWithoutATuneThatFailsToOpen() {
        // No such asset: the game goes on, without the tune.
        new MidiPlayer().play("/audio/none.mid", 1);
    }
}
