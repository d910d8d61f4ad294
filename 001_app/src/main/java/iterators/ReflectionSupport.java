package iterators;

/** Holds the shared reflection factory that LambdaBase touches before describing itself. */
public final class ReflectionSupport {
    public static final ReflectionSupport factory = new ReflectionSupport();
}
