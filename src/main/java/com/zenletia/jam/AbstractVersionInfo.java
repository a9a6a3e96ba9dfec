/*
 * Empty abstract class that declares no fields or methods of its own.
 */
package com.zenletia.jam;

public abstract class AbstractVersionInfo {
}
