package concurrent;

/** A parameter type of LauncherUtils' abstract methods. */
public final class Target {
}
