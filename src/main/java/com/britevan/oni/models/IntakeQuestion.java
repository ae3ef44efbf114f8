package com.britevan.oni.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One intake question as the server sends it: its id, the question text, the question type (for
 * example "group_check"), the options to choose from and the answers already given. It is the
 * base class of ReviewSystem, so it stays non-final and keeps a public no-arg constructor. A key
 * missing from the JSON leaves its field null.
 */
public class IntakeQuestion implements Parcelable {
    @SerializedName("id")
    private String id;

    @SerializedName("question")
    private String question;

    @SerializedName("question_type")
    private String questionType;

    @SerializedName("options")
    private ArrayList<String> options;

    @SerializedName("answers")
    private ArrayList<String> answers;

    /**
     * Used by Gson and by subclasses such as ReviewSystem.
     */
    public IntakeQuestion() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    /**
     * Returns the list held by this object, not a copy.
     */
    public ArrayList<String> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<String> options) {
        this.options = options;
    }

    /**
     * Returns the list held by this object, not a copy.
     */
    public ArrayList<String> getAnswers() {
        return answers;
    }

    public void setAnswers(ArrayList<String> answers) {
        this.answers = answers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, question, questionType, options and answers, in this order. The Parcel
     * constructor reads them back the same way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.question);
        dest.writeString(this.questionType);
        dest.writeStringList(this.options);
        dest.writeStringList(this.answers);
    }

    /**
     * Lists written as null come back as null.
     */
    protected IntakeQuestion(Parcel in) {
        this.id = in.readString();
        this.question = in.readString();
        this.questionType = in.readString();
        this.options = in.createStringArrayList();
        this.answers = in.createStringArrayList();
    }

    public static final Creator<IntakeQuestion> CREATOR = new Creator<IntakeQuestion>() {
        @Override
        public IntakeQuestion createFromParcel(Parcel source) {
            return new IntakeQuestion(source);
        }

        @Override
        public IntakeQuestion[] newArray(int size) {
            return new IntakeQuestion[size];
        }
    };
}
