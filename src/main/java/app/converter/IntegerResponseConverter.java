/*
 * Parses the whole response body as a decimal Integer; "42" gives 42, but " 42" or "4.2" throws
 * NumberFormatException.
 */
package app.converter;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import java.io.IOException;

final class IntegerResponseConverter implements Converter<ResponseBody, Integer> {
  static final IntegerResponseConverter INSTANCE = new IntegerResponseConverter();
  @Override public Integer convert(ResponseBody value) throws IOException {
    return Integer.valueOf(value.string());
  }
}
