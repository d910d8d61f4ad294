package app.state;

/** The state without a super state; AbsSavedState.EMPTY_STATE. */
public final class EmptyState extends AbsSavedState {
}
