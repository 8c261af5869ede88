// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: only what this app calls.
package com.activeandroid.app;

/** The application base class; the app calls ActiveAndroid.initialize itself. */
public class Application extends android.app.Application {
}
