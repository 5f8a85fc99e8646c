package app.base;

/**
 * State type that BaseSheet gives TypedBase; it holds nothing.
 */
public class BaseState {
}
