/*
 * A Throwable carrying text meant for users, an optional wrapped Exception and an ErrorSource tag
 * that defaults to SourceScreenTabsActivity. It is built either from an error type between 1 and 4
 * with an optional bundle, or from a cause and text. getMessage and getUserMessage return the same
 * field. printStackTrace logs only the wrapped cause through Log.e and prints nothing when there
 * is none, because the cause is held in its own field rather than given to Throwable.
 */
package app.errors;

import android.os.Bundle;
import android.util.Log;

import core.AppContext;
import com.audioRec.R;

/**
 * Carries a user-facing message, which getMessage() returns too.
 */
public class UserFacingException extends Throwable {

  private String message;
  private ErrorSource source = ErrorSource.SourceScreenTabsActivity;

  private Exception cause;

  public String getUserMessage() {
    return message;
  }

  public void setSource(ErrorSource source) {
    this.source = source;
  }

  public ErrorSource getSource() {
    return source;
  }

  @Override
  public String getMessage() {
    return message;
  }

  public boolean hasMessage() {
    // True only for a non-null, non-empty message.
    return message != null && !("").equals(message);
  }

  @Override
  public void printStackTrace() {
    if (cause != null) {
      Log.e(UserFacingException.class.getName(), cause.getMessage(), cause);
    }
  }

  /**
   * Any type outside 1 to 4 leaves message null, and a bundle lacking "userMessage" also yields
   * null; e.g. type 5 gives hasMessage() false.
   */
  public UserFacingException(int errorType, Bundle bundle) {
    // Error types 1 to 4; each falls back to a default message when no bundle is given.
    switch (errorType) {

      case 1: {
        if (bundle != null) {
          message = bundle.getString("userMessage");
        } else {
          // Type 1 formats default_error with an empty argument, while type 2 uses it unformatted.
          message = AppContext.context.getString(R.string.default_error, "");
        }
        break;
      }

      case 2: {
        if (bundle != null) {
          message = bundle.getString("userMessage");
        } else {
          message = AppContext.context.getString(R.string.default_error);
        }
        break;
      }

      case 3: {
        if (bundle != null) {
          message = bundle.getString("userMessage");
        } else {
          message = AppContext.context.getString(R.string.error_type_3);
        }
        break;
      }

      case 4: {
        if (bundle != null) {
          message = bundle.getString("userMessage");
        } else {
          message = AppContext.context.getString(R.string.error_type_4);
        }
        break;
      }
    }

  }

  public UserFacingException(Exception cause, String userFacingMessage) {
    this(cause, userFacingMessage, userFacingMessage);
  }

  /**
   * The two-argument form uses its text as the message.
   */
  public UserFacingException(Exception cause, String userFacingMessage, String message) {
    // getUserMessage and getMessage both return this third argument.
    this.cause = cause;
    this.message = message;
  }

  public enum ErrorSource {

    SourceScreenTabsActivity,
    SourceScreenSettings
  }
}
