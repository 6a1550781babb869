/*
 * Holds a subject's id and name, plus a public summary flag that ExamScoreTable sets on id -1.
 */
package com.welneren.project_jsnh;

final class Subject {
    private String name;
    private int id;
    public boolean summary;

    public final String getName() {
        return name;
    }

    public final int getId() {
        return id;
    }

    public Subject(int id, String name) {
        this.name = name;
        this.id = id;
    }
}
