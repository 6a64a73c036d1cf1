/*
 * Parses the whole response body as a Double, ignoring surrounding whitespace, so " 1e3 " gives
 * 1000.0; non-numeric text throws NumberFormatException.
 */
package app.converter;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import java.io.IOException;

final class DoubleResponseConverter implements Converter<ResponseBody, Double> {
  static final DoubleResponseConverter INSTANCE = new DoubleResponseConverter();
  @Override public Double convert(ResponseBody value) throws IOException {
    return Double.valueOf(value.string());
  }
}
