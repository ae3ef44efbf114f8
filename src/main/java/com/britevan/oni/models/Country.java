/*
 * Same as SpinnerPreset in every member; only the type name differs.
 */
package com.britevan.oni.models;

public class Country extends SpinnerPreset {
}
