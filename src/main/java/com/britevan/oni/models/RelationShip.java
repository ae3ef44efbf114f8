/*
 * Gives SpinnerPreset a distinct type for the relationship entries of PatientIntakeResponse.
 */
package com.britevan.oni.models;

public class RelationShip extends SpinnerPreset {
}
