/*
 * Drives each New Photo source on the free main screen by answering the activity the app starts
 * for a result: gallery, camera, bundled model, saved photo and the library's select screen. It
 * then checks the model that results: its bitmap, eye centres and radii, the adjust view and its
 * steps, the save prompt and the brightness slider. choose() and answer() are the two halves of
 * each pick and must run in that order, since answer() replies to the intent choose() captured.
 * Eye points are compared within 0.01.
 */
package com.ralreria.colourvue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.ralreria.colourvue.data.ModelData;
import com.ralreria.colourvue.widgets.adjustview.AdjustView;
import com.ralreria.math.MFRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewPhotoTest {

    static MainActivity main() throws Exception {
        return (MainActivity) AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), com.ralreria.colourvue.free.MainActivity.class));
    }

    /** New Photo → the named option; returns the activity asked for, if any. */
    static IntentForResult choose(MainActivity m, String option) {
        m.mNewPhotoManager.askNewPhotoOption();
        AppRunner.idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Options are found by their shown text, so the test fails with the option's name if the
        // dialog no longer lists it.
        int i = Arrays.asList(shadowOf(d).getItems()).indexOf(option);
        assertTrue(option, i >= 0);
        shadowOf(d).clickOnItem(i);
        AppRunner.idle();
        // Gives null when the option started nothing for a result.
        return shadowOf(m).getNextStartedActivityForResult();
    }

    static void answer(MainActivity m, IntentForResult r, Intent data) {
        // Replies RESULT_OK with data as if the started activity had finished, then settles so the
        // app loads the photo.
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, data);
        AppRunner.settle();
    }

    /**
     * Writes a w×h JPEG of one solid colour, making the parent folder first, so the app has a real
     * image to decode.
     */
    static File jpeg(File f, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(120, 90, 70));
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return f;
    }

    static MainActivity galleryPick() throws Exception {
        MainActivity m = main();
        // A 300×420 image made available as a gallery Uri through AppRunner.
        Uri uri = AppRunner.galleryApp(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg"), 300, 420));
        IntentForResult r = choose(m, com.ralreria.colourvue.utils.DialogOptions.gallery());
        assertNotNull(r);
        answer(m, r, new Intent().setData(uri));
        return m;
    }

    @Test
    public void librarySelectScreenSendsAGalleryPhotoOn() throws Exception {
        com.ralreria.libs.activities.PhotoSelectActivity.setNextActivityClass(com.ralreria.colourvue.free.MainActivity.class);
        com.ralreria.libs.activities.PhotoSelectActivity select = (com.ralreria.libs.activities.PhotoSelectActivity) AppRunner.start(
                new Intent(RuntimeEnvironment.getApplication(), com.ralreria.libs.activities.PhotoSelectActivity.class));
        Uri uri = AppRunner.galleryApp(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg"), 300, 420));
        // The album button starts a picker, and its result is fed back by hand. The select screen
        // must then start the main screen with a Uri to a non-empty file.
        select.onAlbumButton(null);
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        Intent next = AppRunner.waitForNextStarted(5000);
        assertEquals(com.ralreria.colourvue.free.MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(next.getData().getPath()).length() > 0);
    }

    static View find(View v, java.util.function.Predicate<View> p) {
        // Depth-first search that checks the view itself before its children and returns the first
        // match, or null.
        if (p.test(v)) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }

    static void assertPoint(float x, float y, com.ralreria.math.Vector2D p) {
        assertEquals(x, p.x, 0.01f);
        assertEquals(y, p.y, 0.01f);
    }

    @Test
    public void modelPickTakesItsPlistPoints() throws Exception {
        MainActivity m = main();
        IntentForResult r = choose(m, com.ralreria.colourvue.utils.DialogOptions.model());
        answer(m, r, new Intent().putExtra("selected_file", "asset://Models/model1.jpg"));
        ModelData md = m.mCurrentModel;
        assertEquals("asset://Models/model1.jpg", md.getBitmapPath());
        // The plist points are given for a 600-pixel-wide image and scale with the decoded width.
        // A 300-wide decode would give s = 0.5 and a left centre x of 231 × 0.5 = 115.5.
        float s = md.getOriginalBitmap().getWidth() / 600f;
        assertPoint(231 * s, 340 * s, md.getEyeCenter(true));
        assertPoint(369 * s, 340 * s, md.getEyeCenter(false));
        assertEquals(17 * s, md.getEyeRadius(true), 0.01f);
    }

    @Test
    public void galleryPickShowsSavePromptAndAdjust() throws Exception {
        MainActivity m = galleryPick();
        assertEquals(300, m.mCurrentModel.getOriginalBitmap().getWidth());
        assertEquals(View.VISIBLE, m.mAdjustView.getVisibility());
        // A gallery photo opens the adjust view at the left eye, along with the prompt to save the
        // photo.
        assertEquals(AdjustView.EStep.LEFT_EYE, m.mAdjustView.getCurrentStep());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(m.getString(R.string.dialog_savephoto_title), shadowOf(prompt).getTitle().toString());
    }

    @Test
    public void noFaceGivesCentreBoxPoints() throws Exception {
        MainActivity m = galleryPick();
        ModelData expected = new ModelData();
        expected.setBitmap(m.mCurrentModel.getOriginalBitmap());
        // With no face in the solid image, the expected box is the middle third: 300/3 = 100 by
        // 420/3 = 140. It sits at x = (300 − 100)/2 = 100 and y = (420 − 140)/2 = 140.
        MFRect box = new MFRect();
        box.width = 300 / 3;
        box.height = 420 / 3;
        box.x = (300 - box.width) / 2.0f;
        box.y = (420 - box.height) / 2.0f;
        for (boolean left : new boolean[]{true, false}) {
            // The expected model derives eye and iris from that box through the same ModelData
            // calls, so only the screen's choice of box is under test.
            expected.setDefaultEye(box, left);
            expected.setDefaultIris(left);
            assertPoint(expected.getEyeCenter(left).x, expected.getEyeCenter(left).y, m.mCurrentModel.getEyeCenter(left));
            assertEquals(expected.getEyeRadius(left), m.mCurrentModel.getEyeRadius(left), 0.01f);
        }
    }

    @Test
    public void adjustNextWalksStepsAndSavedPhotoComesBack() throws Exception {
        MainActivity m = galleryPick();
        // Accepts the save prompt before walking the steps.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        View next = find(m.mAdjustView, v -> v instanceof android.widget.Button && "Next".contentEquals(((android.widget.Button) v).getText()));
        // Three Next taps walk left iris, right eye and right iris; a fourth closes the adjust
        // view.
        for (AdjustView.EStep step : new AdjustView.EStep[]{AdjustView.EStep.LEFT_IRIS, AdjustView.EStep.RIGHT_EYE, AdjustView.EStep.RIGHT_IRIS}) {
            next.performClick();
            assertEquals(step, m.mAdjustView.getCurrentStep());
        }
        next.performClick();
        assertEquals(View.GONE, m.mAdjustView.getVisibility());
        String name = m.mCurrentModel.getDataName();
        // The finished photo is expected in the save directory as name.png, with its points beside
        // it in name.dat.
        File png = new File(NewPhotoManager.getSaveDirectory(), name + ".png");
        assertTrue(png.exists() && new File(NewPhotoManager.getSaveDirectory(), name + ".dat").exists());
        // Copies the right eye centre into a new vector, so the value compared after reloading was
        // taken before the reload.
        com.ralreria.math.Vector2D saved = new com.ralreria.math.Vector2D(m.mCurrentModel.getEyeCenter(false).x, m.mCurrentModel.getEyeCenter(false).y);

        IntentForResult r = choose(m, com.ralreria.colourvue.utils.DialogOptions.myPhoto());
        // The saved-photo picker is pointed at the save directory, and loading the png must bring
        // back the saved points.
        assertEquals(NewPhotoManager.getSaveDirectory().getPath(), r.intent.getStringExtra("input_directory"));
        answer(m, r, new Intent().putExtra("selected_file", png.getPath()));
        assertEquals(png.getPath(), m.mCurrentModel.getBitmapPath());
        assertPoint(saved.x, saved.y, m.mCurrentModel.getEyeCenter(false));
    }

    @Test
    public void cameraAnswerIsTaken() throws Exception {
        MainActivity m = main();
        IntentForResult r = choose(m, com.ralreria.colourvue.utils.DialogOptions.camera());
        // The camera intent carries the output Uri. The test writes a 320×400 JPEG there and
        // answers with empty data, so the app must read the photo from that Uri.
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(out.getPath()), 320, 400);
        answer(m, r, new Intent());
        assertEquals(320, m.mCurrentModel.getOriginalBitmap().getWidth());
        assertEquals(View.VISIBLE, m.mAdjustView.getVisibility());
    }

    @Test
    public void brightnessSliderChangesWorkingBitmap() throws Exception {
        MainActivity m = galleryPick();
        int before = m.mCurrentModel.getBitmap().getPixel(150, 210);
        com.ralreria.colourvue.widgets.LabelledSeekBar slider = (com.ralreria.colourvue.widgets.LabelledSeekBar) find(m.mAdjustView, v -> v instanceof com.ralreria.colourvue.widgets.LabelledSeekBar);
        // The value is committed through onStopTrackingTouch, as a finished drag would. 90 is
        // expected to give brightness 0.4 and to change the working bitmap's centre pixel at (150,
        // 210).
        slider.setProgressValue(90);
        slider.onStopTrackingTouch(null);
        assertEquals(0.4f, m.mCurrentModel.getBrightness(), 0.001f);
        assertNotEquals(before, m.mCurrentModel.getBitmap().getPixel(150, 210));
    }
}
