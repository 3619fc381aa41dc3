/*
 * Defines a one-method Binder interface that sends a billing request Bundle to another process and
 * gets a Bundle back. Stub is the receiving side. asInterface returns the local object when the
 * binder lives in this process, and otherwise wraps it in a Proxy. Proxy writes the interface
 * token, a presence flag and the bundle into a Parcel, then transacts. It reads the answer in the
 * same flag-then-bundle layout that onTransact writes.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

// The Google Play app's billing service (in-app billing, version 2), as the AIDL tool gives it
public interface IMarketBillingService extends IInterface
{
	// The service side
	public static abstract class Stub extends Binder implements IMarketBillingService
	{
		/**
		 * Both sides write and check this token. On a mismatch, enforceInterface throws, so Stub
		 * and Proxy must agree on it.
		 */
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
		static final int TRANSACTION_sendBillingRequest = IBinder.FIRST_CALL_TRANSACTION;

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		// The local object when in this process, else a proxy for the remote one
		public static IMarketBillingService asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IMarketBillingService)
				return (IMarketBillingService)iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_sendBillingRequest:
				data.enforceInterface(DESCRIPTOR);
				// A leading int says whether a bundle follows. 0 means null, so a null request
				// survives the trip.
				Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
				Bundle result = sendBillingRequest(request);
				reply.writeNoException();
				if (result != null)
				{
					reply.writeInt(1);
					result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else
					reply.writeInt(0);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		// The caller side of a remote service
		private static class Proxy implements IMarketBillingService
		{
			private final IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			@Override
			public Bundle sendBillingRequest(Bundle bundle) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					if (bundle != null)
					{
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					}
					else
						data.writeInt(0);
					mRemote.transact(TRANSACTION_sendBillingRequest, data, reply, 0);
					reply.readException();
					// readException rethrows any failure the other side recorded with
					// writeException before the answer is read. After that, the same 1/0 flag
					// chooses between a bundle and null.
					return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				}
				finally
				{
					// Both parcels go back to the pool even when transact or reading throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public Bundle sendBillingRequest(Bundle bundle) throws RemoteException;
}
