/*
 * Posted by MainActivity once write access to external storage is granted; carries no data.
 */
package de.lorvenix.gba.event;

public class ExtStorageAccessGrantedEvent {}
