/*
 * Holds one process-wide Session, created eagerly in a static field; each call to start replaces
 * both the context and the id.
 */
package core;

import android.content.Context;

import java.util.UUID;

/**
 * The app's session: one a process. The app starts it with its context; until then the context
 * and the id are null.
 */
public class Session {
    private static final Session instance = new Session();
    private Context context;
    private String id;

    public static Session getInstance() {
        return instance;
    }

    /**
     * Keeps the application context and makes a new session id.
     */
    public void start(Context context) {
        // Keeping the application context rather than the caller's avoids holding a short-lived
        // context in this static singleton; a null context throws here before the id changes.
        this.context = context.getApplicationContext();
        id = UUID.randomUUID().toString();
    }

    public Context getContext() {
        return context;
    }

    public String getId() {
        return id;
    }
}
