package app.provider;

/**
 * A construct to provide information based on specifics
 */
public interface Provider
{
	
	/**
	 * Returns whatever the producer builds, so the provider decides when and how produce() is
	 * called.
	 */
	public <T> T provide(final Producer<T> p);
	
	public interface Producer<T>
	{
		public T produce();
	}
	
}
