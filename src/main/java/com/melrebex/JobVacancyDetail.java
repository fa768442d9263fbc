package com.melrebex;

import java.io.Serializable;

/**
 * One job vacancy from the list, handed to JobOpportunityDetailsActivity as the "jobdesc" extra.
 */
public class JobVacancyDetail implements Serializable {
    int id, minExp, noOfVacancy;
    String name, address, location, entryDate, postedTime, maxExp, position, jobType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMinExp() {
        return minExp;
    }

    public void setMinExp(int minExp) {
        this.minExp = minExp;
    }

    public int getNoOfVacancy() {
        return noOfVacancy;
    }

    public void setNoOfVacancy(int noOfVacancy) {
        this.noOfVacancy = noOfVacancy;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(String entryDate) {
        this.entryDate = entryDate;
    }

    public String getPostedTime() {
        return postedTime;
    }

    public void setPostedTime(String postedTime) {
        this.postedTime = postedTime;
    }

    public String getMaxExp() {
        return maxExp;
    }

    public void setMaxExp(String maxExp) {
        this.maxExp = maxExp;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }
}
