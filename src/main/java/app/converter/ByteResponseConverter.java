/*
 * Parses the whole response body as a Byte; text that is not a plain decimal number within -128 to
 * 127 throws NumberFormatException.
 */
package app.converter;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import java.io.IOException;

final class ByteResponseConverter implements Converter<ResponseBody, Byte> {
  static final ByteResponseConverter INSTANCE = new ByteResponseConverter();
  @Override public Byte convert(ResponseBody value) throws IOException {
    return Byte.valueOf(value.string());
  }
}
