package de.lorvenix.portal.dto;

/** The access token of a WLAN access component. */
public class WLanAccessToken {}
