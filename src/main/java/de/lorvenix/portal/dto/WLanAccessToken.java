/*
 * Has no fields; the test stores whichever instance is posted on the bus.
 */
package de.lorvenix.portal.dto;

public class WLanAccessToken {}
