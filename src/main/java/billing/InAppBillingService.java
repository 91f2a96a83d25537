/*
 * Binder client for a remote service identified by the descriptor string. Stub.asInterface returns
 * an in-process implementation when one exists, otherwise wraps the binder in Proxy. Each Proxy
 * method writes the interface token and its arguments in a fixed order, transacts with its own
 * code, then reads back an exception and the result. When transact returns false and a default
 * implementation is set, the call is handed to it instead. Parcels are recycled in finally on
 * every exit.
 */
package billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InAppBillingService extends IInterface {

	public abstract static class Stub extends Binder implements  InAppBillingService {

		/**
		 * A null binder gives null; an object registered in this process under the descriptor is
		 * used directly when it implements this interface, otherwise calls are marshalled over the
		 * binder by a Proxy.
		 */
		public static InAppBillingService asInterface(IBinder binder) {

			if (binder == null)
				return null;

			IInterface iface = binder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");

			if (iface != null && (iface instanceof InAppBillingService))
				return (InAppBillingService) iface;
			else
				return new Stub.Proxy(binder);
		}

		/**
		 * Proxy.defaultImpl stays null unless assigned, so the fallback in each proxy method
		 * applies only after assignment.
		 */
		public static InAppBillingService getDefaultImpl() {
			return Proxy.defaultImpl;
		}

		private static class Proxy implements InAppBillingService {
			
			private IBinder remote;
			
			public static InAppBillingService defaultImpl;
			
			Proxy(IBinder remote) {
				// asBinder returns this binder unchanged.
				this.remote = remote;
			}			

			@Override
			public Bundle queryBundleByFourStrings(int apiVersion, String packageName, String type, String sku, String payload) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();				
				try {
					// The token comes first; the receiving side checks it against the descriptor
					// before it reads the arguments, which must follow in this same order.
					data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");

					data.writeInt(apiVersion);
					data.writeString(packageName);
					data.writeString(type);
					data.writeString(sku);
					data.writeString(payload);
							
					// A false result with a default implementation delegates the call; with none,
					// the reply is read as usual.
					if (!remote.transact(3, data, reply, 0) && Stub.getDefaultImpl() != null) {	
						return Stub.getDefaultImpl().queryBundleByFourStrings(apiVersion, packageName, type, sku, payload);
					}
					
					// readException rethrows an exception the remote side wrote into the reply; a
					// following int then flags whether a Bundle comes next, 0 giving null.
					reply.readException();					
					return (0 != reply.readInt()) ? Bundle.CREATOR.createFromParcel(reply) : null;
							
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int queryIntByStrings(int apiVersion, String packageName, String type) throws RemoteException {

				Parcel data = Parcel.obtain();	
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");

					data.writeInt(apiVersion);
					data.writeString(packageName);
					data.writeString(type);

					if (!remote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {	
						return Stub.getDefaultImpl().queryIntByStrings(apiVersion, packageName, type);
					}

					reply.readException();
					// This result is a bare int, read without a presence flag.
					return reply.readInt();
									
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			
			
			@Override
			public Bundle queryBundleWithExtras(int apiVersion,	String packageName, String type, Bundle extras) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
			
				try {
					data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
					
					data.writeInt(apiVersion);
					data.writeString(packageName);					
					data.writeString(type);
					
					// A nullable Bundle is sent as flag 1 followed by its contents, or as flag 0
					// alone, the same form the replies use.
					if (extras != null) {
						data.writeInt(1);
						extras.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					
					if (!remote.transact(2, data, reply, 0) && Stub.getDefaultImpl() != null) {	
						return Stub.getDefaultImpl().queryBundleWithExtras(apiVersion, packageName, type, extras);
					}
					
					reply.readException();					
					return (0 != reply.readInt()) ? Bundle.CREATOR.createFromParcel(reply) : null;
							
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			
			
			@Override
			public Bundle queryBundleByThreeStrings(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				Parcel data = Parcel.obtain();		
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
					
					data.writeInt(apiVersion);
					data.writeString(packageName);
					data.writeString(type);
					data.writeString(continuationToken);
					
					if (!remote.transact(4, data, reply, 0) && Stub.getDefaultImpl() != null) {	
						return Stub.getDefaultImpl().queryBundleByThreeStrings(apiVersion, packageName, type, continuationToken);
					}					
						
					reply.readException();					
					return (0 != reply.readInt()) ? Bundle.CREATOR.createFromParcel(reply) : null;						
					
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
		
			@Override
			public IBinder asBinder() {
				return remote;
			}
		}
	}

	Bundle queryBundleByFourStrings(int apiVersion, String packageName, String type, String sku, String payload) throws RemoteException;
	
	int queryIntByStrings(int apiVersion, String packageName, String type) throws RemoteException;	
	
	Bundle queryBundleWithExtras(int apiVersion, String packageName, String type, Bundle extras) throws RemoteException;
	
	Bundle queryBundleByThreeStrings(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;	
}
