/*
 * Declares an abstract sheet type built on TypedBase, parameterized by BaseState.
 */
package app.base;

public abstract class BaseSheet extends app.core.TypedBase<BaseState> {
}
