/*
 * Abstract class with no members, fields or behaviour of its own.
 */
package com.talvifen.journal.internal;

public abstract class ReservedHelper {
}
