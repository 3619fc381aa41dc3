/*
 * Bridges a native engine and its Android activity through static state: the constructor stores
 * the activity, and onDestroy clears it so that later calls from native code do nothing. Most
 * helpers return early when no activity is set, then post their work with runOnUiThread and check
 * the activity again inside the posted Runnable, because it may be destroyed before the Runnable
 * runs. The native methods are callbacks into the engine, and integer object addresses received
 * from native code are passed back through them to identify the waiting callback. initFonts must
 * run before renderText or createTextField, because both look fonts up in the shared table.
 * renderText wraps and shrinks text, draws it into a reused power-of-two bitmap, and hands that
 * bitmap to onRenderTextComplete.
 */
package com.evriren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class AMTRoot 
{
	/**
	 * Set by the constructor and cleared by onDestroy; every helper that needs a Context tests it
	 * for null first.
	 */
	private static AMTActivity msActivity = null;
	/**
	 * Reused across renderText calls and recreated only when the power-of-two texture size
	 * changes; recycled in onDestroy.
	 */
	private static Bitmap msTextBitmap = null;
    /**
     * Holds three ints per wrapped line (start index, char count, pixel width), so renderText lays
     * out at most 128 lines.
     */
    private static int[] msLineInfos = new int[128 * 3];
    /**
     * Shared by all renderText calls, which change its typeface, color, underline and size each
     * time, so concurrent calls would interfere.
     */
    private static Paint msTextPaint = new Paint();
    /**
     * Maps a font file name without its extension to its Typeface; stays null until initFonts
     * builds it.
     */
    private static Hashtable<String, Typeface> msFonts = null; 

    private static Charset msUTF8Charset = Charset.forName("UTF-8");
    /**
     * Used instead of UTF-8 when native code passes four-byte characters, and always for local
     * notification messages.
     */
    private static Charset msUTF32Charset = Charset.forName("UTF-32LE");
    
    public AMTRoot(AMTActivity activity)
    {
    	// The field is static, so the most recently constructed instance's activity serves every
    	// static helper.
    	msActivity = activity;
    }
    
    /**
     * Shuts down GSRequest before clearing the activity, so posted Runnables and later native
     * calls see null and do nothing.
     */
    public void onDestroy()
    {
    	GSRequest.shutdown();
    	msActivity = null;
    	msFonts = null;
        if (msTextBitmap != null)
        	msTextBitmap.recycle();
        msTextBitmap = null;
    }
    
    /**
     * These are implemented in the native library; the int address arguments carry back the
     * addresses native code passed in when it started each request.
     */
    public static native void onSurfaceChanged(int width, int height);
    public static native boolean init(String localDataPath, String externalDataPath, String iniFileName, String rootFolderName, String dataPackName, float scale);
    public static native void process();
    public static native void shutdown();
    public static native void onBackBtnPressed();
    public static native void onActivate();
    public static native void onDeactivate();
    public static native void onInputEvent(float[] data, int size, int count);
    public static native void onRenderTextComplete(Bitmap bitmap, int width, int height);
    public static native void onTextEntered(String text, int enterCallbackObjAddr, boolean processed);
    public static native void onDownloadComplete(String url, int nativeObjAddress, byte[] data, int dataLen);
    public static native boolean onDownloadStreaming(String url, int nativeObjAddress, byte[] data, int dataLen);
    public static native boolean onDownloadProgress(String url, int nativeObjAddress, int current, int total);
    public static native void onRequestDataSizeComplete(String url, int dataSize, int nativeObjAddress);
    public static native void onSendComplete(byte[] data, int sendResult, int nativeObjAddress);
    public static native void onFacebookResult(int action, boolean performed, int nativeObjAddress, byte[] data, int dataLen);
    public static native void onAdPrepared(int serviceIndex, boolean prepared, int prepareCallbackAddress);
    public static native void onAdReward(int serviceIndex, int reward, int completeCallbackAddress);
    public static native void onRestorePurchasesFinish(int callback, boolean success);
    public static native String getVerifyReceiptUrl();
    public static native void onBuyFinish(String itemName, int status, int callback);
    public static native void onReceivePushNotification(String message);
    public static native void onRegisterPushNotification(boolean success, String registrationId, int callback);
    public static native void onReceiveLocalNotification(int tag);
    public static native int multiplayerNeedRunInBg();
    public static native String getAdServiceParams(int serviceIndex);
    public static native void onGSRequestResult(String url, int nativeObjAddress, int status, byte[] response, int responseLength);
    public static native boolean isAmazonBuild();
    
    /**
     * Keys each font by the part of its file name before the last dot, e.g. "Title.ttf" becomes
     * "Title". On any exception it only logs, so the table may be partly filled. A name with no
     * dot makes substring throw, which stops the loop at that file.
     */
    public static void initFonts(AssetManager amgr)
    {
        try
        {
            String [] fontFileNames = amgr.list("fonts");
            msFonts = new Hashtable<String, Typeface>(fontFileNames.length);
            for (int i = 0; i < fontFileNames.length; i++)
            {
            	String fileName = fontFileNames[i];
            	Typeface font = Typeface.createFromAsset(amgr, "fonts/" + fileName);
            	String fontName = fileName.substring(0, fileName.lastIndexOf('.'));
            	msFonts.put(fontName, font);
            }
        }
        catch (Exception e)
        {
        	AMTActivity.log("AMTRoot", "initFonts failed: " + e.getMessage());
        }
    }
        
    /**
     * textColor is read as 0xRRGGBB with alpha forced to 255, and a maxHeight of zero or less
     * means 1024. Returns false when there is no activity or nothing was laid out; otherwise it
     * calls onRenderTextComplete before returning true.
     */
    public static boolean renderText(byte[] textData, boolean fourByteChar, int maxTextW, String fontName, int textSize, int textColor, int underlineH, int maxHeight, boolean alignCenter, boolean use_16_bit_bitmap)
    {
    	if (msActivity == null)
    		return false;

    	// An unknown name leaves whatever typeface the shared paint had from the previous call.
    	Typeface font = msFonts.get(fontName);
    	if (font != null)
    		msTextPaint.setTypeface(font);
    	msTextPaint.setAntiAlias(true);
    	// For example, 0xFF8000 gives red 255, green 128 and blue 0.
    	msTextPaint.setARGB(255, (textColor >> 16) & 0xFF, (textColor >> 8) & 0xFF, textColor & 0xFF);
    	msTextPaint.setUnderlineText(underlineH > 0);
    	
    	String res = new String(textData, fourByteChar ? msUTF32Charset : msUTF8Charset);
    	char [] chars = res.toCharArray();
    	boolean recalculate = true;
    	int actualSize = textSize;
    	// The step is fixed from the starting size: 36 shrinks by 3 per retry (integer tenth),
    	// while 20 or less shrinks by 2.
    	int sizeStep = actualSize > 20 ? actualSize / 10 : 2;
    	int textW = 0;
    	int textH = 0;
    	float maxH = maxHeight > 0 ? maxHeight : 1024.0f;
    	float ascent, fspacing;
        int maxLineCount = msLineInfos.length / 3;
        // One width per UTF-16 char of the decoded string, indexed by char position, plus one
        // spare slot.
        float [] symb_widths = new float[res.length() + 1];
        int lineCount = 0;
        float w, charW;
        final float multiplier = 0.5f;
        // shrink the font until the wrapped text fits into the maximum height
        do
        {
        	// Each pass restarts the layout from the start of the text at the new font size.
        	lineCount = 0;
            textH = 0;
            textW = 0;
        	recalculate = false;
        	int startVal = 0;
        	msTextPaint.setTextSize(actualSize);
            fspacing = msTextPaint.getFontSpacing();
            int textLen = msTextPaint.getTextWidths(res, symb_widths);
            // Text beyond the 128th line is not laid out.
            while (startVal < textLen && lineCount < maxLineCount)
            {
                int newStrPos = res.indexOf('\n', startVal);
                // processCount is the number of chars in the current paragraph, up to the next
                // newline or the end of the string.
                int processCount = (newStrPos < 0 ? res.length() : newStrPos) - startVal;
                int i;
                w = 0.0f;
                // Greedy fit: i ends as the count of leading chars whose summed widths stay within
                // maxTextW.
                for (i = 0; i < processCount; i++)
                {
                	charW = symb_widths[i + startVal];
                	if (w + charW <= maxTextW)
                        w += charW;
                    else
                    	break;
                }
                // When i is zero (the first char alone is wider than maxTextW, or the paragraph is
                // empty) the outer loop stops.
                if (i > 0)
                {
                    int newIdx = startVal + i;
                    // The whole paragraph fits, so the next line starts after its newline, if
                    // there is one.
                    if (i >= processCount)
                    {
                        if (newStrPos >= 0)
                            ++newIdx;
                    }
                    else
                    {
                        // Breaks after the last space found searching back from the overflow
                        // position. For example, with start 0 and overflow at 8 in "hello world",
                        // the space at 5 gives newIdx 6. With no space after the line start, the
                        // whole paragraph becomes one line, which fails the width check below and
                        // forces a smaller font.
                        int lastSpacePos = res.lastIndexOf(' ', startVal + i);
                        if (lastSpacePos > startVal)
                            newIdx = lastSpacePos + 1;
                        else
                            newIdx = startVal + processCount;
                        // i now counts the line's chars including the space it broke on.
                        i = newIdx - startVal;
                    }
                    
                    int start = startVal, count = i;
                    // Centered lines drop leading spaces so that centering uses only the visible
                    // width.
                    if (alignCenter)
                    {
                        while (count > 0 && chars[start] == ' ')
                        {
                            start++;
                            count--;
                        }
                    }
                    while (count > 0 && chars[start + count - 1] == ' ')
                        count--;

                    // Re-measures the trimmed line, since trimming and word-breaking changed which
                    // chars it covers.
                    w = 0.0f;
                    for (int j = start; j < start + count && j < textLen; j++)
                        w += symb_widths[j];
                    // A line still too wide (no space to break at) shrinks the font and retries;
                    // textH is pushed past maxH to mark the overflow.
                    if (w > maxTextW)
                    {
                        recalculate = true;
                        actualSize -= sizeStep;
                        textH = (int)maxH + 1;
                        break;
                    }
                    
                    msLineInfos[lineCount * 3 + 0] = start;
                    msLineInfos[lineCount * 3 + 1] = count;
                    msLineInfos[lineCount * 3 + 2] = (int)w;
                    ++lineCount;
                    startVal = newIdx;
                    textW = (int)Math.max(textW, w);
                    // Each line adds one font spacing; the compound assignment truncates the
                    // running float sum to int.
                    textH += fspacing;
                    // Exceeding the height limit shrinks the font and restarts the whole layout.
                    if (textH > maxH)
                    {
                    	recalculate = true;
                        actualSize -= sizeStep;
                        break;
                    }
                }
                else
                	break;
            }
        }
        while (recalculate && actualSize > 0);
        
        if (textW <= 0 || textH <= 0)
        	return false;
        
        // Rounds each dimension up to a power of two, e.g. a width of 300 gives a 512-wide
        // texture, and 64 stays 64.
        int textureW = (int)Math.pow(2, Math.ceil(Math.log(textW) / Math.log(2)));
        int textureH = (int)Math.pow(2, Math.ceil(Math.log(textH) / Math.log(2)));
        
        if (msTextBitmap == null || msTextBitmap.getWidth() != textureW || msTextBitmap.getHeight() != textureH)
        {
        	if (msTextBitmap != null)
        		msTextBitmap.recycle();
        	// The 16-bit option uses ARGB_4444, which halves memory per pixel at reduced color
        	// depth.
        	msTextBitmap = Bitmap.createBitmap(textureW, textureH, use_16_bit_bitmap ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
        }
        
        Canvas canvas = new Canvas(msTextBitmap);
        // The bitmap may be reused from an earlier call, so it is cleared to transparent before
        // drawing.
        msTextBitmap.eraseColor(0);
        
        // Paint.ascent() is negative, so its negation is the baseline offset of the first line.
        ascent = -msTextPaint.ascent();
        float y;
        float x;
        for (int line = 0; line < lineCount; line++)
        {
            int start = msLineInfos[line * 3 + 0];
            int count = msLineInfos[line * 3 + 1];
            x = alignCenter ? (textW - msLineInfos[line * 3 + 2]) * multiplier : 0.0f;
            y = ascent + line * fspacing;
            if (count > 0 && chars[start + count - 1] == '\n')
            	--count;
            canvas.drawText(chars, start, count, x, y, msTextPaint);
        }
        
        // Reports the laid-out text size, not the texture size, so native code knows which part of
        // the bitmap holds text.
        onRenderTextComplete(msTextBitmap, textW, textH);
        
        return true;
    }
    
    /**
     * Shows a one-button dialog on the UI thread; the activity is checked again inside the
     * Runnable because it may be gone by then.
     */
    public static void showMessageBox(final String title, final String message)
    {
        if (msActivity == null)
            return;
    	msActivity.runOnUiThread(new Runnable() {
    		public void run()
    		{
    	        if (msActivity == null)
    	            return;
    	        AlertDialog.Builder builder = new AlertDialog.Builder(msActivity);
    	        builder.setTitle(title);
    	        builder.setMessage(message);
    	        builder.setPositiveButton("OK", null);
    	        builder.show();    			
    		}
        });
    }
    
    /**
     * The task is created and started on the UI thread, and the three native addresses are passed
     * to it unchanged.
     */
    public static void loadDataFromURLAsync(final String url, final int nativeObjAddress, final int progressCallbackObjAddr, final int streamCallbackObjAddr)
    {
        if (msActivity == null)
        	return;
    	msActivity.runOnUiThread(new Runnable() {
    		public void run()
    		{
    	        DownloadTask task = new DownloadTask(url, nativeObjAddress, progressCallbackObjAddr, streamCallbackObjAddr);
    	        task.execute();
    		}
    	});
    }
    
    public static void requestDataSizeFromURLAsync(final String url, final int nativeObjAddress)
    {
        if (msActivity == null)
        	return;
    	msActivity.runOnUiThread(new Runnable() {
    		public void run()
    		{
    			RequestDataSizeTask task = new RequestDataSizeTask(url, nativeObjAddress);
   		        task.execute();
    		}
    	});
    }
    
    public static void sendDataAsync(final String url, final byte[] data, final int nativeObjAddress)
    {
        if (msActivity == null)
        	return;
    	msActivity.runOnUiThread(new Runnable() {
    		public void run()
    		{		    	
    			SendTask task = new SendTask(url, data, nativeObjAddress);
    	        task.execute();
    		}
    	});
    }
    
    /**
     * With requestOnly the URL is only requested by a background task and nothing is shown;
     * otherwise a view intent opens it on the calling thread.
     */
    public static void openURL(final String url, boolean requestOnly)
    {
        if (msActivity == null)
        	return;
        if (requestOnly)
        {
        	msActivity.runOnUiThread(new Runnable() {
        		public void run()
        		{
        	        URLRequestTask task = new URLRequestTask();
        	        task.execute(new String [] { url });   			
        		}
        	});
        }
        else
        {
	        // ACTION_VIEW is used to start website
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	intent.setData(Uri.parse(url));
        	msActivity.startActivity(intent);       
        }
    }
    
    /**
     * Returns true once the chooser is started, which does not mean an email was sent.
     */
    public static boolean sendEmail(String email, String subject, String text)
    {
        if (msActivity == null)
        	return false;
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        msActivity.startActivity(Intent.createChooser(emailIntent, "Select email application."));
        return true;
    }
    
    public static void onInitialLoadingComplete()
    {
    	if (msActivity != null)
    		msActivity.onInitialLoadingComplete();
    }
    
    public static void onInitialLoadingProgress(int progress)
    {
    	if (msActivity != null)
    		msActivity.onInitialLoadingProgress(progress);
    }
    
    /**
     * Must run on the UI thread because it adds views; createTextField posts it there. The field
     * gets width w and wraps its height, and h is used only to center it vertically.
     */
    public static void createTextFieldImpl(final int x, final int y, final int w, final int h, final String fontName, int fontSize, final int maxLen,
    										String defStr, int textColor, final int enterCallbackObjAddr, final int action, final boolean keyboardMultiline, final boolean constrainedBySize)
    {
        if (msActivity == null)
        	return;
        // An unknown font name passes a null Typeface to the field.
        final Typeface font = msFonts.get(fontName);
    	final MyTextField tv = new MyTextField(msActivity, font, fontSize, maxLen, defStr, textColor, enterCallbackObjAddr, action, keyboardMultiline, constrainedBySize);
    	// The field is added to the activity's root RelativeLayout, placed by margins at x and y.
    	RelativeLayout rootLayout = (RelativeLayout)msActivity.findViewById(msActivity.getRValue("id.myLayout"));
    	final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
    	rootLayout.addView(tv, layoutParams);
    	final ViewTreeObserver observer = tv.getViewTreeObserver();
    	observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

    		  @Override
    		  public void onGlobalLayout() {
    		      int tvH = tv.getHeight();
    		      // Centers the field in the requested height, e.g. h 60 and actual height 40 move
    		      // it down 10. The listener is removed so the shift is applied only after the
    		      // first layout.
    		      layoutParams.topMargin += (h - tvH) / 2;
    		      tv.setLayoutParams(layoutParams);
    		      observer.removeGlobalOnLayoutListener(this);
    		  }
    	});
    	//give keyboard to field
    	new Handler().postDelayed(new Runnable()
    	{
            @Override
            public void run() 
            {
                    // A synthetic tap at 0,0 after 200 ms focuses the field to bring up the
                    // keyboard, and selectAll selects the default text so typing replaces it.
                    tv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),MotionEvent.ACTION_DOWN, 0, 0, 0));
                    tv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),MotionEvent.ACTION_UP, 0, 0, 0));
                    tv.selectAll();
            }
    	}, 200);
    }
    
    /**
     * Returns true as soon as the work is posted, before the field exists.
     */
    public static boolean createTextField(final int x, final int y, final int w, final int h, final String fontName, final int fontSize, final int maxLen,
    									  final String defStr, final int textColor, final int enterCallbackObjAddr, final int action, final boolean keyboardMultiline, final boolean constrainedBySize)
    {
        if (msActivity == null)
        	return false;
    	msActivity.runOnUiThread(new Runnable() {
    		public void run()
    		{
    			createTextFieldImpl(x, y, w, h, fontName, fontSize, maxLen, defStr, textColor, enterCallbackObjAddr, action,
    								keyboardMultiline, constrainedBySize);
    		}
    	});
    	return true;
    }
    
    /**
     * Returns true once the purchase start is posted; the outcome is reported later through the
     * given callback addresses.
     */
    public static boolean startBuy(final String productToBuy, final int completeCallback, final int restoreFinishCallback)
    {
        if (msActivity == null)
            return false;
        msActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                if (msActivity != null)
                    msActivity.getPurchaseCenter().startBuy(productToBuy, completeCallback, restoreFinishCallback);
            }
        });
        return true;
    }
    
    public static void deviceBGModeEnable(final boolean enable)
    {
        if (msActivity == null)
        	return;
        msActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                if (msActivity != null)
                	msActivity.setSleepModeEnable(enable);
            }
        });
    }
    
    /**
     * Opens the CrashHandler activity when native code reports a crash.
     */
    public static void nativeCrashed()
    {
        if (msActivity == null)
        	return;
        msActivity.startActivity(new Intent(msActivity, CrashHandler.class));
    }

    /**
     * Returns 1 when WiFi is connected or connecting, else 2 for mobile, else 0. It treats entry 0
     * of getAllNetworkInfo as mobile and entry 1 as WiFi, so WiFi takes precedence when both are
     * up.
     */
    public static int getNetType()
    {
        NetworkInfo.State mobileState = NetworkInfo.State.UNKNOWN;
        NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;
        if (msActivity != null)
        {
	        ConnectivityManager conMan = (ConnectivityManager)msActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo[] infos = conMan.getAllNetworkInfo();
	        if (infos != null)
	        {
	        	if (infos.length > 0)
	                mobileState = infos[0].getState();
	        	if (infos.length > 1)
	                wifiState = infos[1].getState();
	        }
        }
        return (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) ? 1 : (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING) ? 2 : 0;
    }
    
    public static void exitApp()
    {
        if (msActivity == null)
        	return;
    	msActivity.finish();
    }
    
    /**
     * Codes 0 to 5 give device model, a fixed OS tag, OS release, time zone ID, language_country
     * such as "en_US", and package name; any other code gives an empty string. Parentheses become
     * brackets, so "X (Y)" is returned as "X [Y]".
     */
    public static String getPlatformParam(int param)
    {
    	String platformValue = "";
        if (param == 0)
        	platformValue = Build.MODEL;
        else if (param == 1)
        	platformValue = "androidOS";
        else if (param == 2)
        	platformValue = Build.VERSION.RELEASE;
        else if (param == 3)
        	platformValue = TimeZone.getDefault().getID();
        else if (param == 4)
        	platformValue = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        else if (param == 5)
        	try
			{
        		// Any exception here leaves the empty string as the result.
        		platformValue = AMTActivity.get().getApplicationContext().getPackageName();
			}
        catch (Exception e)
		{
		}
        	
        if (platformValue != null)
        {
        	platformValue = platformValue.replace('(', '[');
        	platformValue = platformValue.replace(')', ']');
        }
        return platformValue;
    }
    
    /**
     * Posts ad preparation to the UI thread; the result comes back through the given callback
     * address.
     */
    public static void prepareAd(final int [] services, final int prepareCallbackAddress)
    {
        if (msActivity == null)
            return;
        msActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                if (msActivity != null)
                	msActivity.getAdCenter().prepareAd(services, prepareCallbackAddress);
            }
        });
    }
    /**
     * defMoney and the callback address are handed to the ad center unchanged on the UI thread.
     */
    public static void showAd(final int defMoney, final int [] services, final int completeCallbackAddress)
    {
        if (msActivity == null)
            return;
        msActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                if (msActivity != null)
                	msActivity.getAdCenter().showAd(defMoney, services, completeCallbackAddress);
            }
        });
    }
    
    /**
     * Unlike most helpers, these GSRequest wrappers run on the calling thread and do not check for
     * an activity.
     */
    public static void initGSRequest(String baseUrl, String accessToken)
    {
    	GSRequest.init(baseUrl, accessToken);
    }
    public static void setGSRequestCookie(String name, String value)
    {
    	GSRequest.setCookie(name, value);
    }
    public static void makeGSRequest(String url, String params, int nativeObjAddress)
    {
    	GSRequest.makeRequest(url, params, nativeObjAddress, null);
    }
    public static void cancelGSRequest(String url)
    {
    	GSRequest.cancelRequest(url);
    }
    
    /**
     * Posts the action to the UI thread, where the activity's manager carries it out and reports
     * back through the native address.
     */
    public static void facebookAction(final int action, final String fileName, final int nativeObjAddress)
    {
        if (msActivity == null)
            return;
        msActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                if (msActivity != null)
                	msActivity.getFacebookManager().doAction(action, fileName, nativeObjAddress);
            }
        });
    }
    
    /**
     * The wait dialog is changed on the UI thread; the activity is checked again in case it was
     * destroyed after the post.
     */
    public static void setWaitDialogVisible(final boolean visible)
    {
        if (msActivity == null)
            return;
        msActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                if (msActivity != null)
                	msActivity.setWaitDialogVisible(visible);
            }
        });
    }
    
    public static String getLanguage()
    {
    	return Locale.getDefault().getLanguage();
    }
    
    /**
     * Returns false without an activity; otherwise it returns whatever ContextFactory reports.
     */
    public static boolean createContextForLoading()
    {
    	return msActivity == null ? false : ContextFactory.createSharedContext();
    }
    public static boolean releaseContextForLoading()
    {
    	return msActivity == null ? false : ContextFactory.releaseSharedContext();
    }
    
    /**
     * Registration is posted to the UI thread using the application context; its result comes back
     * through the callback address.
     */
    public static void registerForPushNotification(final int callback)
    {
    	if (msActivity == null)
            return;
        msActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                if (msActivity != null)
                	C2DMReceiver.register(msActivity.getApplicationContext(), callback);
            }
        });
    }
    
    /**
     * The message is always decoded as UTF-32LE, and the result of LocalNotification.schedule is
     * returned.
     */
    public static boolean scheduleLocalNotification(byte [] messageData, byte [] actionData, int delaySeconds, int tag, boolean hasSound, boolean hasVibration)
    {
        if (msActivity == null)
        	return false;
        String message = new String(messageData, msUTF32Charset);
        return LocalNotification.schedule(message, delaySeconds, tag, hasSound, hasVibration);
    }
    
    /**
     * Cancels by the tag given when the notification was scheduled; it does not check for an
     * activity.
     */
    public static void cancelLocalNotification(int tag)
    {
    	LocalNotification.cancel(tag);
    }
    
    public static void cancelAllLocalNotifications()
    {
    	LocalNotification.cancelAll();
    }
}
