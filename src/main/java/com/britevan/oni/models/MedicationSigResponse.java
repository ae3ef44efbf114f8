package com.britevan.oni.models;

/**
 * Reply type of fetchActiveMedicationPreList; no member of it is read.
 */
public class MedicationSigResponse {
}
