package app.errors;

import android.os.Bundle;
import android.util.Log;

import app.core.AppContext;
import app.strings.ErrorMessages;

/**
 * Carries a user-facing message. getMessage() is not overridden, so read the text through
 * getUserMessage().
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

  public boolean hasMessage() {
    // Null and empty both count as no message.
    return message != null && !("").equals(message);
  }

  @Override
  public void printStackTrace() {
    if (cause != null) {
      Log.e(UserFacingException.class.getName(), cause.getMessage(), cause);
    }
  }

  /**
   * An errorType outside 1 to 4 leaves message null. So does a bundle without "userMessage".
   */
  public UserFacingException(int errorType, Bundle bundle) {
    // Error types 1 to 4; each falls back to a default message when no bundle is given.
    switch (errorType) {

      case 1: {
        if (bundle != null) {
          message = bundle.getString("userMessage");
        } else {
          message = AppContext.context.getString(ErrorMessages.DEFAULT_ERROR, "");
        }
        break;
      }

      case 2: {
        if (bundle != null) {
          message = bundle.getString("userMessage");
        } else {
          message = AppContext.context.getString(ErrorMessages.DEFAULT_ERROR);
        }
        break;
      }

      case 3: {
        if (bundle != null) {
          message = bundle.getString("userMessage");
        } else {
          message = AppContext.context.getString(ErrorMessages.ERROR_TYPE_3);
        }
        break;
      }

      case 4: {
        if (bundle != null) {
          message = bundle.getString("userMessage");
        } else {
          message = AppContext.context.getString(ErrorMessages.ERROR_TYPE_4);
        }
        break;
      }
    }

  }

  public UserFacingException(Exception cause, String userFacingMessage) {
    this(cause, userFacingMessage, "");
  }

  /**
   * The two-argument form passes an empty message, so hasMessage() is false for it.
   */
  public UserFacingException(Exception cause, String userFacingMessage, String message) {
    this.cause = cause;
    this.message = message;
  }

  public enum ErrorSource {

    SourceScreenTabsActivity,
    SourceScreenSettings
  }
}
