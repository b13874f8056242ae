/*
 * Holds user growth data, namely userId, id, an integral count, a grade and a gradeName, read and
 * written through plain accessors.
 */
package com.dalvorio.baseapplication.been.seekbook;

public class UserAchi {
    /**
     * 用户成长
     */
    private String userId;
    private int integral;
    /**
     * grade starts at 1 rather than the int default of 0. A fresh object therefore reports grade 1
     * while integral reads 0 and gradeName is null. setGrade accepts any value and does not check
     * it against integral.
     */
    private int grade=1;
    private String gradeName;
    private String id;

    public int getGrade() {
        return grade;
    }

    public String getGradeName() {
        return gradeName;
    }

    public String getId() {
        return id;
    }

    public int getIntegral() {
        return integral;
    }

    public String getUserId() {
        return userId;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
