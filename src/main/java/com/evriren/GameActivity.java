package com.evriren;

/**
 * The game's activity: completes AMTActivity with this app's resources, key and engine.
 */
public class GameActivity extends AMTActivity
{
	static
	{
		System.loadLibrary("amt");
	}

	/**
	 * A placeholder X.509 RSA public key in Base64; its private half was never kept, so nothing
	 * signed verifies against it until the app's own store key is put here.
	 */
	static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA46EbPbFLZ1sLQCoYQEiBKAYF2WSPXUxuPycS8fyIb+YagCGgtOt/1YF6moBCl+zoWndjDA2zaO/hEtMsneo1WbhPYIUE9S0jjCY/lGxAvDuaMiGQpiNa/XqPyhazlK7R37iGRH1HLpkDdtgYFr42E3J8jJ6B/KAkT86YRoKumVke+aQN9Gjzv/Bv+88HKo18tsWxEsrX6bGKtb05cg9WxqalWgtCrC0xWbWeAz4HAyLo+5NnxR1hOKzJVRMFICxhvzXjF+f0m4gBaZ8jA4vBG5w0IZ7U/HnvYGPNbYb2eRuZK93d1XHAJaUEmgGUOp4/Jxfpm/XNg73LY8PnI6y59wIDAQAB";

	@Override
	public Class<?> getRClass()
	{
		return R.class;
	}

	@Override
	public Class<?> getAppClass()
	{
		return GameActivity.class;
	}

	@Override
	public boolean getDebug()
	{
		return true;
	}

	@Override
	public String getAppPublicKey()
	{
		return PUBLIC_KEY;
	}

	@Override
	public String getAppName()
	{
		return getString(R.string.app_name);
	}

	@Override
	public String getSupportEMail()
	{
		return "support@evriren.example";
	}

	@Override
	public ExpansionFile getExpansionFile()
	{
		// The game reads its data from the APK.
		return null;
	}

	@Override
	public AMTRoot createRoot()
	{
		return new AMTRoot(this);
	}
}
