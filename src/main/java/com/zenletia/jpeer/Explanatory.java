package com.zenletia.jpeer;

/**
 * The explanatory field group of a vCard. No field of it is read yet.
 */
public class Explanatory {
}
