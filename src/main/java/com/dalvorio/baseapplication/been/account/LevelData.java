/*
 * Holds one level row made of a grade number, a grade name, an id and an integral range, all as
 * plain fields.
 */
package com.dalvorio.baseapplication.been.account;

public class LevelData {

    private int grade;
    private String gradeName;
    private int id;
    /**
     * maxIntegral and minIntegral are set independently, and nothing here checks that the minimum
     * stays at or below the maximum. Both read 0 until set.
     */
    private int maxIntegral;
    private int minIntegral;

    public int getGrade() {
        return grade;
    }

    public String getGradeName() {
        return gradeName;
    }

    public int getId() {
        return id;
    }

    public int getMaxIntegral() {
        return maxIntegral;
    }

    public int getMinIntegral() {
        return minIntegral;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMaxIntegral(int maxIntegral) {
        this.maxIntegral = maxIntegral;
    }

    public void setMinIntegral(int minIntegral) {
        this.minIntegral = minIntegral;
    }
}
