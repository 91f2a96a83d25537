/*
 * Checks JsonConfig's encoder. Objects of registered classes are written through their lambdas, a
 * nested list becomes a JSON array, and a class with no encoder raises EncodingException. config()
 * registers Person and Pet on each call, and encode() writes into a StringWriter and returns the
 * text. One test expects setIgnoreNullValues to affect an encoder that already exists.
 */
package app.json;

import static org.junit.Assert.assertEquals;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import app.encoding.FieldDescriptor;
import app.encoding.ObjectEncoder;
import app.encoding.ObjectEncoderContext;

public class JsonConfigTest {
    private static final FieldDescriptor NAME = FieldDescriptor.create("name");

    static final class Pet {
        final String name = "Rex";
        final long legs = 4;
    }

    static final class Person {
        final String name = "Ann";
        final String nick = null;
        final int age = 30;
        /**
         * new Date(0) is the epoch, which the expected text shows as 1970-01-01T00:00:00.000Z.
         */
        final Date born = new Date(0);
        final List<Pet> pets = Collections.singletonList(new Pet());
    }

    private static JsonConfig config() {
        return new JsonConfig().configure(cfg -> cfg
                .register(Person.class, (obj, ctx) -> {
                    Person p = (Person) obj;
                    ((ObjectEncoderContext) ctx).addObject(NAME, p.name)
                            .addObject(FieldDescriptor.create("nick"), p.nick)
                            .addInt(FieldDescriptor.create("age"), p.age)
                            .addObject(FieldDescriptor.create("born"), p.born)
                            .addObject(FieldDescriptor.create("pets"), p.pets);
                })
                .register(Pet.class, (obj, ctx) -> ((ObjectEncoderContext) ctx)
                        .addObject(NAME, ((Pet) obj).name)
                        .addLong(FieldDescriptor.create("legs"), ((Pet) obj).legs)));
    }

    private static String encode(ObjectEncoder encoder, Object value) throws IOException {
        StringWriter out = new StringWriter();
        encoder.encode(value, out);
        return out.toString();
    }

    @Test
    public void encodesObjectGraphThroughRegisteredEncoders() throws IOException {
        // With default settings the null nick is written as null, and the single Pet is written as
        // a one-element array through the Pet encoder.
        assertEquals("{\"name\":\"Ann\",\"nick\":null,\"age\":30,\"born\":\"1970-01-01T00:00:00.000Z\","
                + "\"pets\":[{\"name\":\"Rex\",\"legs\":4}]}", encode(config().createEncoder(), new Person()));
    }

    @Test
    public void ignoreNullValuesSetAfterCreateDropsNullMembers() throws IOException {
        JsonConfig config = config();
        ObjectEncoder encoder = config.createEncoder();
        // Set after createEncoder, so the test expects the encoder to see the change when it
        // encodes.
        config.setIgnoreNullValues(true);
        // indexOf gives -1 only when "nick" is absent from the output.
        assertEquals(-1, encode(encoder, new Person()).indexOf("nick"));
    }

    @Test
    public void unregisteredTypeGoesToThrowingFallback() throws IOException {
        try {
            encode(new JsonConfig().createEncoder(), new Pet());
            // Reached only when encode did not throw, which fails the test.
            throw new AssertionError("no encoder for Pet");
        } catch (EncodingException e) {
            // The message names the nested class with a dot before Pet, not a dollar sign.
            assertEquals("Couldn't find encoder for type app.json.JsonConfigTest.Pet", e.getMessage());
        }
    }
}
