/*
 * Parses the whole response body as a Float, ignoring surrounding whitespace; "2.5" gives 2.5f,
 * and non-numeric text throws NumberFormatException.
 */
package app.converter;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import java.io.IOException;

final class FloatResponseConverter implements Converter<ResponseBody, Float> {
  static final FloatResponseConverter INSTANCE = new FloatResponseConverter();
  @Override public Float convert(ResponseBody value) throws IOException {
    return Float.valueOf(value.string());
  }
}
