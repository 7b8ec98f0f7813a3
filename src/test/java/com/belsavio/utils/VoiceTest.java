/*
 * Drives the voice manager through recording, the gain pass, AMR encoding, playback, the
 * recognizer path and voice chat, and checks the events the game receives. A fake microphone
 * installed through ShadowAudioRecord and a fake AMR-NB encoder registered with the shadow codec
 * list supply the audio input and the encoder. run() advances both real time, which lets
 * background threads work, and the main looper's clock, while awaitUnity polls the game's received
 * messages until one appears. Each test installs the microphone and encoder it needs, and the
 * teardown clears the microphone source and closes the host.
 */
package com.belsavio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;

import com.rensara.xiawuyu.AppHost;
import com.rensara.xiawuyu.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;

/** Voice messages, voice to text and voice chat. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private final MyVoiceManager voice = MyVoiceManager.getInstance();

    @After
    public void closeActivity() {
        // Clears the microphone source first, so a test that installs none cannot read the
        // previous test's tone.
        ShadowAudioRecord.clearSource();
        AppHost.close();
    }

    /** A microphone that hears a steady tone and delivers 8000 samples a second. */
    private static void microphone(final short level) {
        // Each read fills the buffer with alternating +level and -level, so sample 0 is level and
        // sample 1 is -level, which the tests check in the saved files.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (i % 2 == 0 ? level : -level);
                }
                try {
                    // Sleeps as long as the samples would take to capture at 8000 a second: size /
                    // 8000 seconds is size / 8 ms, so 1600 samples take 200 ms, and integer
                    // division makes reads of under 8 samples return at once.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recording thread can still see that it
                    // was interrupted.
                    Thread.currentThread().interrupt();
                }
                // Reports every requested sample as read, so the recorder gets no short or failed
                // read from this source.
                return size;
            }
        });
    }

    /** The device's AMR-NB encoder: each frame of 160 samples gives a 32-byte frame, header 0x3C. */
    private static void amrEncoder() {
        // The format makes the codec list offer an AMR-NB encoder for 8000 Hz mono.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AMR_NB);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("amrnb.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).build()).build());
        // Input buffers hold 320 bytes, output buffers 32; process writes 0x3C, copies the next 31
        // input bytes and pads with zeros once input runs out, and writes nothing at all for an
        // empty input buffer.
        ShadowMediaCodec.addEncoder("amrnb.encoder", new ShadowMediaCodec.CodecConfig(320, 32,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                        if (in.hasRemaining()) {
                            out.put((byte) 0x3C);
                            while (out.hasRemaining()) {
                                out.put(in.hasRemaining() ? in.get() : 0);
                            }
                            // Marks the whole input as consumed although only 31 of up to 320
                            // bytes were copied, so each input buffer yields exactly one frame.
                            in.position(in.limit());
                        }
                    }
                }));
    }

    /** Lets the host's clock and the app's threads run for that long. */
    private static void run(long ms) throws InterruptedException {
        // Moves in 50 ms steps, rounding up: run(30) still takes one step and run(1000) takes
        // twenty. Each step sleeps for real, then advances the main looper's clock so posted and
        // delayed messages run.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void awaitUnity(String message) throws InterruptedException {
        // Polls for at most 200 rounds of 50 ms, about ten seconds, then asserts with the message
        // as the failure text.
        for (int i = 0; i < 200 && !AppHost.unity().contains(message); i++) {
            run(50);
        }
        assertTrue(message, AppHost.unity().contains(message));
    }

    private static short sampleAt(byte[] pcm, int i) {
        // Reads little-endian 16-bit sample i: the low byte is masked to 0..255 and the high byte
        // keeps its sign when shifted. For -3000 the bytes are 0x48 and 0xF4, giving -3072 | 72 =
        // -3000.
        return (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
    }

    @Test
    public void systemVoiceMessage() throws Exception {
        amrEncoder();
        MainActivity game = AppHost.start().get();
        // Without RECORD_AUDIO granted, starting must report event 2 with an empty path instead of
        // recording.
        voice.startVoice("nope");
        awaitUnity("GameApp.OnMessage: onVoiceEvent;2;;");

        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        microphone((short) 3000);
        String amr = new File(game.getDataPath(), "msg1.amr").getPath();
        // One second on the host clock at 8000 samples a second gives about 16000 bytes of PCM
        // before finishVoice stops the recording.
        voice.startVoice(amr);
        run(1000);
        voice.finishVoice();
        awaitUnity("GameApp.OnMessage: onVoiceEvent;0;" + amr + ";systemvoice");
        assertTrue(AppHost.unity().toString().contains("GameApp.OnMessage: onVoiceVolume;"));
        // The raw PCM file still holds the tone unchanged, so the gain goes into a separate file
        // rather than in place.
        byte[] raw = Files.readAllBytes(new File(voice.getAudioPCMPath()).toPath());
        assertEquals(3000, sampleAt(raw, 0));
        assertEquals(-3000, sampleAt(raw, 1));
        // the recorder had written its last read before the gain pass took the file
        assertEquals(raw.length, new File(voice.getAudioGainPath()).length());
        byte[] file = Files.readAllBytes(new File(amr).toPath());
        assertEquals("#!AMR\n", new String(file, 0, 6, "US-ASCII"));
        // every frame of the gained recording is in the file
        long frames = (new File(voice.getAudioGainPath()).length() + 319) / 320;
        assertTrue(frames > 1);
        assertEquals(6 + 32 * frames, file.length);
        // Each 32-byte frame must start with the encoder's 0x3C byte, so frames are written whole
        // and in step from offset 6.
        for (int i = 6; i < file.length; i += 32) {
            assertEquals(0x3C, file[i]);
        }

        // A 300 ms recording must end with event 3 and an empty path rather than event 0.
        voice.startVoice(amr);
        run(300);
        voice.finishVoice();
        awaitUnity("GameApp.OnMessage: onVoiceEvent;3;;");

        // Only messages after this index are searched, so the earlier onVoiceEvent messages do not
        // count.
        int before = AppHost.unity().size();
        voice.startVoice(amr);
        run(300);
        // Cancelling must send no onVoiceEvent at all, even after another 300 ms.
        voice.cancelVoice();
        run(300);
        assertFalse(AppHost.unity().subList(before, AppHost.unity().size()).toString().contains("onVoiceEvent"));

        // Registers a 1000 ms duration for the recorded path; the shadow player needs media info
        // for a data source before it can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(amr), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final MediaPlayer[] player = new MediaPlayer[1];
        // Captures the player the manager creates, so its shadow state and volume can be read
        // afterwards.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer created, ShadowMediaPlayer shadow) {
                player[0] = created;
            }
        });
        // The volume set before playVoice must become the player's left volume.
        voice.setPlayVoiceVolume(0.5f);
        voice.playVoice(amr);
        AppHost.idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
        assertEquals(0.5f, shadowOf(player[0]).getLeftVolume(), 0f);
        voice.stopPlayVoice();
        AppHost.idle();
        // IDLE is the shadow state after reset; a released player would report END instead.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player[0]).getState());
    }

    @Test
    public void theGainPassWritesEachSampleOnceTimesTheGain() throws Exception {
        AppHost.start();
        // Samples run from -10000 at i = 0 in steps of 7 up to 10993 and are stored little-endian;
        // doubled they stay within -20000..21986, so no sample reaches the clamp.
        short[] samples = new short[3000];
        byte[] raw = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (i * 7 - 10000);
            raw[2 * i] = (byte) samples[i];
            raw[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        File pcm = new File(voice.getAudioPCMPath());
        // Creates the folder so the file can be written before any recording has made it.
        pcm.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(pcm);
        out.write(raw);
        out.close();
        // the system recorder's max volume is 80: 30 / 80 is floored to 1, then the gain applies
        voice.setVoiceGain(2f);
        // No recording runs here, so the handler message alone has to produce the gain file from
        // the PCM written above, and the awaited event carries null as its path.
        voice.mHandler.sendEmptyMessage(262);
        awaitUnity("GameApp.OnMessage: onVoiceEvent;0;null;systemvoice");
        byte[] gained = Files.readAllBytes(new File(voice.getAudioGainPath()).toPath());
        // One output sample per input sample: the gain file is the same 6000 bytes long.
        assertEquals(raw.length, gained.length);
        for (int i = 0; i < samples.length; i++) {
            // The expected value clamps to the 16-bit range, so the check would also hold for a
            // doubled sample that overflows; sample 0 gives -20000.
            assertEquals(Math.max(-32768, Math.min(32767, samples[i] * 2)), sampleAt(gained, i));
        }
    }

    @Test
    public void xunfeiVoiceToText() throws Exception {
        MainActivity game = AppHost.startWithFeatures();
        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        microphone((short) 1000);
        // A gain of 1 leaves only the volume-based factor, so the saved samples show it directly.
        voice.setVoiceGain(1f);
        String amr = new File(game.getDataPath(), "msg2.amr").getPath();
        voice.startVoice(amr);
        run(1000);
        voice.finishVoice();
        // The last field is empty here, where the system recorder's event in the first test ends
        // with systemvoice.
        awaitUnity("GameApp.OnMessage: onVoiceEvent;0;" + amr + ";");
        // a tone of 1000 gives the recognizer's volume 20 of 30: the gain pass raises it by 30 / 20
        assertTrue(AppHost.unity().contains("GameApp.OnMessage: onVoiceVolume;20"));
        byte[] gained = Files.readAllBytes(new File(voice.getAudioGainPath()).toPath());
        // The tone's first two samples, 1000 and -1000, become 1500 and -1500, that is 1000 * 30 /
        // 20 with gain 1.
        assertEquals(1500, sampleAt(gained, 0));
        assertEquals(-1500, sampleAt(gained, 1));

        // the recorder cannot write its file: the recognizer's error reaches the game as 2
        File folder = new File(voice.getAudioPCMPath()).getParentFile();
        for (File f : folder.listFiles()) {
            f.delete();
        }
        folder.delete();
        assertTrue(folder.createNewFile());
        voice.startVoice(amr);
        awaitUnity("GameApp.OnMessage: onVoiceEvent;2;;");
    }

    @Test
    public void parseIatResultTakesTheFirstWordOfEach() {
        // The first word of each cw list is kept, so yellow is dropped, and words are joined with
        // no separator, so the leading space of " world" gives "hello world".
        assertEquals("hello world", MyVoiceXunfeiImp.parseIatResult(
                "{\"sn\":1,\"ws\":[{\"cw\":[{\"w\":\"hello\"},{\"w\":\"yellow\"}]},{\"cw\":[{\"w\":\" world\"}]}]}"));
        // An empty cw list adds nothing; an empty ws array or text that is not JSON gives an empty
        // string, not null.
        assertEquals("a", MyVoiceXunfeiImp.parseIatResult("{\"ws\":[{\"cw\":[{\"w\":\"a\"}]},{\"cw\":[]}]}"));
        assertEquals("", MyVoiceXunfeiImp.parseIatResult("{\"sn\":1,\"ls\":true,\"ws\":[]}"));
        assertEquals("", MyVoiceXunfeiImp.parseIatResult("no json"));
    }

    @Test
    public void voiceChat() throws Exception {
        AppHost.startWithFeatures();
        MyGcVoiceManager chat = MyGcVoiceManager.getInstance();
        // Init, mode and both joins must return 0, and each join then reports event 2001 with code
        // 0, the room name and 1.
        assertEquals(0, chat.GcloudVoiceInit("appId", "appKey", "player1"));
        assertEquals(0, chat.GcloudVoiceSetMode(0));
        assertEquals(0, chat.GcloudVoiceJoinTeamRoom("team1", 5000));
        awaitUnity("GameApp.OnEventFromSdk: 2001;0;team1;1");
        assertEquals(0, chat.GcloudVoiceJoinNationalRoom("nation1", 1, 5000));
        awaitUnity("GameApp.OnEventFromSdk: 2001;0;nation1;1");
        // Quitting reports 2003 with code 0 and the room name.
        assertEquals(0, chat.GcloudVoiceQuitRoom("team1"));
        awaitUnity("GameApp.OnEventFromSdk: 2003;0;team1");
        // Functions 2009 to 2012 return 0 and 2013 returns -1 while chat is open.
        for (int function = 2009; function <= 2012; function++) {
            assertEquals(0, chat.GcloudVoiceFunction(function));
        }
        assertEquals(-1, chat.GcloudVoiceFunction(2013));
        assertTrue(AppHost.logged("GCloudVoice", "CloseSpeaker"));
        chat.OnPause();
        chat.OnResume();
        assertTrue(AppHost.logged("GCloudVoice", "Pause"));
        assertTrue(AppHost.logged("GCloudVoice", "Resume"));

        // gcVoiceOpen is a static flag: set to false, the join still returns 0 but nothing about
        // team2 is logged under that tag, and 2013 now returns 0.
        MyGcVoiceManager.gcVoiceOpen = false;
        assertEquals(0, chat.GcloudVoiceJoinTeamRoom("team2", 5000));
        assertEquals(0, chat.GcloudVoiceFunction(2013));
        assertFalse(AppHost.logged("GCloudVoice", "team2"));
    }
}
