/*
 * Builds the encoder setup for JSON output by mapping exact classes to either an object encoder or
 * a value encoder. Registering a type in one map removes it from the other, so each class is held
 * by at most one map. The constructor installs value encoders for String, Boolean and Date and a
 * fallback that throws for any other type. createEncoder returns an ObjectEncoder whose lambda
 * reads the fields each time it runs, builds a fresh ObjectEncoderWriter from them, encodes the
 * root value and finishes the writer.
 */
package app.json;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.encoding.Encoder;
import app.encoding.ObjectEncoder;
import app.encoding.ObjectEncoderContext;
import app.encoding.ValueEncoder;
import app.encoding.ValueEncoderContext;
import app.encoding.config.Configurator;
import app.encoding.config.EncoderConfig;

public final class JsonConfig implements EncoderConfig<JsonConfig> {
	    private final Map<Class<?>, Encoder<?>> objectEncoders;
	    private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
	    private Encoder<Object> fallbackEncoder;
	    private boolean ignoreNullValues;
	    /**
	     * Default fallback: throws an EncodingException naming the value's canonical class name.
	     */
	    private static final Encoder<Object> throwingEncoder = (obj, ctx) -> encodeUnsupported(obj, (ObjectEncoderContext) ctx);
	    private static final ValueEncoder<String> stringEncoder = (value, ctx) -> encodeString((String) value, (ValueEncoderContext) ctx);
	    private static final ValueEncoder<Boolean> booleanEncoder = (value, ctx) -> encodeBoolean((Boolean) value, (ValueEncoderContext) ctx);
	    private static final JsonConfig.DateEncoder dateEncoder;
	    static {
	        dateEncoder = new JsonConfig.DateEncoder();
	    }

	    private static void encodeUnsupported(Object obj, ObjectEncoderContext ctx) {
	        throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
	   }

	    @Override
	    public <T> JsonConfig register(Class<T> type, Encoder<? super T> encoder) {
	        // Replaces any earlier object encoder for the same class and drops a value encoder for
	        // it; for example registering String.class here removes the default string value
	        // encoder.
	        objectEncoders.put(type, encoder);
	        valueEncoders.remove(type);
	        return this;
	    }

	    /**
	     * Mirror of register: the class moves into the value map and out of the object map.
	     */
	    public <T> JsonConfig registerValueEncoder(Class<T> type, ValueEncoder<? super T> encoder) {
	        valueEncoders.put(type, encoder);
	        objectEncoders.remove(type);
	        return this;
	    }

	    public ObjectEncoder createEncoder() {
	        // Each call gets its own writer; only the maps and settings are shared between calls.
	        return (value, out) -> {
	            ObjectEncoderWriter writer =
	                    new ObjectEncoderWriter(
	                            out, objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
	            writer.encodeObject(value, false);
	            writer.finish();
	        };
	    }

	    public JsonConfig() {
	        this.objectEncoders = new HashMap<>();
	        this.valueEncoders = new HashMap<>();
	        this.fallbackEncoder = throwingEncoder;
	        this.ignoreNullValues = false;
	        // The maps are created above before these calls, because registerValueEncoder writes
	        // into them.
	        registerValueEncoder(String.class, stringEncoder);
	        registerValueEncoder(Boolean.class, booleanEncoder);
	        registerValueEncoder(Date.class, dateEncoder);
	    }

	    public JsonConfig configure(Configurator config) {
	        // The configurator receives this instance and registers its encoders on it; returning
	        // this allows chaining.
	        config.configure(this);
	        return this;
	    }

	    public JsonConfig setIgnoreNullValues(boolean ignoreNullValues) {
	        this.ignoreNullValues = ignoreNullValues;
	        return this;
	    }

	    private static void encodeString(String value, ValueEncoderContext ctx) throws IOException {
	        ctx.writeString(value);
	    }

	    private static void encodeBoolean(Boolean value, ValueEncoderContext ctx) throws IOException {
	        // Unboxes the value, so a null Boolean would throw NullPointerException here.
	        ctx.writeBool(value.booleanValue());
	    }

	    /**
	     * Writes a Date as a string with milliseconds and a literal Z suffix, always in UTC.
	     */
	    private static final class DateEncoder implements ValueEncoder<Date> {

	        private static final DateFormat dateFormat;

	        static {
	            // ISO 8601 timestamps in UTC
	            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	            // Setting UTC makes the printed time match the literal Z; with the default zone
	            // the suffix would be wrong.
	            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	        }

	        @Override
	        public void encode(Object value, Object ctx) throws IOException {
	            encodeDate((Date) value, (ValueEncoderContext) ctx);
	        }

	        public void encodeDate(Date date, ValueEncoderContext ctx) throws IOException {
	            String formatted;
	            // SimpleDateFormat keeps mutable state and is not thread-safe, so the single
	            // shared instance is locked while formatting.
	            synchronized (dateFormat) {
	                formatted = dateFormat.format(date);
	            }
	            ctx.writeString(formatted);
	        }
	    }
}
