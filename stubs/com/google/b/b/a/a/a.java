// Stand-in for the Google Tasks API model Task under its obfuscated name, with the fields sync reads and writes.
package com.google.b.b.a.a;

import com.google.b.a.f.l;

public class a {
    private String id;
    private String title;
    private String notes;
    /** "needsAction" or "completed". */
    private String status;
    private l due;
    private l updated;

    /** Due date. */
    public l a() {
        return due;
    }

    /** Id. */
    public String b() {
        return id;
    }

    /** Notes. */
    public String f() {
        return notes;
    }

    /** Status. */
    public String h() {
        return status;
    }

    /** Title. */
    public String i() {
        return title;
    }

    /** Time of the last change, set by the service. */
    public l j() {
        return updated;
    }

    /** Sets the status. */
    public void c(String status) {
        this.status = status;
    }

    /** Sets the due date. */
    public void a(l due) {
        this.due = due;
    }

    /** Sets the title. */
    public void d(String title) {
        this.title = title;
    }

    /** Sets the notes. */
    public void b(String notes) {
        this.notes = notes;
    }

    /** Sets the id. */
    public void a(String id) {
        this.id = id;
    }

    public void setUpdated(l updated) {
        this.updated = updated;
    }

    public a copy() {
        a copy = new a();
        copy.id = id;
        copy.title = title;
        copy.notes = notes;
        copy.status = status;
        copy.due = due;
        copy.updated = updated;
        return copy;
    }
}
