/*
 * Turns any value into a text/plain UTF-8 request body holding String.valueOf of that value.
 */
package app.converter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

/** Converts primitive types to plain text {@link RequestBody} instances. */
final class PlainTextRequestBodyConverter<T> implements Converter<T, RequestBody> {
  /**
   * One shared, stateless instance typed for Object serves every supported parameter type.
   */
  static final PlainTextRequestBodyConverter<Object> INSTANCE =
      new PlainTextRequestBodyConverter<>();

  private static final MediaType TEXT_PLAIN =
      MediaType.parse("text/plain; charset=UTF-8");

  private PlainTextRequestBodyConverter() {
  }

  @Override
  public RequestBody convert(T value) {
    // A null value becomes the four-letter body "null".
    return RequestBody.create(TEXT_PLAIN, String.valueOf(value));
  }
}
