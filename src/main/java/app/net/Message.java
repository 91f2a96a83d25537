package app.net;

/** A message that a JsonSerializer turns into JSON. */
public class Message {
}
