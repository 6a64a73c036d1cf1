/*
 * Returns the whole response body as text, decoded with the charset from its Content-Type, or
 * UTF-8 when none is given.
 */
package app.converter;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import java.io.IOException;

final class StringResponseConverter implements Converter<ResponseBody, String> {
  static final StringResponseConverter INSTANCE = new StringResponseConverter();
  @Override public String convert(ResponseBody value) throws IOException {
    return value.string();
  }
}
