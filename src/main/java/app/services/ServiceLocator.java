package app.services;

import app.core.AccountSettings;
import core.Notifier;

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
	private static Notifier notifier;
	
	//return mail service
	public static AccountSettings getMailService()
	{
		return mailService;
	}
	
	//return notifier
	public static Notifier getNotifier()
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
	public static void setNotifier(final Notifier notifier)
	{
		ServiceLocator.notifier = notifier;
	}
	
}
