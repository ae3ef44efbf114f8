/*
 * Gives SpinnerPreset a distinct type for the state_list entries of PatientIntakeResponse.
 */
package com.britevan.oni.models;

public class State extends SpinnerPreset {
}
