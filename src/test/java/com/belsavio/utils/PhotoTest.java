/*
 * Robolectric tests of MyPictureManager's photo flow: taking or picking a picture, cropping it on
 * the Crop library's screen, and uploading a file to a cloud server run by LocalServers. The tests
 * take the activity's next started-for-result intent and hand a result back through receiveResult,
 * so the manager's result handling runs as it would in the app. Results reach the game as Unity
 * messages: code 9 with the crop's file Uri or "Error", and code 10 once an upload is done.
 */
package com.belsavio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.rensara.xiawuyu.AppHost;
import com.rensara.xiawuyu.MainActivity;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import servers.LocalServers;

/** Take, pick, crop and upload a photo. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private MainActivity game;
    private final MyPictureManager pictures = MyPictureManager.getInstance();

    @Before
    public void startGame() throws Exception {
        game = AppHost.start().get();
    }

    @After
    public void closeActivity() {
        AppHost.close();
    }

    private ShadowActivity.IntentForResult started() {
        // Returns null when no activity was started for a result since the last call.
        return shadowOf(game).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult request, int result, Intent data) {
        // Delivers the result to the game as if the launched screen had returned it.
        shadowOf(game).receiveResult(request.intent, result, data);
    }

    private String cropped() {
        // The Uri string of the crop output, cachephoto/cropped.jpg under the data path.
        return Uri.fromFile(new File(game.getDataPath(), "cachephoto/cropped.jpg")).toString();
    }

    @Test
    public void takeCropAndSend() throws Exception {
        // the first start's version check has wiped the data path
        assertFalse(new File(game.getDataPath(), "cachephoto").exists());
        // 1005 opens the camera with request code 101 and an output Uri from the app's
        // FileProvider.
        pictures.genPicture(1005);
        ShadowActivity.IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(101, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.rensara.xiawuyu.myfileprovider", output.getAuthority());
        assertTrue(output.getPath().endsWith("cachephoto/photo.jpg"));
        // the camera writes its picture through the FileProvider
        OutputStream shot = game.getContentResolver().openOutputStream(output);
        // A 640x480 JPEG at quality 90 gives the crop screen an image it can decode.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot);
        shot.close();

        // The camera returns no data, yet the flow goes on to crop, using the file at the known
        // path: output at most 512 by 512, aspect 1:1.
        answer(camera, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = started();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertTrue(crop.intent.getData().getPath().endsWith("cachephoto/photo.jpg"));
        assertEquals(512, crop.intent.getIntExtra("max_x", 0));
        assertEquals(512, crop.intent.getIntExtra("max_y", 0));
        assertEquals(1, crop.intent.getIntExtra("aspect_x", 0));
        assertEquals(cropped(), Crop.getOutput(crop.intent).toString());

        // Crop's own screen loads the photo, and its Done saves the crop
        CropImageActivity screen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The image loads in the background, so the loop waits up to 100 x 50 ms = 5 s, idling the
        // main looper and pressing Done each round until the screen is finishing.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            AppHost.idle();
            screen.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        }
        // The crop screen's own result code and intent are handed back to the game.
        answer(crop, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(new File(game.getDataPath(), "cachephoto/cropped.jpg").length() > 0);
        assertTrue(AppHost.unity().contains("GameApp.OnEventFromSdk: 9;" + cropped()));
    }

    @Test
    public void pickAndTheOtherBranches() {
        // 1006 opens the picker with request code 102.
        pictures.genPicture(1006);
        ShadowActivity.IntentForResult pick = started();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(102, pick.requestCode);
        // OK with no data starts nothing; OK with a Uri makes that Uri the crop source.
        answer(pick, Activity.RESULT_OK, null);
        assertNull(started());
        Uri chosen = Uri.parse("content://media/external/images/media/5");
        answer(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        ShadowActivity.IntentForResult crop = started();
        assertEquals(chosen, crop.intent.getData());

        // Crop.RESULT_ERROR is reported as "9;Error".
        answer(crop, Crop.RESULT_ERROR, new Intent());
        assertTrue(AppHost.unity().contains("GameApp.OnEventFromSdk: 9;Error"));
        int before = AppHost.unity().size();
        // Cancelling the crop or the pick sends no message and starts nothing, so the message
        // count stays the same.
        answer(crop, Activity.RESULT_CANCELED, null);
        answer(pick, Activity.RESULT_CANCELED, null);
        assertNull(started());
        assertEquals(before, AppHost.unity().size());
        // 1007 starts no activity.
        pictures.genPicture(1007);
        assertNull(started());
    }

    private static String token(String key) throws Exception {
        // The deadline is in seconds, one hour ahead: at 1,000,000 s it is 1,003,600.
        String policy = "{\"scope\":\"photos:" + key + "\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        // Token form: "AK:signature:" followed by the policy JSON in URL-safe Base64 without line
        // breaks.
        return "AK:signature:" + Base64.encodeToString(policy.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static boolean awaitUnity(String message) throws InterruptedException {
        // Polls for up to 5 s, idling the looper each round, and returns false if the message
        // never came.
        for (int i = 0; i < 100 && !AppHost.unity().contains(message); i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
        return AppHost.unity().contains(message);
    }

    @Test
    public void uploadToTheCloud() throws Exception {
        LocalServers.start();
        File photo = new File(game.getDataPath(), "upload.jpg");
        byte[] content = new byte[20000];
        for (int i = 0; i < content.length; i++) {
            // i * 31 cut to a byte gives varied content (i = 9 gives 279, stored as 23), so a
            // byte-for-byte compare catches corruption.
            content[i] = (byte) (i * 31);
        }
        FileOutputStream out = new FileOutputStream(photo);
        out.write(content);
        out.close();

        // A malformed token yields no upload message within the wait.
        pictures.uploadPhotoToCloud("file://" + photo.getPath(), "p2.jpg", "not a token");
        assertFalse(awaitUnity("GameApp.OnEventFromSdk: 10"));

        pictures.uploadPhotoToCloud("file://" + photo.getPath(), "p3.jpg", token("p3.jpg"));
        // Cancelling right after the start yields no message and nothing stored under p3.jpg.
        pictures.cancelUploadPhoto();
        assertFalse(awaitUnity("GameApp.OnEventFromSdk: 10"));
        assertFalse(LocalServers.qiniu.stored.containsKey("p3.jpg"));

        // A valid token yields message 10 and the stored bytes equal the file's.
        pictures.uploadPhotoToCloud("file://" + photo.getPath(), "p1.jpg", token("p1.jpg"));
        assertTrue(awaitUnity("GameApp.OnEventFromSdk: 10"));
        assertArrayEquals(content, LocalServers.qiniu.stored.get("p1.jpg"));
    }
}
