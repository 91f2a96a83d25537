/*
 * Times out sent requests that get no answer within 45 seconds, and checks the server certificate
 * against stored bytes. addRequest stores a timestamped entry by request id and wakes the checker
 * thread started in the constructor; cancelRequest drops it. run collects expired entries under
 * the map lock, clears the matching pending markers in AppSettings and removes the entries. Then,
 * outside the lock, it calls each listener and restarts the network connection.
 */
package app.network;

import at.meldalin.mobilemail.MailApp;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Vector;

import app.core.AppSettings;

import app.net2.Request;

import app.request.MessageListRequest;
import app.request.RefreshRequest;

import app.settings.Logger;

public class NetworkChecker  implements Runnable 
{
	public class RequestInfo
	{
		public TimeoutListener listener;
		public long timestamp;
		public int requestType;
		public Request request;
		
		public RequestInfo(long ts, int t, TimeoutListener l,Request req)
		{
			this.timestamp = ts;
			this.requestType = t;
			this.listener = l;
			this.request = req;
		}
	}
	
	public interface TimeoutListener
	{
		public void onRequestTimeout(Request req);
	}
	
	private Thread thread;
	
	private boolean running = true;
	
	private HashMap<Integer,RequestInfo> pendingRequests = new HashMap<Integer,RequestInfo>();

	/**
	 * Returns false on a null array, a length difference or the first differing byte, whose
	 * position is logged.
	 */
	private static boolean bytesEqual(byte[] pub, byte[] certPub)
	{
		if (pub==null || certPub==null)
		{
			Logger.d("Connect null");
			return false;
		}
		
		if (pub.length!=certPub.length)
		{
			Logger.d("Connect length problem");
			return false;
		}
		
		for (int i=0;i<pub.length;i++)
		{
			if (pub[i]!=certPub[i])
			{
				Logger.d("Connect problem position: "+i);
				return false;
			}
			
		}
		return true;
		
	}
	
	
	public static void checkCertificate(X509Certificate[] cert)
			throws CertificateException 
	{
		if (cert == null || cert.length <= 0) 
		{
			throw new CertificateException("Certificate not valid or trusted2.");
		}
		
		// Only cert[0] is compared. Its public-key encoding and its full encoding must equal the
		// arrays stored at index serverKey, else CertificateException is thrown.
		X509Certificate xc = cert[0];
		
		// the server certificate is pinned by its public key and its full encoding
		PublicKey pubKey = xc.getPublicKey();
		byte[] pub = pubKey.getEncoded();

		if (!bytesEqual(pub, app.settings.AppSettings.certificateBytes[app.settings.AppSettings.serverKey])) 
		{
			throw new CertificateException("Certificate not valid or trusted1.");
		}

		byte[] certPub = xc.getEncoded();
		if (!bytesEqual(certPub, app.settings.AppSettings.certificateChainBytes[app.settings.AppSettings.serverKey]))
		{
			throw new CertificateException("Certificate not valid or trusted2.");
		}
		
	}
	
	public NetworkChecker()
	{
		this.thread = new Thread(this, "NetworkChecker");
		this.thread.setPriority(Thread.MIN_PRIORITY);
		this.thread.start();
	}
	
	public void cancelRequest(int requestId)
	{
		synchronized(this.pendingRequests)
		{
			pendingRequests.remove(requestId);
		}
	}
	
	
	public void addRequest(Request req, TimeoutListener listener)
	{
		synchronized(this.pendingRequests)
		{
			// A second request with the same id replaces the first and restarts its 45-second
			// clock.
			this.pendingRequests.put(req.id, new RequestInfo(System.currentTimeMillis(), req.type, listener,req));
		}
		
		try
		{
		synchronized(this)
		{
			this.notify();
		}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		
	}
	
	public void stop()
	{
		// notify is needed to end an indefinite wait; otherwise the loop would not see
		// running=false until the map gets an entry.
		this.running = false;
		try
		{
		 synchronized(this)
		 {
			 this.notify();
		 }
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void run()
	{
		
		while (this.running)
		{
			Vector<RequestInfo> vs = new Vector<RequestInfo>();
			
			synchronized(this.pendingRequests)
			{
				for (RequestInfo ri : pendingRequests.values())
				{
					if ((System.currentTimeMillis() - ri.timestamp) > 45*1000)// requests older than 45 seconds have timed out
					{
						Logger.d("timeout requestType "+ri.requestType);
						
						switch(ri.requestType)
						{
						case 96: 
						{
							if (ri.request instanceof RefreshRequest)
							{
								RefreshRequest msgReq = (RefreshRequest)ri.request;
								// Example: a refresh of folder 7 that times out clears pending key
								// "96_7". Types not listed here only have their entry removed.
								String key = "96_"+msgReq.folder.id;
								AppSettings.setPendingAccount(key, false,false);
							}
						}
						break;
						
						case 106: 
							{
								if (ri.request instanceof MessageListRequest)
								{
									MessageListRequest msgReq = (MessageListRequest)ri.request;
									String key = msgReq.feedId;
									AppSettings.setPendingAccount(key, false,false);
								}
							}break;
						
						case 134: AppSettings.setPendingAccount("134", false,false);break;
						
						case 136: AppSettings.setPendingAccount("136", false,false);break;
						
						}
						vs.add(ri);
					}
					
				}
					
					// Removal is a second pass because removing while iterating values() would
					// throw ConcurrentModificationException.
					for (RequestInfo ri : vs)
					{
						this.pendingRequests.remove(ri.request.id);
						
						Logger.d("remove ri  "+ri.requestType);
					}
						
			}
				// Listeners run after the map lock is released, so one may call addRequest or
				// cancelRequest without deadlocking.
				if (vs.size()>0)
				{
					for (RequestInfo ri : vs)
					{
						try
						{
							if (ri.listener!=null)
								ri.listener.onRequestTimeout(ri.request);
						}
						catch (Exception ex)
						{
							Logger.error("", ex);
						}
					}
					
					// after a timeout the network connection is restarted
					try
					{
						MailApp.restartNetIo();
					}
					catch (Exception ex)
					{
						Logger.error("", ex);
					}
				}
					
					try
					{
					 synchronized(this)
					 {
						 // With entries pending, the loop rechecks every 500 ms, so a request
						 // times out between 45 and about 45.5 seconds after being added.
						 if (pendingRequests.size() == 0)
							 this.wait();
						 else
							 this.wait(500);
					 }
					}catch(Exception ex)
					{
						ex.printStackTrace();
					}

		}
					

	}
}
