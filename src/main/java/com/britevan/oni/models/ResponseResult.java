package com.britevan.oni.models;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every REST reply: status 1 is success and 0 failure, with a message and the data.
 */
public class ResponseResult<T> {
    @SerializedName("status")
    private int status;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private T data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
