package com.zenletia.jpeer;

/**
 * Security context; initialization and clean up do nothing.
 */
public class SecurityContext extends AbstractContext {

    public SecurityContext() {
    }

    /**
     * Both hooks are empty, so they can be called in any order and any number of times.
     */
    public void initialize() {
    }


    public void cleanUp() {
    }

}
