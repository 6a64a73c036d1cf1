/*
 * Retrofit converter factory that maps String and the eight primitive types, boxed or not, to
 * shared plain-text converters in both directions. Request values are written as text/plain
 * bodies, and response bodies are read as text and parsed into the requested type. Types are
 * compared by identity with Class objects, so a generic or array type never matches. Returning
 * null tells Retrofit that this factory declines the type, so the next registered factory is
 * asked.
 */
package app.converter;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

/** Built-in converters. */
public final class BuiltInConverters extends Converter.Factory {
  private BuiltInConverters() {
  }

  /**
   * Creates an instance of the built in converters.
   */
  public static BuiltInConverters create() {
    return new BuiltInConverters();
  }

  @Override
  public Converter<?, RequestBody> requestBodyConverter(Type type,
      Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
    // Every listed type goes through the same converter, which writes String.valueOf of the value;
    // for example an int 7 is sent as the body "7".
    if (type == String.class || type == Boolean.TYPE || type == Boolean.class || type == Byte.TYPE
        || type == Byte.class || type == Character.TYPE || type == Character.class
        || type == Double.TYPE || type == Double.class || type == Float.TYPE || type == Float.class
        || type == Integer.TYPE || type == Integer.class || type == Long.TYPE || type == Long.class
        || type == Short.TYPE || type == Short.class) {
      return PlainTextRequestBodyConverter.INSTANCE;
    }
    return null;
  }

  @Override
  public Converter<ResponseBody, ?> responseBodyConverter(Type type,
      Annotation[] annotations, Retrofit retrofit) {
    // Each branch covers one type and its primitive form, so both Integer and int responses are
    // parsed with Integer.valueOf.
    if (type == String.class) {
      return StringResponseConverter.INSTANCE;
    }
    if (type == Boolean.class || type == Boolean.TYPE) {
      return BooleanResponseConverter.INSTANCE;
    }
    if (type == Byte.class || type == Byte.TYPE) {
      return ByteResponseConverter.INSTANCE;
    }
    if (type == Character.class || type == Character.TYPE) {
      return CharacterResponseConverter.INSTANCE;
    }
    if (type == Double.class || type == Double.TYPE) {
      return DoubleResponseConverter.INSTANCE;
    }
    if (type == Float.class || type == Float.TYPE) {
      return FloatResponseConverter.INSTANCE;
    }
    if (type == Integer.class || type == Integer.TYPE) {
      return IntegerResponseConverter.INSTANCE;
    }
    if (type == Long.class || type == Long.TYPE) {
      return LongResponseConverter.INSTANCE;
    }
    if (type == Short.class || type == Short.TYPE) {
      return ShortResponseConverter.INSTANCE;
    }
    return null;
  }
}
