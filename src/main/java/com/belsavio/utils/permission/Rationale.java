package com.belsavio.utils.permission;

/**
 * A request held back while its rationale is shown: resume asks, cancel reports failure.
 */
public interface Rationale {

    void resume();

    void cancel();
}
