package com.facebook.a;

import com.facebook.c.aa;

import java.io.Serializable;

/**
 * Immutable key made of an application id and a session id. d uses it as a HashMap key, so equals
 * and hashCode must stay in step.
 */
class a_2 implements Serializable {
    private final String a;
    private final String b;

    public a_2(com.facebook.a_2 appIdHolder) {
        this(appIdHolder.b(), com.facebook.h.j());
    }

    public a_2(String applicationId, String sessionId) {
        // An applicationId for which aa.a is true is kept as null.
        this.a = aa.a(applicationId) ? null : applicationId;
        this.b = sessionId;
    }

    public String a() {
        return this.a;
    }

    public String b() {
        return this.b;
    }

    @Override
    public int hashCode() {
        // Uses only a and b, the same fields equals compares. A null field contributes 0.
        return (this.a == null ? 0 : this.a.hashCode()) ^ (this.b == null ? 0 : this.b.hashCode());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof a_2)) {
            return false;
        }

        a_2 otherKey = (a_2) other;

        return aa.a((Object) otherKey.a, (Object) this.a)
                && aa.a((Object) otherKey.b, (Object) this.b);
    }

    // Serialized through a separate proxy form.
    private Object writeReplace() {
        // Deserializing a_3 calls readResolve, which rebuilds through the two-argument
        // constructor, so the applicationId check runs again.
        return new a_3(this.a, this.b);
    }

    static class a_3 implements Serializable {
        private final String a;
        private final String b;

        private a_3(String applicationId, String sessionId) {
            this.a = applicationId;
            this.b = sessionId;
        }

        private Object readResolve() {
            return new a_2(this.a, this.b);
        }
    }
}
