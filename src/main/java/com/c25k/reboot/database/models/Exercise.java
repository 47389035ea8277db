/*
 * Holds one workout entry that Realm persists: its week and day position, planned duration,
 * description, calorie text, a list of Task items, and progress values such as completion time,
 * step count, and finished and unlocked markers stored as ints. Fields are read and written
 * through plain accessors that do no checking, and toString renders them for logging.
 */
package com.c25k.reboot.database.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Exercise extends RealmObject {

    /**
     * Realm primary key, so each stored Exercise needs a distinct id.
     */
    @PrimaryKey
    private int id;

    private int week;

    private int day;

    private double duration;

    private String description;

    /**
     * Kept as text, not a number, and null until setCalories is called.
     */
    private String calories;

    /**
     * Null on a freshly constructed, unmanaged instance until setTask supplies a list.
     */
    private RealmList<Task> task;

    private long completionDate;

    /**
     * Stored as an int rather than a boolean; it starts at 0 and the setter accepts any value.
     */
    private int isFinished;

    private int steps;

    /**
     * This class has no setter for this flag; the constructor sets it to false and only the getter
     * exposes it.
     */
    private boolean isDurationReCalculated;

    private int customDuration;

    private int lastExercise;

    private int lastWorkout;

    private int isUnlocked;

    /**
     * Realm needs a public no-argument constructor, and this one also sets the non-zero defaults
     * that field initial values would not give.
     */
    public Exercise() {
        this.calories = null;
        this.isDurationReCalculated = false;

        // -1 marks that no last exercise / workout has been set yet
        this.lastExercise = -1;
        this.lastWorkout = -1;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RealmList<Task> getTask() {
        return task;
    }

    public void setTask(RealmList<Task> task) {
        this.task = task;
    }

    public long getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(long completionDate) {
        this.completionDate = completionDate;
    }

    public int getIsFinished() {
        return isFinished;
    }

    public void setIsFinished(int isFinished) {
        this.isFinished = isFinished;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDurationReCalculated() {
        return isDurationReCalculated;
    }

    public int getCustomDuration() {
        return customDuration;
    }

    public void setCustomDuration(int customDuration) {
        this.customDuration = customDuration;
    }

    public int getLastExercise() {
        return lastExercise;
    }

    public void setLastExercise(int lastExercise) {
        this.lastExercise = lastExercise;
    }

    public int getLastWorkout() {
        return lastWorkout;
    }

    public void setLastWorkout(int lastWorkout) {
        this.lastWorkout = lastWorkout;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public String getCalories() {
        return calories;
    }

    public void setCalories(String calories) {
        this.calories = calories;
    }

    public int getIsUnlocked() {
        return isUnlocked;
    }

    public void setIsUnlocked(int isUnlocked) {
        this.isUnlocked = isUnlocked;
    }

    /**
     * Builds a one-line dump for logs; task is printed by RealmList's own toString, and isUnlocked
     * is not included.
     */
    @Override
    public String toString() {
        return "Exercise{" +
                "id=" + id +
                ", week=" + week +
                ", day=" + day +
                ", duration=" + duration +
                ", description='" + description + '\'' +
                ", calories='" + calories + '\'' +
                ", task=" + task +
                ", completionDate=" + completionDate +
                ", isFinished=" + isFinished +
                ", steps=" + steps +
                ", isDurationReCalculated=" + isDurationReCalculated +
                ", customDuration=" + customDuration +
                ", lastExercise=" + lastExercise +
                ", lastWorkout=" + lastWorkout +
                '}';
    }
}
