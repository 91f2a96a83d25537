package app.net;

import org.json.JSONObject;

/**
* Defines a parser which parses a message object and transforms it into a JSONObject.
*
*/
public interface JsonSerializer {
    /**
    * Parses the given message instance.
    *
    * @param message the message instance to parse
    * @return JSONObject the parsed JSONObject
    */
    JSONObject serialize(Message message);
}
