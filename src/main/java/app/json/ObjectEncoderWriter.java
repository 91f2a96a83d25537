/*
 * Turns an object graph into JSON. A single writer acts as both the object and the value context:
 * encodeObject picks a path by type, and a registered encoder calls back into addObject, addLong,
 * addInt, writeString or writeBool, which write into the same JsonWriter and recurse through
 * encodeObject for nested values. finish must be called once encoding is done so the output
 * reaches the underlying Writer.
 */
package app.json;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import app.encoding.Encoder;
import app.encoding.FieldDescriptor;
import app.encoding.ObjectEncoderContext;
import app.encoding.ValueEncoder;
import app.encoding.ValueEncoderContext;

/**
 * Writes JSON; it is the context handed to the registered encoders. Numbers and collections are
 * written directly, other types by the encoder registered for their class, else by the fallback.
 */
final class ObjectEncoderWriter implements ObjectEncoderContext, ValueEncoderContext {
    private final JsonWriter json;
    private final Map<Class<?>, Encoder<?>> objectEncoders;
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    private final Encoder<Object> fallbackEncoder;
    private final boolean ignoreNullValues;

    ObjectEncoderWriter(Writer out, Map<Class<?>, Encoder<?>> objectEncoders,
            Map<Class<?>, ValueEncoder<?>> valueEncoders, Encoder<Object> fallbackEncoder,
            boolean ignoreNullValues) {
        this.json = new JsonWriter(out);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    /**
     * Writes the value; with inline set, an object's members go into the object being written
     * instead of into braces of their own.
     */
    ObjectEncoderWriter encodeObject(Object value, boolean inline) throws IOException {
        // A null reaching here is written as JSON null; addObject may already have dropped it.
        if (value == null) {
            json.nullValue();
        } else if (value instanceof Number) {
            json.value((Number) value);
        } else if (value instanceof Collection) {
            // Each item is encoded with inline false, so objects in a list get their own braces;
            // an empty collection writes [].
            json.beginArray();
            for (Object item : (Collection<?>) value) {
                encodeObject(item, false);
            }
            json.endArray();
        } else if (objectEncoders.containsKey(value.getClass())) {
            encodeMembers(objectEncoders.get(value.getClass()), value, inline);
        } else if (valueEncoders.containsKey(value.getClass())) {
            // A value encoder writes one bare value such as a string or boolean, so inline does
            // not apply here.
            valueEncoders.get(value.getClass()).encode(value, this);
        } else {
            encodeMembers(fallbackEncoder, value, inline);
        }
        return this;
    }

    private void encodeMembers(Encoder<?> encoder, Object value, boolean inline) throws IOException {
        // Inline members join the object already open, which is why the braces are skipped.
        if (!inline) {
            json.beginObject();
        }
        encoder.encode(value, this);
        if (!inline) {
            json.endObject();
        }
    }

    @Override
    public ObjectEncoderContext addObject(FieldDescriptor field, Object value) throws IOException {
        // With ignoreNullValues set, a null field writes neither its name nor a value; otherwise
        // the name is followed by null.
        if (value == null && ignoreNullValues) {
            return this;
        }
        json.name(field.getName());
        // Field values are never inlined, so an object field always opens its own braces.
        return encodeObject(value, false);
    }

    @Override
    public ObjectEncoderContext addLong(FieldDescriptor field, long value) throws IOException {
        json.name(field.getName()).value(value);
        return this;
    }

    @Override
    public ObjectEncoderContext addInt(FieldDescriptor field, int value) throws IOException {
        json.name(field.getName()).value(value);
        return this;
    }

    @Override
    public ValueEncoderContext writeString(String value) throws IOException {
        json.value(value);
        return this;
    }

    @Override
    public ValueEncoderContext writeBool(boolean value) throws IOException {
        json.value(value);
        return this;
    }

    /**
     * Flushes through to the Writer given to the constructor.
     */
    void finish() throws IOException {
        json.flush();
    }
}
