/*
 * Robolectric tests for the app's native image code and its puzzle engine. The crop and wallpaper
 * tests build one JPEG three wallpapers wide and two tall with `picture`, hand it to the app, and
 * check the written result with `assertPicture`. The wallpaper test also checks that the native
 * decoder refuses to enlarge. The puzzle test drives two sessions built from the same order
 * through start, moves, pause, score and destroy, then reads the score back as JSON.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.nordebex.wallpaper.cropimage.CropImage;
import com.nordebex.wallpaper.game.PuzzleBase;
import com.nordebex.wallpaper.game.PuzzleSwap;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Image;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.ndk.BitmapDecoder;
import com.nordebex.wallpaper.wallpaper.Wallpaper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's native library: CropImage's crop, the wallpaper scale, the puzzle engine. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {

	@Test
	public void cropImageCropsAPickedImage() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Size wall = Common.getWallpaperSize(app);
		File picked = picture(new File(app.getCacheDir(), "picked.jpg"), wall);
		File out = new File(Folder.include(), "crop.jpg");
		// as LocalFragment imports a picked image larger than the wallpaper
		Intent intent = new Intent(app, CropImage.class);
		intent.putExtra("data", picked.getPath());
		intent.putExtra("out", out.getPath());
		CropImage crop = (CropImage) Host.start(intent);
		// Save is clicked only after the crop view exists, so that the crop rectangle has been
		// placed.
		Host.run(crop, 5000, a -> ((CropImage) a).mCrop != null);
		crop.findViewById(R.id.save).performClick();
		// The crop writes its output before finishing, so `out` can be read once the activity is
		// finishing.
		Host.run(crop, 10000, Activity::isFinishing);
		assertEquals(CropImage.LOCAL_ADD, Shadows.shadowOf(crop).getResultCode());
		assertPicture(out, wall);
	}

	@Test
	public void wallpaperIsScaledNatively() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// `testNdk` has to pass first, or the scaling below would not take the native path.
		assertTrue(BitmapDecoder.testNdk(act));
		Size wall = Common.getWallpaperSize(act);
		Api2Item item = new Api2Item();
		item.key = "native";
		item.image = new Api2Image();
		item.image.original = picture(new File(act.getCacheDir(), "big.jpg"), wall).getPath();
		File last = new File(act.getFilesDir(), "last.jpg");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Wallpaper.Create(act).saveAndSetup(item, Wallpaper.SaveAndSetup, null);
		// This waits for any toast, then the next line checks that it is the success text and not
		// a failure message.
		Host.run(act, 10000, a -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(act.getString(R.string.setwallpaper_succeeded), ShadowToast.getTextOfLatestToast());
		assertPicture(last, wall);
		// never enlarges
		File big = new File(act.getCacheDir(), "bigger.jpg");
		// `last.jpg` is exactly wallpaper size, so asking for one more pixel of width would
		// enlarge it; the call must return false and create no file.
		assertFalse(BitmapDecoder.decodeFileToFile(last.getPath(), big.getPath(), 1, wall.x + 1, wall.y, false));
		assertFalse(big.exists());
	}

	@Test
	public void puzzleSessionRunsFromStartToScore() throws Exception {
		PuzzleBase game = new PuzzleSwap(), other = new PuzzleSwap();
		// The order is solved except that positions 0 and 3, and 14 and 15, are exchanged; the two
		// recorded moves below touch exactly those pairs.
		int[] order = {3, 1, 2, 0, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 14};
		game.create("k1", PuzzleSwap.TYPE, order);
		other.create("k2", PuzzleSwap.TYPE, order);
		game.start();
		game.record(0, 3);
		Thread.sleep(300);
		game.record(14, 15);
		game.pause();
		long time = game.time();
		// Sleeping while paused shows that `time()` stops counting.
		Thread.sleep(200);
		assertEquals("the clock stands while paused", time, game.time());
		assertTrue(time >= 300);
		assertEquals(2, game.step());
		// `other` was built from the same order but keeps its own step count.
		assertEquals(0, other.step());

		JSONObject score = new JSONObject(game.score());
		assertEquals("k1", score.getString("image_id"));
		assertEquals(PuzzleSwap.TYPE, score.getInt("play_type"));
		assertEquals(2, score.getInt("step_score"));
		// `time_score` is `time()` in whole seconds: 1340 ms gives 1.
		assertEquals(time / 1000, score.getInt("time_score"));
		// Each `replay.p` row holds a move's time, then its two positions.
		PuzzleBase.Replay replay = PuzzleBase.Replay.from(score.getString("replay"));
		assertArrayEquals(order, replay.i);
		assertEquals(2, replay.p.length);
		assertEquals(0, replay.p[0][1]);
		assertEquals(3, replay.p[0][2]);
		assertTrue(replay.p[1][0] - replay.p[0][0] >= 300);
		assertEquals(14, replay.p[1][1]);
		assertEquals(15, replay.p[1][2]);

		game.destroy();
		// `destroy` sets the step count back to 0.
		assertEquals(0, game.step());
		other.destroy();
	}

	/** A JPEG of 3 by 2 wallpapers: green outer sixths, the middle red above and blue below. */
	private static File picture(File file, Size wall) throws Exception {
		// For example, a 1080 by 1920 wallpaper gives a 3240 by 3840 picture with two 540-wide
		// green bands. The 2160 by 3840 middle has the wallpaper's shape and halves to exactly
		// 1080 by 1920.
		int w = wall.x * 3, h = wall.y * 2;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, x < w / 6 || x >= w - w / 6 ? 0x00ff00 : y < h / 2 ? 0xff0000 : 0x0000ff);
			}
		}
		ImageIO.write(img, "jpg", file);
		return file;
	}

	/** The middle of the picture, scaled to the wallpaper: red above, blue below, nothing green. */
	private static void assertPicture(File file, Size wall) throws Exception {
		BufferedImage img = ImageIO.read(file);
		assertEquals(wall.x, img.getWidth());
		assertEquals(wall.y, img.getHeight());
		// The points sit 2 to 3 pixels inside the corners so that they avoid JPEG blur at the
		// edges. One more point, at a quarter of the height, falls in the red half.
		int[][] at = {{2, 2}, {wall.x - 3, 2}, {wall.x / 2, wall.y / 4}, {2, wall.y - 3}, {wall.x - 3, wall.y - 3}};
		int[] want = {0xff0000, 0xff0000, 0xff0000, 0x0000ff, 0x0000ff};
		for (int i = 0; i < at.length; i++) {
			int c = img.getRGB(at[i][0], at[i][1]);
			// `s` takes the values 0, 8 and 16, for blue, green and red. Each channel may differ
			// by up to 39 to allow for JPEG loss.
			for (int s = 0; s < 24; s += 8) {
				assertTrue(file + " at " + at[i][0] + "," + at[i][1] + ": " + Integer.toHexString(c),
						Math.abs((c >> s & 0xff) - (want[i] >> s & 0xff)) < 40);
			}
		}
	}
}
