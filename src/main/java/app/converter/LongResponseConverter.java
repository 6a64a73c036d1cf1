/*
 * Parses the whole response body as a decimal Long; whitespace, fractions or values outside the
 * long range throw NumberFormatException.
 */
package app.converter;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import java.io.IOException;

final class LongResponseConverter implements Converter<ResponseBody, Long> {
  static final LongResponseConverter INSTANCE = new LongResponseConverter();
  @Override public Long convert(ResponseBody value) throws IOException {
    return Long.valueOf(value.string());
  }
}
