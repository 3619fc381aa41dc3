/*
 * Robolectric tests of text rendering, message boxes and text-entry fields, each started through
 * an AMTRoot call made on the game thread and checked through the arguments ShadowAMTRoot recorded
 * for the engine or the views added to the activity. game runs a callable on the game thread and
 * waits up to 5 seconds for it. Unlike a bare call, it also lets a test wait until queued
 * game-thread work has run. render turns one renderText call into {text width, text height, bitmap
 * width, bitmap height}, or null when renderText refuses.
 */
package com.evriren;

import static android.text.InputType.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Looper;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import java.time.Duration;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TextTest {
	/**
	 * A fresh activity is started before each test.
	 */
	GameActivity a;

	@Before public void start() { a = GameLauncher.start(); }

	<T> T game(Callable<T> c) throws Exception {
		FutureTask<T> f = new FutureTask<>(c);
		a.runInGameThread(f);
		return f.get(5, TimeUnit.SECONDS);
	}

	int[] render(byte[] t, boolean u32, int maxW, int maxH, boolean mid) throws Exception {
		return game(() -> {
			if (!AMTRoot.renderText(t, u32, maxW, "none", 20, 0xffffff, 0, maxH, mid, false)) return null;
			// Read in the same game-thread task right after renderText returns, so the result must
			// already have been delivered by then.
			Object[] l = ShadowAMTRoot.last.get("onRenderTextComplete");
			Bitmap b = (Bitmap) l[0];
			return new int[] {(int) l[1], (int) l[2], b.getWidth(), b.getHeight()};
		});
	}

	/**
	 * Plain strings are passed as UTF-8 with the UTF-32 flag off.
	 */
	int[] render(String s, int maxW, int maxH, boolean mid) throws Exception { return render(s.getBytes(UTF_8), false, maxW, maxH, mid); }

	@Test public void renderTextGivesPowerOfTwoBitmap() throws Exception {
		int[] r = render("Hello world", 300, 0, false);
		assertTrue(ShadowAMTRoot.calls().contains("onRenderTextComplete(Bitmap " + r[2] + "x" + r[3] + ", " + r[0] + ", " + r[1] + ")"));
		// Each bitmap side must be the smallest power of two that holds the text: a text 90 wide
		// needs 128, since 90 ≤ 128 < 180.
		for (int i = 0; i < 2; i++) assertTrue(Integer.bitCount(r[i + 2]) == 1 && r[i] <= r[i + 2] && r[i + 2] < 2 * r[i]);
		// Empty text makes renderText return false, which render gives as null.
		assertNull(render("", 300, 0, false));
	}

	@Test public void messageBoxShowsAlertWithOk() throws Exception {
		game(() -> { AMTRoot.showMessageBox("Title", "News"); return 0; });
		// The dialog is shown through the main thread, so the looper runs before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Title", shadowOf(d).getTitle().toString());
		assertEquals("News", shadowOf(d).getMessage().toString());
		assertEquals("OK", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test public void textFieldEndsByDoneEnterBackOrTapOutside() throws Exception {
		// Expected input types, indexed by the keyboard argument kb: plain text, number, e-mail,
		// password.
		int[] kinds = {TYPE_CLASS_TEXT, TYPE_CLASS_NUMBER, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD};
		RelativeLayout root = a.findViewById(R.id.myLayout);
		for (int k = 0; k < 4; k++) {
			int kb = k;
			// 70 + kb is the value that onTextEntered hands back, which lets each round find its
			// own report.
			assertTrue(game(() -> AMTRoot.createTextField(10, 20, 300, 60, "none", 20, 5, "abc", 0, 70 + kb, kb, false, false)));
			// The field is added only after a delay, so 300 ms of main-looper time pass first.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			MyTextField f = (MyTextField) root.getChildAt(root.getChildCount() - 1);
			assertEquals("abc", f.getText().toString());
			assertEquals(kinds[k], f.getInputType() & (TYPE_MASK_CLASS | TYPE_MASK_VARIATION));
			// The field keeps the given x and width and is centred in the 60-high box: a field 40
			// high sits at top 20 + 10 = 30.
			assertTrue(f.getLeft() == 10 && f.getWidth() == 300 && f.getTop() == 20 + (60 - f.getHeight()) / 2);
			// Eight characters are typed, but the engine gets "abcde": the 5 passed at creation
			// caps the text length.
			f.setText("abcdefgh");
			shadowOf(a).setCurrentFocus(f); // host: Activity.getCurrentFocus() ignores the window
			if (k == 0) f.onEditorAction(EditorInfo.IME_ACTION_DONE);
			if (k == 1) f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			// The field must not consume the back key.
			if (k == 2) assertFalse(f.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
			if (k == 3) {
				// (100, 300) lies below the field's box; the field must survive the touch down and
				// end only on the touch up.
				a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
				assertNotNull(f.getParent());
				a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300, 0));
			}
			// Waits until the game thread has run what the ending queued, so onTextEntered has
			// been recorded.
			game(() -> 0);
			// The flag is true for Done and Enter (k < 2) and false for back and tapping outside.
			assertTrue(ShadowAMTRoot.calls().contains("onTextEntered(abcde, " + (70 + k) + ", " + (k < 2) + ")"));
			assertNull(f.getParent());
		}
	}

	@Test public void renderTextDrawsInItsColourAndUnderlinesOnlyWhenAsked() throws Exception {
		int[] lowestRow = new int[2];
		for (int u = 1; u >= 0; u--) {
			int underline = u;
			lowestRow[u] = game(() -> {
				assertTrue(AMTRoot.renderText("Hi".getBytes(UTF_8), false, 300, "none", 20, 0x1E90FF, underline, 0, false, false));
				Bitmap b = (Bitmap) ShadowAMTRoot.last.get("onRenderTextComplete")[0];
				int lowest = -1;
				for (int y = 0; y < b.getHeight(); y++)
					for (int x = 0; x < b.getWidth(); x++) {
						// Each pixel is either fully transparent or exactly the opaque requested
						// colour, so no blended edge pixels are allowed.
						assertTrue(b.getPixel(x, y) == 0 || b.getPixel(x, y) == 0xFF1E90FF);
						if (b.getPixel(x, y) != 0) lowest = y;
					}
				return lowest;
			});
		}
		// With underline on, coloured pixels reach a lower row than without.
		assertTrue(lowestRow[0] >= 0 && lowestRow[1] > lowestRow[0]);
	}

	@Test public void renderTextRules() throws Exception {
		Paint p = new Paint();
		p.setTextSize(20);
		// One line's height is taken as the default Paint's font spacing at size 20.
		float sp = p.getFontSpacing();
		int[] one = render("Hello world", 1000, 0, false);
		assertEquals(sp, one[1], 1);
		// One pixel less than the single-line width forces a wrap into a narrower, two-line block.
		int[] two = render("Hello world", one[0] - 1, 0, false);
		assertTrue(two[0] < one[0]);
		assertEquals(2 * sp, two[1], 2);
		int[] word = render("Hello", 30, 0, false);
		// A word wider than 30 must still come out within 30 wide, and lower than one full-size
		// line.
		assertTrue(word[0] <= 30 && word[1] < one[1]);
		assertEquals(4 * sp, render("a\nb\nc\nd", 1000, 0, false)[1], 4);
		// maxH 50 caps the height that four lines would otherwise take.
		int[] tall = render("a\nb\nc\nd", 1000, 50, false);
		assertTrue(tall[1] <= 50 && tall[1] > 0);
		// UTF-32LE input with the flag on must measure the same as the UTF-8 text.
		assertArrayEquals(one, render("Hello world".getBytes("UTF-32LE"), true, 1000, 0, false));
		// With mid set, the leading and trailing spaces add no width; without it they do.
		assertEquals(one[0], render("  Hello world  ", 1000, 0, true)[0]);
		assertTrue(render("  Hello world  ", 1000, 0, false)[0] > one[0]);
	}
}
