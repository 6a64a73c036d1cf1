/*
 * Parses the whole response body as a Boolean: only "true", in any letter case, gives true, and
 * any other text gives false.
 */
package app.converter;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import java.io.IOException;

final class BooleanResponseConverter implements Converter<ResponseBody, Boolean> {
  static final BooleanResponseConverter INSTANCE = new BooleanResponseConverter();
  @Override public Boolean convert(ResponseBody value) throws IOException {
    return Boolean.valueOf(value.string());
  }
}
