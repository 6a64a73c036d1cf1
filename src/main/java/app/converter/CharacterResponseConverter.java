/*
 * Turns a response body of exactly one char into a Character; any other length, such as 2 for "ab"
 * or 0 for an empty body, fails with an IOException.
 */
package app.converter;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import java.io.IOException;

final class CharacterResponseConverter implements Converter<ResponseBody, Character> {
  static final CharacterResponseConverter INSTANCE = new CharacterResponseConverter();
  @Override public Character convert(ResponseBody value) throws IOException {
    String string;
	try {
		string = value.string();
	} catch (IOException e) {
		throw rethrow(e);
	}
    if (string.length() != 1) {
      throw new IOException("Expected body of length 1 for Character conversion but was "
          + string.length());
    }
    return string.charAt(0);
  }
  
  /**
   * Rethrows the exception unchanged; the unchecked cast lets a checked exception pass undeclared,
   * and the RuntimeException return type lets callers write throw rethrow(e).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
      throw (T) exception;
  }
}
