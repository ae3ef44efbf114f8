/*
 * Collects what the intake form needs from one Gson-parsed server reply: question blocks for each
 * section, current and searched problem codes, allergies, active and past medications, family
 * members, insurance, and lookup lists for relationships, countries, states and cities. No field
 * has an initializer, so any key missing from the JSON leaves its field null and the getter
 * returns null. Setters store the caller's list as passed and getters return that same list, so
 * changes made through either side show up in the other. Unlike several neighbouring models it is
 * not Parcelable.
 */
package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PatientIntakeResponse {
    /**
     * A single IntakeQuestion rather than a list, so the race_details value must be a JSON object;
     * Gson fails to parse an array here.
     */
    @SerializedName("race_details")
    private IntakeQuestion raceQuestion;

    /**
     * icd and items both map to ICDCode lists but are held apart: icd lands here and items in
     * currentProblemSearchList, so each is null when the reply lacks its key.
     */
    @SerializedName("icd")
    private ArrayList<ICDCode> currentProblemList;

    @SerializedName("items")
    private ArrayList<ICDCode> currentProblemSearchList;

    @SerializedName("allergy")
    private ArrayList<IntakeAllergy> intakeAllergyArrayList;

    /**
     * The key strings here and below must match the server JSON character for character, as
     * spelled, or Gson leaves the field null without an error.
     */
    @SerializedName("ethinicity_details")
    private ArrayList<IntakeQuestion> ethnicityDetailsQuestion;

    @SerializedName("employement_details")
    private ArrayList<IntakeQuestion> employmentDetailsQuestion;

    @SerializedName("insuranceauto_details")
    private ArrayList<IntakeQuestion> autoDetailsQuestion;

    @SerializedName("workcompensation_details")
    private ArrayList<IntakeQuestion> workersCompensationQuestion;

    /**
     * Like raceQuestion, the contra_indication_details, medical_history_details and
     * surgical_history_details fields hold one IntakeQuestion each, not a list, so their JSON
     * values must be objects.
     */
    @SerializedName("contra_indication_details")
    private IntakeQuestion contraIndicationDetails;

    @SerializedName("medical_history_details")
    private IntakeQuestion pastMedicalHistory;

    /**
     * pain_details and reviewofsystem_details are lists of IntakeQuestion, kept in the order the
     * JSON array gives them.
     */
    @SerializedName("pain_details")
    private ArrayList<IntakeQuestion> painDetails;

    @SerializedName("reviewofsystem_details")
    private ArrayList<IntakeQuestion> reviewDetails;

    /**
     * active_medication and past_medication share the IntakeMedication type but live in two
     * fields, so moving an entry between them means removing it from one list and adding it to the
     * other.
     */
    @SerializedName("active_medication")
    private ArrayList<IntakeMedication> intakeMedications;

    @SerializedName("past_medication")
    private ArrayList<IntakeMedication> intakePastMedications;

    @SerializedName("family")
    private ArrayList<FamilyMember> familyMembers;

    @SerializedName("intake_insurance_list")
    private ArrayList<IntakeInsurance> intakeInsuranceList;

    /**
     * Lookup lists for pickers; RelationShip and State extend SpinnerPreset, so each of their
     * entries carries an id and a name.
     */
    @SerializedName("relationship")
    private ArrayList<RelationShip> relationShips;

    @SerializedName("country")
    private ArrayList<Country> countryList;

    /**
     * state_list and city_list are taken whole from each reply; nothing here filters them by a
     * chosen country or state.
     */
    @SerializedName("state_list")
    private ArrayList<State> stateList;

    @SerializedName("city_list")
    private ArrayList<City> cityList;

    /**
     * family_history holds question blocks while family, above, holds FamilyMember entries; they
     * are separate keys with separate types.
     */
    @SerializedName("family_history")
    private ArrayList<IntakeQuestion> familyDetails;

    /**
     * Object-valued like pastMedicalHistory, whereas social_history_details is a list; the Java
     * type must follow the JSON shape the server sends.
     */
    @SerializedName("surgical_history_details")
    private IntakeQuestion pastSurgicalHistory;

    @SerializedName("social_history_details")
    private ArrayList<IntakeQuestion> socialHistory;

    /**
     * other arrives as plain strings while others arrives as OtherValue objects; the two keys
     * differ by one letter and fill separate fields.
     */
    @SerializedName("other")
    private ArrayList<String> otherProblemList;

    @SerializedName("others")
    private ArrayList<OtherValue> otherValues;


    /**
     * Placed after the lists but matched by key, so field order has no effect on parsing.
     */
    @SerializedName("patient_details")
    private IntakePatientInformation intakePatientInformation;

    public ArrayList<ICDCode> getCurrentProblemSearchList() {
        return currentProblemSearchList;
    }

    /**
     * Kept apart from currentProblemList, so storing search results here leaves the current
     * problems unchanged.
     */
    public void setCurrentProblemSearchList(ArrayList<ICDCode> currentProblemSearchList) {
        this.currentProblemSearchList = currentProblemSearchList;
    }

    public IntakePatientInformation getIntakePatientInformation() {
        return intakePatientInformation;
    }

    public void setIntakePatientInformation(IntakePatientInformation intakePatientInformation) {
        this.intakePatientInformation = intakePatientInformation;
    }

    public ArrayList<FamilyMember> getFamilyMembers() {
        return familyMembers;
    }

    public void setFamilyMembers(ArrayList<FamilyMember> familyMembers) {
        this.familyMembers = familyMembers;
    }



    public ArrayList<IntakeMedication> getIntakeMedications() {
        return intakeMedications;
    }

    public void setIntakeMedications(ArrayList<IntakeMedication> intakeMedications) {
        this.intakeMedications = intakeMedications;
    }

    public ArrayList<IntakeMedication> getIntakePastMedications() {
        return intakePastMedications;
    }

    public void setIntakePastMedications(ArrayList<IntakeMedication> intakePastMedications) {
        this.intakePastMedications = intakePastMedications;
    }

    public ArrayList<IntakeAllergy> getIntakeAllergyArrayList() {
        return intakeAllergyArrayList;
    }

    public void setIntakeAllergyArrayList(ArrayList<IntakeAllergy> intakeAllergyArrayList) {
        this.intakeAllergyArrayList = intakeAllergyArrayList;
    }

    public ArrayList<IntakeInsurance> getIntakeInsuranceList() {
        return intakeInsuranceList;
    }

    public void setIntakeInsuranceList(ArrayList<IntakeInsurance> intakeInsuranceList) {
        this.intakeInsuranceList = intakeInsuranceList;
    }

    public ArrayList<ICDCode> getCurrentProblemList() {
        return currentProblemList;
    }

    public void setCurrentProblemList(ArrayList<ICDCode> currentProblemList) {
        this.currentProblemList = currentProblemList;
    }

    public IntakeQuestion getRaceQuestion() {
        return raceQuestion;
    }

    public void setRaceQuestion(IntakeQuestion raceQuestion) {
        this.raceQuestion = raceQuestion;
    }

    public ArrayList<IntakeQuestion> getEthnicityDetailsQuestion() {
        return ethnicityDetailsQuestion;
    }

    public void setEthnicityDetailsQuestion(ArrayList<IntakeQuestion> ethnicityDetailsQuestion) {
        this.ethnicityDetailsQuestion = ethnicityDetailsQuestion;
    }

    public ArrayList<IntakeQuestion> getEmploymentDetailsQuestion() {
        return employmentDetailsQuestion;
    }

    public void setEmploymentDetailsQuestion(ArrayList<IntakeQuestion> employmentDetailsQuestion) {
        this.employmentDetailsQuestion = employmentDetailsQuestion;
    }

    public ArrayList<IntakeQuestion> getAutoDetailsQuestion() {
        return autoDetailsQuestion;
    }

    public void setAutoDetailsQuestion(ArrayList<IntakeQuestion> autoDetailsQuestion) {
        this.autoDetailsQuestion = autoDetailsQuestion;
    }

    public ArrayList<IntakeQuestion> getWorkersCompensationQuestion() {
        return workersCompensationQuestion;
    }

    public void setWorkersCompensationQuestion(ArrayList<IntakeQuestion> workersCompensationQuestion) {
        this.workersCompensationQuestion = workersCompensationQuestion;
    }

    public IntakeQuestion getContraIndicationDetails() {
        return contraIndicationDetails;
    }

    public void setContraIndicationDetails(IntakeQuestion contraIndicationDetails) {
        this.contraIndicationDetails = contraIndicationDetails;
    }

    public IntakeQuestion getPastMedicalHistory() {
        return pastMedicalHistory;
    }

    public void setPastMedicalHistory(IntakeQuestion pastMedicalHistory) {
        this.pastMedicalHistory = pastMedicalHistory;
    }

    public ArrayList<IntakeQuestion> getPainDetails() {
        return painDetails;
    }

    public void setPainDetails(ArrayList<IntakeQuestion> painDetails) {
        this.painDetails = painDetails;
    }

    public ArrayList<IntakeQuestion> getReviewDetails() {
        return reviewDetails;
    }

    public void setReviewDetails(ArrayList<IntakeQuestion> reviewDetails) {
        this.reviewDetails = reviewDetails;
    }

    public ArrayList<RelationShip> getRelationShips() {
        return relationShips;
    }

    public void setRelationShips(ArrayList<RelationShip> relationShips) {
        this.relationShips = relationShips;
    }

    public ArrayList<Country> getCountryList() {
        return countryList;
    }

    public void setCountryList(ArrayList<Country> countryList) {
        this.countryList = countryList;
    }

    public ArrayList<State> getStateList() {
        return stateList;
    }

    public void setStateList(ArrayList<State> stateList) {
        this.stateList = stateList;
    }

    public ArrayList<City> getCityList() {
        return cityList;
    }

    public void setCityList(ArrayList<City> cityList) {
        this.cityList = cityList;
    }

    public ArrayList<IntakeQuestion> getFamilyDetails() {
        return familyDetails;
    }

    public void setFamilyDetails(ArrayList<IntakeQuestion> familyDetails) {
        this.familyDetails = familyDetails;
    }

    public IntakeQuestion getPastSurgicalHistory() {
        return pastSurgicalHistory;
    }

    public void setPastSurgicalHistory(IntakeQuestion pastSurgicalHistory) {
        this.pastSurgicalHistory = pastSurgicalHistory;
    }

    public ArrayList<IntakeQuestion> getSocialHistory() {
        return socialHistory;
    }

    public void setSocialHistory(ArrayList<IntakeQuestion> socialHistory) {
        this.socialHistory = socialHistory;
    }

    public ArrayList<String> getOtherProblemList() {
        return otherProblemList;
    }

    public void setOtherProblemList(ArrayList<String> otherProblemList) {
        this.otherProblemList = otherProblemList;
    }

    public ArrayList<OtherValue> getOtherValues() {
        return otherValues;
    }

    public void setOtherValues(ArrayList<OtherValue> otherValues) {
        this.otherValues = otherValues;
    }
}
