package de.lorvenix.gba.event;

/** Posted when the user has granted access to the external storage. */
public class ExtStorageAccessGrantedEvent {}
