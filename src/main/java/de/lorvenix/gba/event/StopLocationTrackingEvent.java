package de.lorvenix.gba.event;

/** Ends the continuous position updates. */
public class StopLocationTrackingEvent {}
