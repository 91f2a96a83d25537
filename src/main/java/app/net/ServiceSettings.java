package app.net;

/** The service settings a cached response carries. */
public class ServiceSettings {
}
