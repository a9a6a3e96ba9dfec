/*
 * Declares Record as RecordCore under a second name, adding no members of its own.
 */
package com.zenletia.jami;

public interface Record extends RecordCore {

}
