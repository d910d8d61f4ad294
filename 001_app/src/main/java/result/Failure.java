/*
 * Carries a Throwable as a plain value in place of a normal result.
 */
package result;

/** A failed result holding its exception (see LauncherUtils.unwrapAndThrow). */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
