package callbacks

import app.errors.UserFacingException

/** Type 7: a recording error carrying the text for the user. */
class RecorderErrorData(val error: UserFacingException) : RecorderCallbackData(7)
