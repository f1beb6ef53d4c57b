// Stand-in for the Google Tasks API model TaskList under its obfuscated name.
package com.google.b.b.a.a;

import com.google.b.a.f.l;

public class b {
    private String id;
    private String title;
    private l updated;

    /** Id. */
    public String a() {
        return id;
    }

    /** Title. */
    public String b() {
        return title;
    }

    /** Time of the last change, set by the service. */
    public l f() {
        return updated;
    }

    /** Sets the id. */
    public void a(String id) {
        this.id = id;
    }

    /** Sets the title. */
    public void b(String title) {
        this.title = title;
    }

    public void setUpdated(l updated) {
        this.updated = updated;
    }

    public b copy() {
        b copy = new b();
        copy.id = id;
        copy.title = title;
        copy.updated = updated;
        return copy;
    }
}
