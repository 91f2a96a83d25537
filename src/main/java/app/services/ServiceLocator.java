package app.services;

import app.core.AccountSettings;
import app.core.AccountSettings2;

/**
 * Class responsible for returning service instances
 */
public class ServiceLocator
{
	/**
	 * Static holders with no synchronization; both getters return null until the matching setter
	 * has run.
	 */
	private static AccountSettings mailService;
	private static AccountSettings2 notifier;
	
	//return mail service
	public static AccountSettings getMailService()
	{
		return mailService;
	}
	
	//return notifier
	public static AccountSettings2 getNotifier()
	{
		return notifier;
	}
	
	//set mail service
	public static void setMailService(final AccountSettings service)
	{
		// A later call replaces the earlier service for every caller.
		mailService = service;
	}
	
	//set notifier
	public static void setNotifier(final AccountSettings2 notifier)
	{
		ServiceLocator.notifier = notifier;
	}
	
}
