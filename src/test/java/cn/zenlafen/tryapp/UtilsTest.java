package cn.zenlafen.tryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import cn.zenlafen.utils.CreateCircleImage;
import cn.zenlafen.utils.ImageDownloadThread;
import cn.zenlafen.utils.PostForInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J18 the image helpers, and PostForInfo's failure paths (issue 3). */
public class UtilsTest extends AppTest {

	@Test
	public void roundFramedAndCaptionedPhotosTakeTheirSizes() {
		Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		CreateCircleImage images = new CreateCircleImage();
		Bitmap round = images.createCirclePhoto(80, photo);
		assertEquals(200, round.getWidth());
		assertEquals(200, round.getHeight());
		Bitmap framed = images.createFramedPhoto(120, 60, photo, 20f);
		assertEquals(120, framed.getWidth());
		assertEquals(60, framed.getHeight());
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		Bitmap captioned = images.createCirclePhotoWithText(90, photo, "龙井茶一杯", activity);
		assertEquals(90, captioned.getWidth());
		assertEquals(90, captioned.getHeight());
	}

	@Test
	public void imageIsFetchedOnceThenAnsweredFromTheDiskCache() {
		String server = url(R.string.act_list).replace("act_list?", "");
		String url = server + "img/act1.png?fresh=" + System.nanoTime();
		ImageDownloadThread.ImageDownloadItem first = fetch(url);
		assertEquals(96, ((Bitmap) answers.get(0)[0]).getWidth());
		assertEquals(true, answers.get(0)[1]);
		assertTrue(new File(first.imagePath).isFile());

		ImageDownloadThread.ImageDownloadItem again = fetch(url);
		assertEquals(96, ((Bitmap) answers.get(0)[0]).getWidth());
		assertEquals(false, answers.get(0)[1]); // from the cache
		assertEquals(first.imagePath, again.imagePath);
	}

	final List<Object[]> answers = Collections.synchronizedList(new ArrayList<>());

	/** Asks for one image as the screens do and waits for the answer on the main thread. */
	ImageDownloadThread.ImageDownloadItem fetch(String url) {
		answers.clear();
		ImageDownloadThread.ImageDownloadItem item = new ImageDownloadThread.ImageDownloadItem();
		item.imageUrl = url;
		item.callback = (bitmap, imageUrl, fresh) -> {
			assertEquals(Looper.getMainLooper(), Looper.myLooper());
			assertEquals(url, imageUrl);
			answers.add(new Object[] { bitmap, fresh });
		};
		ImageDownloadThread.getInstance().downloadWithCache(item);
		await(() -> !answers.isEmpty());
		return item;
	}

	@Test
	public void postForInfoFailsQuietly() {
		String closed = "http://127.0.0.1:9/try/reg";
		String missing = url(R.string.reg).replace("reg", "nothing");
		assertNull(PostForInfo.http(closed, Collections.<String, Object>singletonMap("openid", "x")));
		assertNull(PostForInfo.http(closed, "{}"));
		assertNull(PostForInfo.http(missing, "{}")); // answered, but not 200
		assertEquals("", PostForInfo.getByIs(null).toString());
		assertNull(PostForInfo.getJSONData(closed, "{}", "post"));
		assertNull(PostForInfo.getJSONData(missing, "{}", "post"));
		assertNotNull(PostForInfo.getJSONData(url(R.string.reg), "{}", "post"));
	}
}
