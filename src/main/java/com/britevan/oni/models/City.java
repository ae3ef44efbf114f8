/*
 * Adds nothing to SpinnerPreset; it exists as a separately named subtype.
 */
package com.britevan.oni.models;

public class City extends SpinnerPreset {
}
