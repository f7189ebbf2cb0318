/*
 * Client side of a Binder interface to an outside license-check service. asInterface returns the
 * local implementation when the binder lives in this process; otherwise it wraps the binder in
 * Proxy, which puts each call into Parcels. Every call writes the interface token first. The
 * service must give its methods the same transaction codes, in the order declared here.
 */
package com.welravia.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 鉴权服务接口（AIDL客户端）：服务由外部的鉴权客户端提供，本应用不提供
 */
public interface ILicenseCheckService extends IInterface {

	CheckResult getLicenseCheck(String request, String appId) throws RemoteException;

	void starAppLogin(String appId) throws RemoteException;

	void starAppOrder(String appId) throws RemoteException;

	void starAppMobileChange(String appId) throws RemoteException;

	abstract class Stub extends Binder implements ILicenseCheckService {
		static final String DESCRIPTOR = "com.welravia.sdk.service.ILicenseCheckService";

		public static ILicenseCheckService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof ILicenseCheckService) {
				return (ILicenseCheckService) local;
			}
			return new Proxy(obj);
		}

		private static class Proxy implements ILicenseCheckService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public CheckResult getLicenseCheck(String request, String appId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(request);
					data.writeString(appId);
					// Flags 0 make a synchronous call that blocks until the service replies.
					remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
					// readException throws again any exception the service wrote into the reply,
					// before the result is read.
					reply.readException();
					// A leading int tells whether a CheckResult follows; 0 means the service
					// returned null.
					return reply.readInt() != 0 ? CheckResult.CREATOR.createFromParcel(reply) : null;
				} finally {
					// Parcels come from a pool and are recycled in finally, even when transact
					// throws.
					reply.recycle();
					data.recycle();
				}
			}

			public void starAppLogin(String appId) throws RemoteException {
				call(FIRST_CALL_TRANSACTION + 1, appId);
			}

			public void starAppOrder(String appId) throws RemoteException {
				call(FIRST_CALL_TRANSACTION + 2, appId);
			}

			public void starAppMobileChange(String appId) throws RemoteException {
				call(FIRST_CALL_TRANSACTION + 3, appId);
			}

			/**
			 * Shared code for the three one-argument calls, which send only the app id and read
			 * back only a possible exception.
			 */
			private void call(int code, String appId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(appId);
					remote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
