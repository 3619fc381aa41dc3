/*
 * Checks Google Play billing end to end against MarketBillingStandIn, which records the billing
 * methods the game calls on it. The test registers it on the application before the game starts.
 * Each buy or restore starts on the game thread, and its result is read from the engine calls.
 * paidRefused is shared by the signature and server cases: a paid answer must get as far as
 * GET_PURCHASE_INFORMATION but never be confirmed or granted. The last test calls Security and
 * Base64 directly.
 */
package com.evriren;

import static com.evriren.ShadowAMTRoot.waitFor;
import static com.evriren.billing.Security.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import com.evriren.billing.*;
import com.evriren.billing.util.*;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.security.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseTest
{
	GameActivity a;
	MarketBillingStandIn m;

	@After
	public void reset() { ShadowAMTRoot.reset(); }

	void start() throws Exception
	{
		m = MarketBillingStandIn.register(RuntimeEnvironment.getApplication());
		a = GameLauncher.start();
	}

	void idle(int ms) throws Exception
	{
		// Runs the main looper every 10 ms for about ms milliseconds, so posted billing answers
		// get handled.
		for (int t = 0; t < ms; t += 10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
	}

	// paid purchase reaches Security, which refuses it: no grant, no confirmation
	void paidRefused() throws Exception
	{
		m.answerPaid(true);
		a.runInGameThread(() -> AMTRoot.startBuy("gold", 7, 0));
		// A refusal produces no engine callback to wait for, so the test idles 3 seconds and then
		// checks that nothing was confirmed or granted.
		idle(3000);
		assertTrue(m.methods().contains(Consts.GET_PURCHASE_INFORMATION));
		assertFalse(m.methods().contains(Consts.CONFIRM_NOTIFICATIONS));
		assertFalse(ShadowAMTRoot.calls().contains("onBuyFinish(gold, 7, 0)"));
	}

	// Unpaid buy ends cancelled by the user
	@Test
	public void buyUnpaid() throws Exception
	{
		start();
		a.runInGameThread(() -> AMTRoot.startBuy("gold", 7, 0));
		assertEquals("onBuyFinish(gold, 7, 1)", waitFor("onBuyFinish", 5000));
		assertTrue(m.methods().contains(Consts.REQUEST_PURCHASE));
	}

	// restore: wait dialog shown, finish without errors, dialog hidden
	@Test
	public void restore() throws Exception
	{
		start();
		a.runInGameThread(() -> AMTRoot.startBuy("", 5, 9));
		assertEquals("onRestorePurchasesFinish(9, false)", waitFor("onRestorePurchasesFinish", 5000));
		idle(100);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ProgressDialog);
		assertFalse(d.isShowing());
		assertTrue(m.methods().contains(Consts.RESTORE_TRANSACTIONS));
	}

	// no billing service: the "cannot connect" dialog
	@Test
	public void noService()
	{
		// Making the billing action unbindable leads to the cannot-connect alert once the main
		// looper runs.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		a = GameLauncher.start();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.cannot_connect_title), shadowOf(d).getTitle().toString());
	}

	// stand-in's signature does not verify against the app's key
	@Test
	public void paidRefusedBySignature() throws Exception
	{
		start();
		paidRefused();
	}

	// with a verify URL the check goes to the server (which refuses) with signature, data and bundle id
	@Test
	public void paidRefusedByServer() throws Exception
	{
		String[] body = { "" };
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Collects every request body and answers with an inner status of false, which the game
		// must treat as a refused receipt.
		s.createContext("/verify.json", x -> {
			body[0] += new String(x.getRequestBody().readAllBytes());
			byte[] r = "{\"status\":true,\"result\":{\"status\":false}}".getBytes();
			x.getResponseHeaders().add("Content-Type", "application/octet-stream");
			x.sendResponseHeaders(200, r.length);
			x.getResponseBody().write(r);
			x.close();
		});
		s.start();
		try
		{
			// The verify URL is set before launch, and the request settings before the buy, so the
			// receipt check goes to the local server.
			ShadowAMTRoot.verifyReceiptUrl = "http://127.0.0.1:" + s.getAddress().getPort() + "/verify";
			start();
			a.runInGameThread(() -> AMTRoot.initGSRequest("agent", "*/*"));
			paidRefused();
			for (String f : new String[] { "signature_b64=", "signed_data_b64=", "bundle_id=com.evriren" })
				assertTrue(body[0], body[0].contains(f));
		}
		finally { s.stop(0); }
	}

	// Security: nonces, signature check, bad Base64
	@Test
	public void security() throws Exception
	{
		long n = generateNonce();
		assertTrue(isNonceKnown(n));
		removeNonce(n);
		assertFalse(isNonceKnown(n));
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature g = Signature.getInstance("SHA1withRSA");
		g.initSign(kp.getPrivate());
		g.update("data".getBytes());
		java.util.Base64.Encoder e = java.util.Base64.getEncoder();
		// The signature comes from SHA1withRSA and the JDK's own Base64 encoder, so verify is
		// checked against independent code. Changed data, or a signature that does not decode,
		// gives false.
		String sig = e.encodeToString(g.sign());
		PublicKey k = generatePublicKey(e.encodeToString(kp.getPublic().getEncoded()));
		assertTrue(verify(k, "data", sig));
		assertFalse(verify(k, "datb", sig));
		assertFalse(verify(k, "data", "!!"));
		// generatePublicKey reports bad Base64 as IllegalArgumentException, while Base64.decode
		// throws Base64DecoderException because '!' is outside the alphabet.
		assertThrows(IllegalArgumentException.class, () -> generatePublicKey("!!"));
		assertThrows(Base64DecoderException.class, () -> Base64.decode("ab!c"));
	}
}
