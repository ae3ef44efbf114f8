/*
 * Holds one insurance entry of the intake form as Gson reads it: priority, plan, payer, service,
 * contract and group numbers, subscriber name and date of birth. Every field is a String and stays
 * null when its key is missing.
 */
package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

/**
 * One insurance entry of the intake form.
 */
public class IntakeInsurance {
    @SerializedName("priority_id")
    private String priorityId;
    @SerializedName("plan_name")
    private String planName;
    @SerializedName("payer_name")
    private String payerName;
    @SerializedName("service_name")
    private String serviceName;
    @SerializedName("contract_number")
    private String contractNumber;
    @SerializedName("group_number")
    private String groupNumber;
    @SerializedName("subscribers_name")
    private String subscribersName;
    @SerializedName("dob")
    private String dob;

    /**
     * The only getter here that never returns null; a missing priority_id reads as an empty
     * string.
     */
    public String getPriorityId() {
        return priorityId == null ? "" : priorityId;
    }

    public String getPlanName() {
        return planName;
    }

    public String getPayerName() {
        return payerName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getContractNumber() {
        return contractNumber;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public String getSubscribersName() {
        return subscribersName;
    }

    public String getDob() {
        return dob;
    }
}
