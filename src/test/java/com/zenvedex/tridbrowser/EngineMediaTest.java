/*
 * Robolectric tests of the engine's media calls. Text is measured, drawn into a pixel bitmap and
 * read back. Sounds are sent either to a SoundPool or to MediaPlayers, and their ids and player
 * states are followed through pause, resume, stop, replay and reset. PNG images are measured and
 * decoded to ARGB pixels, and screen captures are written only for PNG and JPG names. Each test
 * builds its own Host and takes the engine from its view, and the png helper writes the bitmap the
 * image test reads.
 */
package com.zenvedex.tridbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class EngineMediaTest {

    @Test
    public void textIsMeasuredDrawnAndReadBackAsPixels() throws Exception {
        TriDBrowser engine = new Host().engine();
        // A font file that does not exist must not throw; the later calls set family names, ending
        // with sans at size 20 for the measuring below.
        engine.setFont("missing-font.ttf", 20, 0);
        engine.setFont("serif", 20, 0);
        engine.setFont("sans", 20, 0);
        // getStringSize fills width then height; the height must equal the font size of 20, while
        // the width only has to be positive.
        int[] size = new int[2];
        engine.getStringSize("Hi", size);
        assertTrue(size[0] > 0);
        assertEquals(20, size[1]);

        // The fillRect, drawText and getPixels calls that follow all work on this 64x32 bitmap.
        engine.createTextBitmap(64, 32);
        engine.fillRect(0, 0, 4, 4, Color.RED);
        engine.drawText("Hi", 8, 4, Color.BLUE);
        // Pixels come back row by row, 64 wide, so index 0 is (0,0) inside the red 4x4 square and
        // index 63 is (63,0), beyond the text and expected to be fully transparent 0.
        int[] pixels = new int[64 * 32];
        engine.getPixels(64, 32, pixels);
        assertEquals(Color.RED, pixels[0]);
        assertEquals(0, pixels[63]);
        boolean drawn = false;
        // Starting at index 8 passes over the red run at the start of row 0, and requiring red 0
        // keeps the square's other rows from counting as text.
        for (int i = 8; i < pixels.length && !drawn; i++) {
            drawn = Color.blue(pixels[i]) > 128 && Color.red(pixels[i]) == 0;
        }
        assertTrue("the text left no blue pixel", drawn);
    }

    @Test
    public void shortWavGoesToSoundPoolAndOthersToMediaPlayer() throws Exception {
        Host host = new Host();
        // The view gets a 480x800 surface before the engine is used.
        GLHost.surface(host.view, 480, 800);
        TriDBrowser engine = host.engine();
        File wav = new File(host.activity.getFilesDir(), "pop.wav");
        File mp3 = new File(host.activity.getFilesDir(), "song.mp3");
        // Both files hold the same 16 zero bytes and differ only in extension, so the routing seen
        // below follows from the path alone.
        Files.write(wav.toPath(), new byte[16]);
        Files.write(mp3.toPath(), new byte[16]);
        // Every MediaPlayer reports a 5000 ms duration, and the listener keeps their shadows in
        // creation order, so players.get(0) is taken as the mp3's player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // Ids count up across both kinds, with pool ids offset by one million: the calls here get
        // 1000001, 2, 1000003 and 4.
        assertEquals(1000001, engine.playSound(wav.getPath(), 0.5f, false, false));
        SoundPool pool = (SoundPool) GLHost.field(engine, TriDBrowser.class, "mSoundPool");
        // The shadow pool only loads when told to, so notifyPathLoaded completes the load, after
        // which the wav must have been played.
        shadowOf(pool).notifyPathLoaded(wav.getPath(), true);
        assertTrue(shadowOf(pool).wasPathPlayed(wav.getPath()));

        int id = engine.playSound(mp3.getPath(), 1f, false, false);
        assertEquals(2, id);
        assertEquals(1000003, engine.playSound(wav.getPath(), 1f, false, false));
        // The same wav with the third argument true gets the plain id 4, outside the pool range.
        assertEquals(4, engine.playSound(wav.getPath(), 1f, true, false));
        // Idling the main looper runs work posted there, after which the mp3's player must be
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer song = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, song.getState());

        // Pausing the view must pause the playing song, and resuming must start it again.
        host.view.onPause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, song.getState());
        host.view.onResume();
        assertEquals(ShadowMediaPlayer.State.STARTED, song.getState());

        // stopSound must leave the player PAUSED, not released, so playSoundByID can start it
        // again, here at position 1500 ms.
        engine.stopSound(id);
        assertEquals(ShadowMediaPlayer.State.PAUSED, song.getState());
        engine.playSoundByID(id, 0.3f, 1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, song.getState());
        assertEquals(1500, song.getCurrentPositionRaw());
        engine.setVolume(id, 0.2f);
        assertEquals(0.2f, song.getLeftVolume(), 0.001f);
        // EMULATE makes the shadow enforce the real player's state rules, so replaying after
        // completion is checked as a device would check it.
        song.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        song.invokeCompletionListener();
        engine.playSoundByID(id, 1f, 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, song.getState());

        // The id 999 was never issued; stop, replay and reset must all pass over it without
        // throwing.
        engine.stopSound(999);
        engine.playSoundByID(999, 1f, 0);
        engine.resetSound(999);
        // Resetting a MediaPlayer id releases its player, which ends in END.
        engine.resetSound(id);
        assertEquals(ShadowMediaPlayer.State.END, song.getState());
        // Resetting a pool id must also drop it from the engine's soundPoolIDMap.
        engine.resetSound(1000001);
        assertFalse(((java.util.Map<?, ?>) GLHost.field(engine, TriDBrowser.class, "soundPoolIDMap")).containsKey(1000001));
    }

    /**
     * Writes the bitmap as picture.png in dir, replacing any earlier one; PNG is lossless, so the
     * quality of 100 has no effect, and closing the stream completes the file before it is read.
     */
    private static File png(File dir, Bitmap bitmap) throws Exception {
        File file = new File(dir, "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void imagesAreMeasuredReadAndKept() throws Exception {
        Host host = new Host();
        // The top-left pixel is transparent and the rest green, so the read-back can be checked at
        // both ends.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        bitmap.setPixel(0, 0, Color.TRANSPARENT);
        File file = png(host.activity.getFilesDir(), bitmap);

        int[] size = new int[2];
        // Static: getImageSize fills width then height, with no engine needed.
        TriDBrowser.getImageSize(file.getPath(), size);
        assertArrayEquals(new int[] {3, 2}, size);
        int[] pixels = new int[6];
        // getImagePixels returns 1 on success and fills row by row: index 0 is (0,0), the
        // transparent pixel, and index 5 is (2,1), the last green one.
        assertEquals(1, TriDBrowser.getImagePixels(file.getPath(), pixels));
        assertEquals(Color.TRANSPARENT, pixels[0]);
        assertEquals(Color.GREEN, pixels[5]);

        TriDBrowser engine = host.engine();
        // The kept tempBitmap must hold the same pixels, so its (2,1) matches index 5.
        engine.createTemporaryBitmap(3, 2, pixels);
        Bitmap kept = (Bitmap) GLHost.field(engine, TriDBrowser.class, "tempBitmap");
        assertEquals(Color.GREEN, kept.getPixel(2, 1));
    }

    @Test
    public void screenIsCapturedAsPngOrJpgOnly() throws Exception {
        Host host = new Host();
        TriDBrowser engine = host.engine();
        File dir = host.activity.getFilesDir();
        // An all-zero rectangle with a png name must succeed, and the file must not be empty.
        assertTrue(engine.captureScreen(0, 0, 0, 0, new File(dir, "shot.png").getPath(), 0));
        // An upper-case .JPG name is accepted, and the 20x10 rectangle must give an image of
        // exactly that size.
        assertTrue(engine.captureScreen(0, 0, 20, 10, new File(dir, "part.JPG").getPath(), 80));
        Bitmap part = BitmapFactory.decodeFile(new File(dir, "part.JPG").getPath());
        assertEquals(20, part.getWidth());
        assertEquals(10, part.getHeight());
        assertNotEquals(0, new File(dir, "shot.png").length());

        // A gif name and a name with no extension both return false, and neither leaves an image
        // behind.
        assertFalse(engine.captureScreen(0, 0, 0, 0, new File(dir, "shot.gif").getPath(), 0));
        assertFalse(engine.captureScreen(0, 0, 0, 0, new File(dir, "shot").getPath(), 0));
        assertFalse(new File(dir, "shot.gif").exists());
        assertNull(BitmapFactory.decodeFile(new File(dir, "shot").getPath()));
    }
}
