/*
 * Checks conditions and references supplied by a caller, handing each call straight to
 * base.Conditions. There is one method there for each variant: bare, with a message object, or
 * with a template and arguments. These methods keep no state and add no logic of their own, so
 * what a failure raises and how a template is filled are decided in base.Conditions. The
 * checkNotNull forms return what base returns, so a check can sit inside an assignment.
 */
package com.google.api.client.util;

/**
   * Collection of utility methods for checking conditions.
   */
public final class Preconditions {
    /**
     * Checks an expression involving one or more parameters to the calling method.
     *
     * @param expression a boolean expression
     */
    public static void checkArgument(boolean expression) {
        // The bare form passes only the boolean, so this call supplies no message for a failure.
        base.Conditions.checkArgument(expression);
    }

    /**
     * Checks an expression involving one or more parameters to the calling method.
     *
     * @param expression      a boolean expression
     * @param errorMessage    the exception message to use if the check fails
     */
    public static void checkArgument(boolean expression, Object errorMessage) {
        // The message is taken as an Object and handed over unchanged to the WithMessage method,
        // not to the template method, so a caller can pass any value, such as a prebuilt string.
        base.Conditions.checkArgumentWithMessage(expression, errorMessage);
    }

    /**
     * Checks an expression involving one or more parameters to the calling method.
     *
     * @param expression           a boolean expression
     * @param errorMessageTemplate a template for the exception message should the check fail
     * @param errorMessageArgs     optional error message arguments
     */
    public static void checkArgument(
            boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
        // Template and arguments are passed on as given; the varargs array is built on every call,
        // even when the check passes.
        base.Conditions.checkArgumentFormat(expression, errorMessageTemplate, errorMessageArgs);
    }

    /**
     * Checks that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @return the reference provided
     */
    public static <T> T checkNotNull(T reference) {
        // Returns its argument so it can guard an assignment in one expression, as
        // ToStringHelper.addHolder does with a name.
        return base.Conditions.checkNotNull(reference);
    }

    /**
     * Checks that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference    an object reference
     * @param errorMessage the exception message to use if the check fails
     * @return the reference provided
     */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        // Message variant of checkNotNull. It returns whatever checkNotNullWithMessage returns, so
        // callers can write x = checkNotNull(x, message) when guarding a field or parameter.
        return base.Conditions.checkNotNullWithMessage(reference, errorMessage);
    }

    /**
     * Checks that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference            an object reference
     * @param errorMessageTemplate a template for the exception message should the check fail
     * @param errorMessageArgs     optional error message arguments
     * @return the reference provided
     */
    public static <T> T checkNotNull(
            T reference, String errorMessageTemplate, Object... errorMessageArgs) {
        // As with the other template forms, the varargs array is allocated even when the reference
        // is not null.
        return base.Conditions.checkNotNullFormat(reference, errorMessageTemplate, errorMessageArgs);
    }

    /**
     * Checks an expression involving the state of the calling instance, but not
     * involving any parameters to the calling method.
     *
     * @param expression a boolean expression
     */
    public static void checkState(boolean expression) {
        // Use for the state of the calling object; checks on parameters go through checkArgument,
        // so the two kinds of failure stay apart.
        base.Conditions.checkState(expression);
    }

    /**
     * Checks an expression involving the state of the calling instance.
     *
     * @param expression           a boolean expression
     * @param errorMessageTemplate a template for the exception message should the check fail
     * @param errorMessageArgs     optional error message arguments
     */
    public static void checkState(
            boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
        // Template variant of checkState; message arguments are passed on unformatted as a varargs
        // array.
        base.Conditions.checkStateFormat(expression, errorMessageTemplate, errorMessageArgs);
    }
}
