package app.encoding;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Describes an encoded field by its name and the annotation properties attached to it. */
public final class FieldDescriptor {
  private final String name;
  private final Map<Class<?>, Object> properties;

  private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
    this.name = name;
    this.properties = properties;
  }

  /** Starts a builder for a field with the given name. */
  public static FieldDescriptorBuilder of(String name) {
    return new FieldDescriptorBuilder(name);
  }

  /** Creates a field with the given name and no properties. */
  public static FieldDescriptor create(String name) {
    return new FieldDescriptor(name, Collections.emptyMap());
  }

  /** Returns the name of the field. */
  public String getName() {
    return name;
  }

  /** Retrieves a property attached to this field of the given type. */
  public <T extends Annotation> T getProperty(Class<T> annotationClass) {
    // The unchecked cast holds because addProperty keys each annotation by its own
    // annotationType(). Returns null when no property of that type was added.
    return (T) properties.get(annotationClass);
  }

  @Override
  public String toString() {
    return "FieldDescriptor{" + "name=" + name + ", properties=" + properties.values() + '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FieldDescriptor)) {
      return false;
    }
    FieldDescriptor other = (FieldDescriptor) o;
    // Properties take part in equality, so two fields with the same name but different annotations
    // are not equal.
    return name.equals(other.name) && properties.equals(other.properties);
  }

  @Override
  public int hashCode() {
    return name.hashCode() * 31 + properties.hashCode();
  }

  /**
   * FieldDescriptor builder that allows adding additional attributes to a field, like the
   * annotation marked on the field. See {@link #getProperty(Class)}.
   */
  public static final class FieldDescriptorBuilder {
    private final String name;
    /**
     * Stays null until the first property is added, so a builder with no properties builds with
     * the empty map.
     */
    private Map<Class<?>, Object> properties = null;

    FieldDescriptorBuilder(String name) {
      this.name = name;
    }

    public FieldDescriptor build() {
      // The copy means later addProperty calls on this builder do not change descriptors already
      // built.
      return new FieldDescriptor(
          name,
          properties == null
              ? Collections.emptyMap()
              : Collections.unmodifiableMap(new HashMap<>(properties)));
    }

    /** Attaches a property of the given type to the field being described. */
    public <T extends Annotation> FieldDescriptorBuilder addProperty(T annotation) {
      if (properties == null) {
        properties = new HashMap<>();
      }
      // Keyed by annotation type, so a second annotation of the same type replaces the first.
      properties.put(annotation.annotationType(), annotation);
      return this;
    }
  }
}
