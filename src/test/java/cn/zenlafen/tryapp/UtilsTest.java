/*
 * Tests the helpers in cn.zenlafen.utils directly: CreateCircleImage's bitmap sizes,
 * ImageDownloadThread's download, disk cache and callback thread, and PostForInfo's results when a
 * request fails. The download tests use fetch, which registers a callback that records each answer
 * in answers and waits until one arrives. Two of them run a local HttpServer from images, to
 * control timing and to cut a response short. Each download URL carries System.nanoTime, so no
 * earlier cached file can answer it.
 */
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

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The image helpers, and PostForInfo's failure paths. */
public class UtilsTest extends AppTest {

	@Test
	public void roundFramedAndCaptionedPhotosTakeTheirSizes() {
		Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		CreateCircleImage images = new CreateCircleImage();
		// With 80 and a 60 x 40 photo, the round image comes out 200 px square, while the framed
		// and captioned images take the width and height they are given.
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
		// The backend base is the act_list address with its endpoint name removed, so the stub's
		// img folder is fetched from the same server.
		String server = url(R.string.act_list).replace("act_list?", "");
		String url = server + "img/act1.png?fresh=" + System.nanoTime();
		ImageDownloadThread.ImageDownloadItem first = fetch(url);
		// The first answer is a bitmap 96 px wide, flagged fresh, and the file it was written to
		// exists.
		assertEquals(96, ((Bitmap) answers.get(0)[0]).getWidth());
		assertEquals(true, answers.get(0)[1]);
		assertTrue(new File(first.imagePath).isFile());

		ImageDownloadThread.ImageDownloadItem again = fetch(url);
		assertEquals(96, ((Bitmap) answers.get(0)[0]).getWidth());
		assertEquals(false, answers.get(0)[1]); // from the cache
		// The cached answer points at the same file as the first fetch.
		assertEquals(first.imagePath, again.imagePath);
	}

	/** A server of the test's own: /slow answers after two seconds, /cut breaks off its first answer. */
	static HttpServer images(AtomicInteger asked) throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("stubs/backend/img/act1.png"));
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// asked counts every request; only the very first one, and only when it is on a /cut
			// path, is broken off.
			if (asked.incrementAndGet() == 1 && ex.getRequestURI().getPath().startsWith("/cut")) {
				// A length of 0 announces a chunked body, so 100 bytes can go out before the
				// exchange fails.
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write(png, 0, 100);
				ex.getResponseBody().flush();
				throw new RuntimeException("connection lost");
			}
			if (ex.getRequestURI().getPath().startsWith("/slow")) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		// A cached pool lets another request be served while /slow still sleeps.
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		return http;
	}

	@Test
	public void aSlowDownloadDoesNotHoldUpTheScreenThatAsks() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		HttpServer http = images(asked);
		String server = "http://127.0.0.1:" + http.getAddress().getPort();
		try {
			ImageDownloadThread.ImageDownloadItem slow = new ImageDownloadThread.ImageDownloadItem();
			slow.imageUrl = server + "/slow/" + System.nanoTime() + ".png";
			ImageDownloadThread.getInstance().downloadWithCache(slow);
			while (asked.get() == 0) Thread.sleep(10);
			long start = System.nanoTime();
			ImageDownloadThread.ImageDownloadItem next = new ImageDownloadThread.ImageDownloadItem();
			next.imageUrl = server + "/next/" + System.nanoTime() + ".png";
			ImageDownloadThread.getInstance().downloadWithCache(next);
			// Handing over the second item must take under one second, although the first answer
			// takes two.
			assertTrue(System.nanoTime() - start < 1_000_000_000L);
			// A second request reaching the server shows it was not held back behind the slow one.
			await(() -> asked.get() == 2);
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void aBrokenOffDownloadIsFetchedAgainInFull() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		HttpServer http = images(asked);
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/cut/" + System.nanoTime() + ".png";
		try {
			// The first fetch gets only the 100 cut-off bytes; the second must go back to the
			// server and store the whole file.
			fetch(url);
			ImageDownloadThread.ImageDownloadItem again = fetch(url);
			assertEquals(2, asked.get());
			assertEquals(96, ((Bitmap) answers.get(0)[0]).getWidth());
			assertEquals(Files.size(Paths.get("stubs/backend/img/act1.png")), new File(again.imagePath).length());
		} finally {
			http.stop(0);
		}
	}

	/**
	 * Filled by the download callback and read by the test thread, hence the synchronized list.
	 */
	final List<Object[]> answers = Collections.synchronizedList(new ArrayList<>());

	/** Asks for one image as the screens do and waits for the answer on the main thread. */
	ImageDownloadThread.ImageDownloadItem fetch(String url) {
		answers.clear();
		ImageDownloadThread.ImageDownloadItem item = new ImageDownloadThread.ImageDownloadItem();
		item.imageUrl = url;
		item.callback = (bitmap, imageUrl, fresh) -> {
			// Every callback must arrive on the main looper and carry the URL that was asked for.
			assertEquals(Looper.getMainLooper(), Looper.myLooper());
			assertEquals(url, imageUrl);
			// Each answer is stored as the bitmap followed by the fresh flag, true from the
			// network and false from the cache.
			answers.add(new Object[] { bitmap, fresh });
		};
		ImageDownloadThread.getInstance().downloadWithCache(item);
		await(() -> !answers.isEmpty());
		return item;
	}

	@Test
	public void postForInfoFailsQuietly() {
		// Port 9 on localhost is expected to refuse the connection.
		String closed = "http://127.0.0.1:9/try/reg";
		// Same server as the real endpoint, but a path that does not exist.
		String missing = url(R.string.reg).replace("reg", "nothing");
		assertNull(PostForInfo.http(closed, Collections.<String, Object>singletonMap("openid", "x")));
		assertNull(PostForInfo.http(closed, "{}"));
		assertNull(PostForInfo.http(missing, "{}")); // answered, but not 200
		// A null stream gives an empty result instead of an exception.
		assertEquals("", PostForInfo.getByIs(null).toString());
		assertNull(PostForInfo.getJSONData(closed, "{}", "post"));
		assertNull(PostForInfo.getJSONData(missing, "{}", "post"));
		// The real reg endpoint, even with an empty JSON body, must yield a parsed answer.
		assertNotNull(PostForInfo.getJSONData(url(R.string.reg), "{}", "post"));
	}
}
